/*
 * Loads notification groups and per-group message lists from the server with Retrofit and RxJava,
 * keeps copies in a NotifyCacheHandler, and reports results to the view through ViewCallback. A
 * group request falls back to the groups cached before the request if it fails. A list refresh
 * merges the server page with the cached list, stores it and sorts it; load-more stores each older
 * page as it arrives. Unread counts are read and cleared only in the cached groups, so they follow
 * the last saved group list. One cache handler, built from the Context passed at creation, is
 * shared by every method.
 */
package com.dravibex.iwop.presenter;

import android.content.Context;

import com.generallibrary.utils.Logger;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.dravibex.iwop.activity.PageActivity;
import com.dravibex.iwop.handler.NotifyCacheHandler;
import com.dravibex.iwop.handler.ResponseHandler;
import com.dravibex.iwop.handler.rxJava.RxSchedulersHelper;
import com.dravibex.iwop.models.NotifyBean;
import com.dravibex.iwop.models.NotifyExtraBean;
import com.dravibex.iwop.models.NotifyGroupBean;
import com.dravibex.iwop.net.RetrofitManager;
import com.dravibex.iwop.net.SimpleWebObserver;
import com.dravibex.iwop.net.api.LoginApiObser;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONObject;

public class NotifyPresenter {

    /**
     * Receives every result; callbacks run on whatever thread each chain delivers to.
     */
    private final ViewCallback mViewCallback;
    private NotifyCacheHandler mCacheHandler;

    public static NotifyPresenter create(Context context, ViewCallback viewCallBack) {
        return new NotifyPresenter(context, viewCallBack);
    }

    private NotifyPresenter(Context context, ViewCallback viewCallBack) {
        mViewCallback = viewCallBack;
        mCacheHandler = NotifyCacheHandler.create(context);
    }

    public interface ViewCallback {
        void onGroupGet(List<NotifyGroupBean> groupBeans);

        void onNotifyListGet(List<NotifyBean> notifyList);

        void onCachedGroupGet(List<NotifyGroupBean> groupBeans);

        void onFinishRefresh();

        void onFinishLoadMore();

        void onSetLoadMoreFinish(boolean isEnd);

        void onCachedNotifyListGet(List<NotifyBean> notifyList);

        void onCachedNotifyListUpdate(List<NotifyBean> notifyList);

        void onLoadMoreNotifyList(List<NotifyBean> notifyBeanList, boolean isSuccess);
    }

    public void getNotifyGroup() {
        // Read before the request so both failure handlers can still show the last known groups.
        final List<NotifyGroupBean> groupList = mCacheHandler.getNotifyGroups();
        RetrofitManager.getInstance().createReq(LoginApiObser.class)
                .getHistoryMsgGroup()
                .compose(RxSchedulersHelper.responseThread())
                .map(new Function<ResponseBody, List<NotifyGroupBean>>() {
                    @Override
                    public List<NotifyGroupBean> apply(ResponseBody responseBody) throws Exception {
                        JSONObject jsonObject = ResponseHandler.getResponseJSON(responseBody);
                        // optJSONArray returns null when "data" is missing, so toString throws and
                        // the chain ends with an error instead of emitting.
                        return new Gson()
                                .fromJson(jsonObject.optJSONArray("data").toString(), new TypeToken<List<NotifyGroupBean>>() {
                                }.getType());
                    }
                }).subscribe(new SimpleWebObserver<List<NotifyGroupBean>>() {
            @Override
            public void onNext(List<NotifyGroupBean> list) {
                // The server list replaces the cached groups before the view sees it, so later
                // unread counts come from this list.
                mCacheHandler.saveNotifyGroup(list);
                mViewCallback.onGroupGet(list);
            }

            @Override
            public void onError(int code, String errorBody, Throwable e) {
                Logger.i(1, "error:", code, errorBody, e.toString());
                // Both failure paths report the cached groups and also end the refresh, which the
                // success path does not do here.
                mViewCallback.onGroupGet(groupList);
                mViewCallback.onFinishRefresh();
            }

            @Override
            protected void onNetError(int code, Throwable throwable) {
                mViewCallback.onGroupGet(groupList);
                mViewCallback.onFinishRefresh();
            }
        });
    }

