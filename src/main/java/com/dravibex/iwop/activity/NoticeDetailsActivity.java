/*
 * Shows the articles of one notice as a stack of title/content boxes. The extras choose one of two
 * modes: a title and content pair is shown directly as a single box, while a msgId is fetched from
 * the server with getHistoryMsg. If that request fails or returns a data error, the message is
 * read from the local NotifyDBManager copy instead, and the user gets a toast only when that also
 * yields nothing.
 */
package com.dravibex.iwop.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.generallibrary.utils.Logger;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.dravibex.iwop.R;
import com.dravibex.iwop.db.NotifyDBManager;
import com.dravibex.iwop.models.NotifyBean;
import com.dravibex.iwop.models.NotifyExtraBean;
import com.dravibex.iwop.net.ResponseCallback;
import com.dravibex.iwop.net.RetrofitManager;
import com.dravibex.iwop.net.api.LoginApi;

import java.util.List;

import okhttp3.ResponseBody;

import org.json.JSONObject;

import retrofit2.Call;


public class NoticeDetailsActivity extends AppBaseActivity {

    private LinearLayout mLLayoutContentBox;

    public static void actionStart(Context context, String title, String content){
        Intent intent=new Intent(context,NoticeDetailsActivity.class);
        intent.putExtra("title",title);
        intent.putExtra("content",content);
        context.startActivity(intent);
    }

    public static void actionStart(Context context, NotifyExtraBean bean){
        Intent intent=new Intent(context,NoticeDetailsActivity.class);
        intent.putExtra("msgId",bean.mMsgId);
        context.startActivity(intent);
    }

    /**
     * FLAG_ACTIVITY_NEW_TASK lets a Context that is not an Activity, such as a service or
     * application context, start this screen; Android throws when such a context starts an
     * activity without it.
     */
    public static void actionStartNewTask(Context context, NotifyExtraBean bean){
        Intent intent=new Intent(context,NoticeDetailsActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("msgId",bean.mMsgId);
        context.startActivity(intent);
    }

    @Override
    protected void initVar() {

    }

    @Override
    protected void initView() {
        setContentView(R.layout.activity_notice_details);
        initTitleSecondary("通知详情");
        mLLayoutContentBox = (LinearLayout) findViewById(R.id.l_layout_content_box);
        Intent intent=getIntent();
        String title = intent.getStringExtra("title");
        String content = intent.getStringExtra("content");
        // Only the title/content start puts a title extra, so a null title means the intent
        // carries a msgId and the notice has to be loaded.
        if(title!=null){
            addItem(title,content);
        }else{
            getMsg();
        }
    }

    private void getMsg(){
        String msgId=getIntent().getStringExtra("msgId");
        RetrofitManager.getInstance().createReq(LoginApi.class)
                .getHistoryMsg(msgId)
                .enqueue(new ResponseCallback() {
                    @Override
                    public void onResponseToJSON(Call<ResponseBody> call, JSONObject jsonObject) {
                        NotifyBean notifyBean=new Gson().fromJson(jsonObject.toString(),NotifyBean.class);
                        if(notifyBean!=null){
                            addContents(notifyBean.mArticles);
                        }
                    }

                    @Override
                    public void onDataError(Call<ResponseBody> call, int errCode, String errMsg) {
                        Logger.i(1,"dataError:",errCode,errMsg);
                        // A data error still falls back to the stored copy, so a notice saved
                        // earlier stays readable when the server rejects the request.
                        NotifyBean notifyBean = loadMsgFromDb(msgId);
                        if(notifyBean!=null){
                            addContents(notifyBean.mArticles);
                        }else{
                            toastGo("获取详情失败,请稍后重试:"+errCode+"-"+errMsg);
                        }
                    }

                    @Override
                    public void onFailure(Call<ResponseBody> call, Throwable t) {
                        Logger.i(1,"fail:"+t.toString());
                        NotifyBean notifyBean = loadMsgFromDb(msgId);
                        if(notifyBean!=null)
                            addContents(notifyBean.mArticles);
                        else
                            toastGo("网络不畅,请稍后重试");
                    }
                });
    }

    /**
     * Returns null when the database has no entry for msgId or its JSON cannot be mapped to
     * NotifyBean; the Gson parse error is caught here so both callers can treat the two cases
     * alike and show their toast.
     */
    private NotifyBean loadMsgFromDb(String msgId) {
        NotifyDBManager notifyDBManager = new NotifyDBManager(mContext);
        JSONObject jsonObject = notifyDBManager.getMsg(msgId);
        NotifyBean notifyBean=null;
        if(jsonObject!=null){
            try {
                notifyBean=new Gson().fromJson(jsonObject.toString(),NotifyBean.class);
            }catch (JsonSyntaxException j){
                j.printStackTrace();
            }
        }
        return notifyBean;
    }

    private void addContents(List<NotifyBean.ArticlesBean> articles) {
        // Clearing first means each call shows exactly the given articles, and a repeated call
        // does not append duplicates.
        mLLayoutContentBox.removeAllViews();
        for (NotifyBean.ArticlesBean articlesBean:articles) {
            addItem(articlesBean.mTitle,articlesBean.mContent);
        }
    }

    private void addItem(String title, String content) {
        // Inflating against the container with attachToRoot false gives the item the container's
        // layout params without attaching it, so the addView below adds it exactly once.
        View item = LayoutInflater.from(mContext)
                .inflate(R.layout.layout_notice_details_box, mLLayoutContentBox, false);
        TextView tvTitle = (TextView) item.findViewById(R.id.tv_title);
        tvTitle.setText(title);
        TextView tvContent = (TextView) item.findViewById(R.id.tv_content);
        tvContent.setText(content);
        mLLayoutContentBox.addView(item);
    }

    @Override
    protected void initListener() {

    }

    @Override
    protected void loadData() {

    }

    @Override
    public void handleMessage(Message msg) {

    }

}
