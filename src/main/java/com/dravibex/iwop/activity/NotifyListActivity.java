/*
 * Shows the messages of one notification group with pull-to-refresh and paging. loadData first
 * shows the messages stored in the database; their arrival in onCachedNotifyListGet starts a
 * session handshake and a server fetch whose result replaces the list, and pulling to refresh
 * repeats that fetch. Loading more appends further pages keyed on the last message's id, and
 * tapping an article opens either its web page or the notice details screen. The result set in
 * loadData tells NotifyGroupActivity which group to mark as read.
 */
package com.dravibex.iwop.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Message;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;

import com.generallibrary.utils.Logger;
import com.dravibex.iwop.R;
import com.dravibex.iwop.adapter.NotifyListAdapter;
import com.dravibex.iwop.general.AppSettingManager;
import com.dravibex.iwop.models.NotifyBean;
import com.dravibex.iwop.models.NotifyExtraBean;
import com.dravibex.iwop.models.NotifyGroupBean;
import com.dravibex.iwop.presenter.HandShakeHandler;
import com.dravibex.iwop.presenter.NotifyPresenter;
import com.scwang.smartrefresh.layout.SmartRefreshLayout;
import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.listener.OnLoadmoreListener;
import com.scwang.smartrefresh.layout.listener.OnRefreshListener;

import java.util.ArrayList;
import java.util.List;


public class NotifyListActivity extends AppBaseActivity{
    private NotifyPresenter mPresenter;

    private SmartRefreshLayout mRefreshLayout;
    private RecyclerView mRvList;
    private List<NotifyBean> mNotifyList;
    private NotifyListAdapter mAdapter;

    private int mGroup;
    private String mGroupType;

    public static void actionStart(Context context, int group, String groupType){
        Intent intent=new Intent(context,NotifyListActivity.class);
        intent.putExtra("group",group);
        intent.putExtra("groupType",groupType);
        context.startActivity(intent);
    }

    /**
     * The context must be an Activity, since it is cast to one to start for result; any other
     * Context throws ClassCastException.
     */
    public static void actionStartForResult(Context context, int group, String groupType,int requestCode){
        Intent intent=new Intent(context,NotifyListActivity.class);
        intent.putExtra("group",group);
        intent.putExtra("groupType",groupType);
        ((Activity)context).startActivityForResult(intent,requestCode);
    }

    @Override
    protected void initVar() {
        mPresenter = NotifyPresenter.create(mContext, new ViewCallback());
        mNotifyList=new ArrayList<>();
        // When no group extra was passed, mGroup is -1 and mGroupType is null; both go unchanged
        // to the presenter.
        mGroup=getIntent().getIntExtra("group",-1);
        mGroupType=getIntent().getStringExtra("groupType");
    }