    /**
     * Clears the unread count of the first cached group whose number and type both match, in the
     * cache only; the view is not notified. A group of 0 or a null type does nothing.
     */
    public void clearGroupUnreadCount(int group, String groupType) {
        if (group == 0 || groupType == null) {
            return;
        }
        List<NotifyGroupBean> groups = mCacheHandler.getNotifyGroups();
        if (groups == null) {
            return;
        }
        for (int i = 0; i < groups.size(); i++) {
            NotifyGroupBean bean = groups.get(i);
            if (bean == null || bean.mGroupType == null) {
                continue;
            }
            if (bean.mGroup == group && bean.mGroupType.equals(groupType)) {
                bean.mUnreadCount = 0;
                // Saving only on a match means an unmatched call never rewrites the cache.
                mCacheHandler.saveNotifyGroup(groups);
                break;
            }
        }
    }

    public void getCachedGroup() {
        List<NotifyGroupBean> groupList = mCacheHandler.getNotifyGroups();
        mViewCallback.onCachedGroupGet(groupList);
    }

    /**
     * Sums unread counts over the cached groups; no cached list gives 0.
     */
    public int getGroupUnreadCountAll() {
        List<NotifyGroupBean> groups = mCacheHandler.getNotifyGroups();
        int count = 0;
        if (groups == null) {
            return count;
        }
        for (NotifyGroupBean group : groups) {
            count += group.mUnreadCount;
        }
        return count;
    }

    /**
     * Same cache read as getNotifyList but without any request; the list is sorted by NotifyBean's
     * natural order before being reported.
     */
    public void loadNotifyListFromDb(int group, String groupType) {
        JSONArray jsonArray = mCacheHandler.getNotifyList(group, groupType);
        //noinspection unchecked
        List<NotifyBean> list = new Gson().fromJson(jsonArray.toString(), new TypeToken<List<NotifyBean>>() {
        }.getType());
        Collections.sort(list);
        mViewCallback.onCachedNotifyListGet(list);
    }

