/*
 * Lists notification groups and opens the messages of a tapped group. A refresh checks the session
 * through handShakeWithLogin and then asks NotifyPresenter for the groups, which arrive in
 * ViewCallback.onGroupGet. A group is opened with startActivityForResult; when NotifyListActivity
 * returns result code 1 with the group's identifiers, that group's unread count is cleared and the
 * cached groups are reloaded, so the list updates without a network call.
 */
package com.dravibex.iwop.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.generallibrary.adapter.base_recycler.OnItemClickDifListener;
import com.dravibex.iwop.R;
import com.dravibex.iwop.adapter.NotifyGroupListAdapter;
import com.dravibex.iwop.models.NotifyBean;
import com.dravibex.iwop.models.NotifyGroupBean;
import com.dravibex.iwop.presenter.HandShakeHandler;
import com.dravibex.iwop.presenter.NotifyPresenter;

import java.util.ArrayList;
import java.util.List;


public class NotifyGroupActivity extends AppBaseActivity{

    /**
     * Tags the request for a group's message list so onActivityResult reacts only to that return.
     */
    public static final int REQUEST_CODE_NOTIFY = 0x7DB;
    private NotifyPresenter mPresenter;

    private SwipeRefreshLayout mRefreshLayout;
    private RecyclerView mRvList;
    /**
     * This is the list passed to the adapter and the one tapped positions index into; it is
     * cleared and refilled rather than replaced.
     */
    private List<NotifyGroupBean> mGroupList;
    private NotifyGroupListAdapter mAdapter;


    public static void actionStart(Context context){
        Intent intent=new Intent(context,NotifyGroupActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void initVar() {
        mPresenter = NotifyPresenter.create(mContext, new ViewCallback());
        mGroupList=new ArrayList<>();
    }

    @Override
    protected void initView() {
        setContentView(R.layout.activity_notify_group);
        initTitleSecondary("通知");
        mRefreshLayout=(SwipeRefreshLayout) findViewById(R.id.refresh_layout);
        mRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadData();
            }
        });
        mRvList = initRvSimple();
        mAdapter=new NotifyGroupListAdapter(mContext,mGroupList);
        mRvList.setAdapter(mAdapter);
        mAdapter.setOnItemClickListener(new OnItemClickDifListener() {
            @Override
            public void onItemClick(View v, int position) {
                NotifyListActivity.actionStartForResult(mContext,
                        mGroupList.get(position).mGroup,
                        mGroupList.get(position).mGroupType,
                        REQUEST_CODE_NOTIFY);
            }
        });
    }

    @Override
    protected void initListener() {

    }


    @Override
    protected void loadData() {
        // The spinner stays on until onGroupGet, onFinishRefresh or the session-failed branch
        // below turns it off.
        mRefreshLayout.setRefreshing(true);

        handShakeWithLogin(new HandShakeHandler.shakeResultCallback2() {
            @Override
            protected void onSuccess() {
                mPresenter.getNotifyGroup();
            }

            @Override
            protected void onOffLine() {
                mPresenter.getNotifyGroup();
            }

            @Override
            protected void onSessionFailed() {
                showNeedLoginDialog();
                mRefreshLayout.setRefreshing(false);
            }
        });
    }

    @Override
    public void handleMessage(Message msg) {

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Result code 1 is what NotifyListActivity sets in its loadData along with group and
        // groupType, so data names the group just viewed; its unread count is cleared before the
        // cache is read back, so the read can see the cleared count.
        if(requestCode==REQUEST_CODE_NOTIFY&&resultCode==1){
            int group = data.getIntExtra("group", 0);
            String groupType = data.getStringExtra("groupType");
            mPresenter.clearGroupUnreadCount(group, groupType);
            mPresenter.getCachedGroup();
        }
    }

    private class ViewCallback implements NotifyPresenter.ViewCallback{
        @Override
        public void onGroupGet(List<NotifyGroupBean> data) {
            mRefreshLayout.setRefreshing(false);
            mGroupList.clear();
            // A null result leaves the list empty rather than showing the previous groups.
            if(data!=null){
                mGroupList.addAll(data);
            }
            mAdapter.notifyDataSetChanged();
        }

        @Override
        public void onCachedGroupGet(List<NotifyGroupBean> data) {
            // Unlike onGroupGet, a null cache leaves the current groups on screen.
            if(data!=null){
                mGroupList.clear();
                mGroupList.addAll(data);
                mAdapter.notifyDataSetChanged();
            }
        }

        @Override
        public void onCachedNotifyListGet(List<NotifyBean> data) {

        }

        @Override
        public void onCachedNotifyListUpdate(List<NotifyBean> data) {

        }

        @Override
        public void onNotifyListGet(List<NotifyBean> data) {

        }

        @Override
        public void onLoadMoreNotifyList(List<NotifyBean> data, boolean isSuccess) {

        }

        @Override
        public void onFinishRefresh() {
            mRefreshLayout.setRefreshing(false);
        }

        @Override
        public void onFinishLoadMore() {

        }

        @Override
        public void onSetLoadMoreFinish(boolean isFinish) {

        }
    }

}