    @Override
    protected void initView() {
        setContentView(R.layout.activity_notify_list);
        initTitleSecondary("通知列表");
        mRvList= initRvSimple();
        mAdapter=new NotifyListAdapter(mContext,mNotifyList);
        mRvList.setAdapter(mAdapter);
        mAdapter.setOnItemClickListener(new NotifyListAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View v, int position, int index) {
                NotifyBean notify = mNotifyList.get(position);
                // position picks the message and index the article within it, since one message
                // row can hold several articles.
                NotifyBean.ArticlesBean article = notify.mArticles.get(index);
                NotifyExtraBean notifyExtraBean =
                        new NotifyExtraBean(notify.mGroup,notify.mGroupName,article.mUrl,notify.mMsgId,notify.mTenantId);
                // An article without a URL has no page to open, so NoticeDetailsActivity is
                // started with the message id and fetches the notice itself; otherwise
                // PageActivity opens the URL.
                if(TextUtils.isEmpty(article.mUrl)){
                    NoticeDetailsActivity.actionStart(mContext, notifyExtraBean);
                }else{
                    PageActivity.actionStartNotify(mContext, notifyExtraBean);
                }

            }
        });
        mRefreshLayout=(SmartRefreshLayout) findViewById(R.id.refresh_layout);
        mRefreshLayout.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh(RefreshLayout refreshlayout) {
                loadNotifyList();
            }
        });
        mRefreshLayout.setOnLoadmoreListener(new OnLoadmoreListener() {
            @Override
            public void onLoadmore(RefreshLayout refreshlayout) {
                // The last message's id is the paging cursor for the next page; an empty list has
                // none to page on from.
                if (mNotifyList.isEmpty()) {
                    mRefreshLayout.finishLoadmore();
                    return;
                }
                Logger.i(1,
                        "lastId:"+ mNotifyList.get(mNotifyList.size()-1).mMsgId);
                mPresenter.loadMoreNotifyList(mGroup,mGroupType,
                        mNotifyList.get(mNotifyList.size()-1).mMsgId);
            }
        });
    }

    @Override
    protected void initListener() {

    }

    @Override
    protected void loadData() {
        // The result is set on load rather than on exit, so any return to NotifyGroupActivity,
        // back press included, carries result 1 with this group and clears its unread count there.
        Intent intent = new Intent();
        intent.putExtra("group", mGroup);
        intent.putExtra("groupType", mGroupType);
        setResult(1, intent);

        // Opening a list turns off the notification dot flag in the app settings.
        AppSettingManager.getInstance().setNotifyDotShow(false);
        mPresenter.loadNotifyListFromDb(mGroup,mGroupType);
    }

    @Override
    public void handleMessage(Message msg) {

    }

    private void loadNotifyList() {
        handShakeWithLogin(new HandShakeHandler.shakeResultCallback2() {
            @Override
            protected void onSuccess() {
                mPresenter.getNotifyList(mGroup,mGroupType);
            }

            @Override
            protected void onOffLine() {
                mPresenter.getNotifyList(mGroup,mGroupType);
            }

            @Override
            protected void onSessionFailed() {
                showNeedLoginDialog();
                // The refresh header is closed here because this branch makes no fetch whose
                // callback would close it.
                mRefreshLayout.finishRefresh();
            }
        });
    }



    private class ViewCallback implements NotifyPresenter.ViewCallback {
        @Override
        public void onGroupGet(List<NotifyGroupBean> data) {

        }

        @Override
        public void onCachedGroupGet(List<NotifyGroupBean> data) {

        }

        /**
         * The kept messages show at once, so they stay on screen offline; loadNotifyList below
         * then replaces them with the server list in onNotifyListGet.
         */
        @Override
        public void onCachedNotifyListGet(List<NotifyBean> data) {
            mNotifyList.clear();
            mNotifyList.addAll(data);
            mAdapter.notifyDataSetChanged();
            loadNotifyList();
        }

        @Override
        public void onCachedNotifyListUpdate(List<NotifyBean> data) {

        }

        @Override
        public void onNotifyListGet(List<NotifyBean> data) {
            mRefreshLayout.finishRefresh();
            mNotifyList.clear();
            mNotifyList.addAll(data);
            mAdapter.notifyDataSetChanged();
            // Resetting loadmore-finished after a fresh list lets paging start again even if an
            // earlier load-more had reached the end.
            mRefreshLayout.setLoadmoreFinished(false);
        }

        @Override
        public void onLoadMoreNotifyList(List<NotifyBean> data, boolean isSuccess) {
            // Three outcomes: null data means the page request gave no list, so the footer closes
            // with isSuccess; an empty list means no further messages remain, so load-more is
            // switched off until the next refresh; otherwise the page is appended.
            if (data == null) {
                mRefreshLayout.finishLoadmore(isSuccess);
                return;
            }
            if (data.size() == 0) {
                mRefreshLayout.setLoadmoreFinished(true);
                mRefreshLayout.finishLoadmore();
                return;
            }

            // finishLoadmore(100) closes the footer after a 100 ms delay while the new rows are
            // appended and shown.
            mRefreshLayout.finishLoadmore(100);

            mNotifyList.addAll(data);
            mAdapter.notifyDataSetChanged();
        }

        @Override
        public void onFinishRefresh() {
            mRefreshLayout.finishRefresh();
        }

        @Override
        public void onFinishLoadMore() {

        }

        @Override
        public void onSetLoadMoreFinish(boolean isFinish) {

        }
    }

}