    /**
     * A refresh always asks for the newest 40 messages, since no last message id is passed.
     */
    public void getNotifyList(final int group, final String groupType) {
        JSONArray jsonArray = mCacheHandler.getNotifyList(group, groupType);
        //noinspection unchecked
        final List<NotifyBean> cachedList = new Gson().fromJson(jsonArray.toString(), new TypeToken<List<NotifyBean>>() {
        }.getType());
        logList("cachedList", cachedList);
        RetrofitManager.getInstance().createReq(LoginApiObser.class)
                .getHistoryMsgs(group, groupType, 40, null)
                .subscribeOn(Schedulers.io())
                .map(new Function<ResponseBody, List<NotifyBean>>() {
                    @Override
                    public List<NotifyBean> apply(ResponseBody responseBody) throws Exception {
                        JSONObject jsonObject = ResponseHandler.getResponseJSON(responseBody);
                        return new Gson()
                                .fromJson(jsonObject.optJSONArray("data").toString(), new TypeToken<List<NotifyBean>>() {
                                }.getType());
                    }
                })
                .map(new Function<List<NotifyBean>, List<NotifyBean>>() {
                    @Override
                    public List<NotifyBean> apply(List<NotifyBean> list) throws Exception {
                        // When every server item already equals a cached one, the cached list is
                        // returned and the cache is left untouched, e.g. cached [a,b,c] with
                        // server [b,c] returns [a,b,c].
                        if (cachedList.containsAll(list)) {
                            return cachedList;
                        }
                        // 当前列表和已有列表无交集时，将当前列表存为新列表
                        if (isCollectionContains(list, cachedList)) {
                            // Reached only when the two lists share an element: their union
                            // replaces the server list, e.g. cached [a,b] and server [b,x] give
                            // {a,b,x} with no duplicates but no set order. With no shared element
                            // the server list alone replaces the cache, so cached [a,b] and server
                            // [x,y] store only [x,y].
                            Set<NotifyBean> listSet = new HashSet<>(list);
                            listSet.addAll(cachedList);
                            list.clear();
                            list.addAll(listSet);
                        }
                        // The group's stored entries are dropped first so the saved list replaces
                        // them rather than adding to them.
                        mCacheHandler.dropNotifyGroup(group, groupType);
                        mCacheHandler.saveNotifyList(group, groupType, list);
                        logList("mappedList", list);
                        return list;
                    }
                })
                .map(new Function<List<NotifyBean>, List<NotifyBean>>() {
                    @Override
                    public List<NotifyBean> apply(List<NotifyBean> list) throws Exception {
                        // Sorting happens after saving, so the cache keeps the merged order while
                        // the view gets the sorted one.
                        Collections.sort(list);
                        logList("mapped list:", list);
                        return list;
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new SimpleWebObserver<List<NotifyBean>>() {
                    @Override
                    public void onNext(List<NotifyBean> list) {
                        mViewCallback.onNotifyListGet(list);
                        mViewCallback.onFinishRefresh();
                    }

                    @Override
                    public void onError(int code, String errorBody, Throwable e) {
                        Logger.i(1, "onNotifyGet error:", code, errorBody, e.toString());
                        mViewCallback.onFinishRefresh();
                    }

                    @Override
                    protected void onNetError(int code, Throwable throwable) {
                        mViewCallback.onFinishRefresh();
                    }
                });
    }

    /**
     * True as soon as any element of list1 equals one in list2, i.e. the lists intersect; each
     * check scans list2.
     */
    private boolean isCollectionContains(List<NotifyBean> list1, List<NotifyBean> list2) {
        for (NotifyBean o : list1) {
            if (list2.contains(o)) {
                return true;
            }
        }
        return false;
    }


    /**
     * Fetches the next 20 older messages after lastMsgId and saves them for the group without
     * dropping what is stored.
     */
    public void loadMoreNotifyList(final int group, final String groupType, String lastMsgId) {
        RetrofitManager.getInstance().createReq(LoginApiObser.class)
                .getHistoryMsgs(group, groupType, 20, lastMsgId)
                .subscribeOn(Schedulers.io())
                .map(new Function<ResponseBody, List<NotifyBean>>() {
                    @Override
                    public List<NotifyBean> apply(ResponseBody responseBody) throws Exception {
                        JSONObject jsonObject = ResponseHandler.getResponseJSON(responseBody);
                        List<NotifyBean> list = new Gson()
                                .fromJson(jsonObject.optJSONArray("data").toString(), new TypeToken<List<NotifyBean>>() {
                                }.getType());
                        mCacheHandler.saveNotifyList(group, groupType, list);
                        return list;
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .map(new Function<List<NotifyBean>, List<NotifyBean>>() {
                    // This runs after observeOn, so the sort happens on the main thread.
                    @Override
                    public List<NotifyBean> apply(List<NotifyBean> list) throws Exception {
                        Collections.sort(list);
                        return list;
                    }
                })
                .subscribe(new SimpleWebObserver<List<NotifyBean>>() {
                    @Override
                    public void onNext(List<NotifyBean> list) {
                        Logger.i(1, "res:" + list);
                        mViewCallback.onLoadMoreNotifyList(list, true);
                    }

                    @Override
                    public void onError(int code, String errorBody, Throwable e) {
                        Logger.i(1, "error:", code, errorBody, e.toString());
                        // No list is passed; the success flag is true only when the code is zero
                        // or negative.
                        mViewCallback.onLoadMoreNotifyList(null, code <= 0);
                    }

                    @Override
                    protected void onNetError(int code, Throwable throwable) {
                        mViewCallback.onLoadMoreNotifyList(null, false);
                    }
                });
    }

    public void checkTarget(Context context, NotifyExtraBean notifyExtraBean) {
        PageActivity.actionStartNotify(context, notifyExtraBean);
    }

    /**
     * Logs each message id without its first 8 characters; an id shorter than 8 characters throws
     * here.
     */
    public void logList(String tag, List<NotifyBean> list) {
        List<String> logList = new ArrayList<>();
        for (NotifyBean bean : list) {
            String id = bean.mMsgId;
            id = id.substring(8);
            logList.add(id);
        }
        Logger.i(1, tag, logList.toString());
    }
}
