/*
 * Checks the user's session with the server through a handshake request. It reports success,
 * offline or need-login to a shakeResultCallback, and can fall back to an automatic login when the
 * server answers 417. handShake and handShakeWithLogin both enqueue LoginApi.handShake through
 * RetrofitManager, and their branches end in callbackSuccess or callbackFail. Those two clear
 * mIsShaking, set the application's offline flag, post EventBus events and, on success, start
 * uploads. handRes, handOb and handObMap wrap handShakeWithLogin as RxJava Observables, while the
 * getSSO overloads request an SSO cookie and answer through ssoCallback. One instance is shared
 * through getInstance, so its flags are process-wide.
 */
package com.dravibex.iwop.presenter;

import android.text.TextUtils;

import com.generallibrary.utils.Logger;
import com.dravibex.iwop.ApplicationIWOP;
import com.dravibex.iwop.general.AppSettingManager;
import com.dravibex.iwop.general.EventMsgSimple;
import com.dravibex.iwop.handler.UploadTaskContainer;
import com.dravibex.iwop.handler.error.SsoException;
import com.dravibex.iwop.handler.error.ValidateException;
import com.dravibex.iwop.models.AppsBean;
import com.dravibex.iwop.models.TenantBean;
import com.dravibex.iwop.models.UserBean;
import com.dravibex.iwop.net.RetrofitManager;
import com.dravibex.iwop.net.StatusCallback;
import com.dravibex.iwop.net.api.LoginApi;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;

import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.ResponseBody;

import org.greenrobot.eventbus.EventBus;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class HandShakeHandler {
    /**
     * Lazily created with double-checked locking; volatile makes a thread that reads a non-null
     * instance also see it fully constructed.
     */
    private static volatile HandShakeHandler mInstance;

    public static HandShakeHandler getInstance() {
        if (mInstance == null) {
            synchronized (HandShakeHandler.class) {
                if (mInstance == null) {
                    mInstance = new HandShakeHandler();
                }
            }
        }
        return mInstance;
    }

    /**
     * True once a handshake or auto-login has been started; callbackSuccess, callbackFail and the
     * 417 branch of handShake set it back to false.
     */
    private boolean mIsShaking;

    public boolean isShaking() {
        return mIsShaking;
    }

    /**
     * Starts true and changes only through setOffline; the handshake paths set the application's
     * offline flag, not this field.
     */
    private boolean mIsOffline = true;

    public boolean isOffline() {
        return mIsOffline;
    }

    public void setOffline(boolean offline) {
        mIsOffline = offline;
    }

    private HandShakeHandler() {

    }

    /**
     * Keeps a reference to the presenter of the latest auto-login; each login call replaces it.
     */
    private LoginPresenter mPresenter;

    /**
     * Single handshake with no login retry. A transport failure reports offline, 200 reports
     * success, 417 calls only onSessionFailed, and any other status reports a plain failure;
     * callback may be null.
     */
    public void handShake(shakeResultCallback callback) {
        RetrofitManager
                .getInstance()
                .createReq(LoginApi.class)
                .handShake()
                .enqueue(new StatusCallback() {
                    @Override
                    public void onFailure(Call<ResponseBody> call, Throwable t) {
                        Logger.i(1, "onFailure:" + t.toString());
                        callbackFail(callback, true, false);
                    }

                    @Override
                    public void onResponseStatus200(Call<ResponseBody> call, Response<ResponseBody> response) {
                        Logger.i(1, "on200");
                        callbackSuccess(callback);
                    }

                    @Override
                    public void onResponseError(Call<ResponseBody> call, int status, Response<ResponseBody> response) {
                        // Cleared here because the 417 branch below skips callbackFail, which
                        // would otherwise clear it.
                        mIsShaking = false;
                        try {
                            // The error body is read only to log it; an IOException while reading
                            // is printed and the status check below still runs.
                            Logger.i(1, "onError:" + status + "," + response.errorBody().string());
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        // 417 is the only status treated as a lost session: no event is posted and
                        // the application's offline flag is left unchanged.
                        if (response.code() == 417) {
                            if (callback != null) {
                                callback.onSessionFailed();
                            }
                        } else {
                            callbackFail(callback, false, false);
                        }


                    }
                });

        mIsShaking = true;
    }


    /**
     * Observable.create runs subscribe for each subscriber, so every subscription starts a new
     * handshake. On success it emits a fixed JSON body {"success":true} and completes, so it can
     * stand in a chain of ResponseBody observables; failures become ValidateException errors.
     */
    public Observable<ResponseBody> handRes() {
        return Observable.create(new ObservableOnSubscribe<ResponseBody>() {
            @Override
            public void subscribe(ObservableEmitter<ResponseBody> emitter) throws Exception {
                Logger.i(291);
                HandShakeHandler.this.handShakeWithLogin(new shakeResultCallback() {
                    @Override
                    protected void onSuccess() {
                        ResponseBody body = ResponseBody.create(MediaType.parse("application/json")
                                , "{\"success\":true}");
                        emitter.onNext(body);
                        emitter.onComplete();
                    }

                    @Override
                    protected void onCheckFailed(boolean isOffLine, boolean isNeedLogin) {
                        emitter.onError(new ValidateException(isOffLine, isNeedLogin));
                        emitter.onComplete();
                    }
                });
            }
        });
    }

    /**
     * Same flow as handRes, but the success item is an empty string.
     */
    public Observable<Object> handOb() {

        return Observable.create(new ObservableOnSubscribe<Object>() {
            @Override
            public void subscribe(ObservableEmitter<Object> emitter) throws Exception {
                HandShakeHandler.this.handShakeWithLogin(new shakeResultCallback() {
                    @Override
                    protected void onSuccess() {
                        emitter.onNext("");
                        emitter.onComplete();
                    }

                    @Override
                    protected void onCheckFailed(boolean isOffLine, boolean isNeedLogin) {
                        emitter.onError(new ValidateException(isOffLine, isNeedLogin));
                        emitter.onComplete();
                    }
                });
            }
        });
    }

    /**
     * Never signals an error: success emits ResultHolder(false, false) and failure emits the
     * reported flags, leaving the decision to downstream code, for example through
     * ResultHolder.throwError.
     */
    public Observable<ResultHolder> handObMap() {
        return Observable.create(new ObservableOnSubscribe<ResultHolder>() {
            @Override
            public void subscribe(ObservableEmitter<ResultHolder> emitter) throws Exception {
                HandShakeHandler.this.handShakeWithLogin(new shakeResultCallback() {
                    @Override
                    protected void onSuccess() {
                        emitter.onNext(new ResultHolder(false, false));
                        emitter.onComplete();
                    }

                    @Override
                    protected void onCheckFailed(boolean isOffLine, boolean isNeedLogin) {
                        emitter.onNext(new ResultHolder(isOffLine, isNeedLogin));
                        emitter.onComplete();
                    }
                });
            }
        });
    }

    /**
     * Like handShake, but a 417 answer starts login(callback) instead of onSessionFailed, so the
     * callback gets its final result after the auto-login. A null error body is skipped when
     * logging.
     */
    public void handShakeWithLogin(shakeResultCallback callback) {
        RetrofitManager
                .getInstance()
                .createReq(LoginApi.class)
                .handShake()
                .enqueue(new StatusCallback() {
                    @Override
                    public void onFailure(Call<ResponseBody> call, Throwable t) {
                        Logger.i(1, "onFailure:" + t.toString());
                        callbackFail(callback, true, false);
                    }

                    @Override
                    public void onResponseStatus200(Call<ResponseBody> call, Response<ResponseBody> response) {
                        Logger.i(1, "handShakeWithLogin,on200");
                        callbackSuccess(callback);
                    }

                    @Override
                    public void onResponseError(Call<ResponseBody> call, int status, Response<ResponseBody> response) {
                        try {
                            ResponseBody errorBody = response.errorBody();
                            if (errorBody != null) {
                                Logger.i(1, "handShakeWithLogin,onError:" + status + "," + errorBody.string());
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                        }

                        // Example: 417 leads to login, then onTenantChanged, then callbackSuccess
                        // and callback.onSuccess; a 500 leads to callbackFail(callback, false,
                        // false), which posts no event.
                        if (response.code() == 417) {
                            login(callback);
                        } else {
                            callbackFail(callback, false, false);
                        }
                    }
                });

        mIsShaking = true;
    }

    /**
     * mPresenter is built anew on each call, so its ViewCallback reports to the callback of the
     * call that started this login.
     */
    private void login(shakeResultCallback callback) {
        Logger.i(1, "login");
        mPresenter = LoginPresenter.create(new ViewCallback() {
                @Override
                public void onShouldLogin() {
                    // The base implementation is empty; the need-login result is reported through
                    // callbackFail.
                    super.onShouldLogin();
                    callbackFail(callback, false, true);
                }

                @Override
                public void onOffLine(String msg) {
                    callbackFail(callback, true, false);
                }

                @Override
                public void onLoginFailed(int status, String msg) {
                    Logger.i(1, "loginFailed:" + status + "," + msg);
                    boolean isOffLine = false;
                    // A status of -1 is the only login failure reported as offline; any other
                    // status is a plain failure.
                    if (status == -1)
                        isOffLine = true;
                    callbackFail(callback, isOffLine, false);
                }

                @Override
                public void onTenantChanged(String tenantName, TenantBean t) {
                    callbackSuccess(callback);
                }

            });

        // The outcome comes back through the four methods overridden above; the handshake's flag
        // stays raised until one of them reaches callbackSuccess or callbackFail.
        mPresenter.autoLogin();
        mIsShaking = true;
    }

    /**
     * A null appsBean means the current app from AppSettingManager; only its mSsoUrl is used.
     */
    public void getSSO(AppsBean appsBean, ssoCallback callback) {
        if (appsBean == null) {
            appsBean = AppSettingManager.getInstance().getCurrentApp();
        }
        getSSO(appsBean.mSsoUrl, callback);
    }

    /**
     * Each subscription sends a new SSO request; a failure becomes an SsoException that carries
     * the message and the offline flag.
     */
    public Observable<Object> getSSOOb(String sso) {
        return Observable.create(new ObservableOnSubscribe<Object>() {
            @Override
            public void subscribe(ObservableEmitter<Object> emitter) throws Exception {
                getSSO(sso, new ssoCallback() {
                    @Override
                    public void onSsoSuccess() {
                        emitter.onNext("");
                        emitter.onComplete();
                    }

                    @Override
                    public void onSsoFailed(boolean isOffLine, String msg) {
                        emitter.onError(new SsoException(msg, isOffLine));
                        emitter.onComplete();
                    }
                });
            }
        });
    }

    public void getSSO(String sso, ssoCallback callback) {
        // A null or empty URL counts as success at once: the callback runs synchronously and no
        // request is sent.
        if (TextUtils.isEmpty(sso)) {
            Logger.w(1, "无sso,直接判定sso成功");
            callback.onSsoSuccess();
            return;
        }
        String s = sso;
        // Retrofit resolves a relative URL that starts with "/" against the host root, so one
        // leading slash is removed, for example "/app/sso" becomes "app/sso"; URLs starting with
        // "http" are passed unchanged.
        if (!s.startsWith("http")) {
            if (s.startsWith("/")) {
                s = s.replaceFirst("/", "");
            }
        }
        Call<ResponseBody> ssoCall = RetrofitManager
                .getInstance()
                .createReq(LoginApi.class)
                .getSSOCookie(s);
        ssoCall.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                // 200 is success; 403, 417 and 418 give the no-permission message; any other code
                // gives the generic error message. All of these pass isOffLine false, while a
                // transport failure passes true with an empty message.
                if (response.code() == 200) {
                    callback.onSsoSuccess();
                } else if (response.code() == 403 || response.code() == 417 || response.code() == 418) {
                    callback.onSsoFailed(false, "没有访问该应用的权限");
                } else {
                    callback.onSsoFailed(false, "打开应用发生错误,请稍后重试或尝试重新登录");
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                callback.onSsoFailed(true, "");
            }
        });
    }


    public interface ssoCallback {
        void onSsoSuccess();

        void onSsoFailed(boolean isOffLine, String msg);
    }

    /**
     * Immutable pair of the failure flags emitted by handObMap; throwError turns them back into
     * the same ValidateException that handRes and handOb emit.
     */
    public static class ResultHolder {
        public final boolean isOffLine;
        public final boolean isNeedLogin;

        public ResultHolder(boolean isOffLine, boolean isNeedLogin) {
            this.isOffLine = isOffLine;
            this.isNeedLogin = isNeedLogin;
        }

        public void throwError() throws ValidateException {
            throw new ValidateException(isOffLine, isNeedLogin);
        }
    }

    /**
     * Splits onCheckFailed into onOffLine and onSessionFailed. When both flags are true, both are
     * called in that order; when both are false, neither is called.
     */
    public abstract static class shakeResultCallback2 extends shakeResultCallback {

        @Override
        protected abstract void onSuccess();

        protected abstract void onOffLine();

        @Override
        protected abstract void onSessionFailed();

        @Override
        protected void onCheckFailed(boolean isOffLine, boolean isNeedLogin) {
            if (isOffLine) {
                onOffLine();
            }
            if (isNeedLogin) {
                onSessionFailed();
            }

        }
    }

    /**
     * onSessionFailed does nothing by default; within this class it is called only by handShake's
     * 417 branch and by shakeResultCallback2.
     */
    public abstract static class shakeResultCallback {
        protected abstract void onSuccess();

        protected void onSessionFailed() {
        }

        protected abstract void onCheckFailed(boolean isOffLine, boolean isNeedLogin);
    }

    /**
     * The flag and the app's offline flag are lowered before the callback runs. Event 10 is posted
     * and uploads are started even when callback is null.
     */
    private void callbackSuccess(shakeResultCallback callback) {
        mIsShaking = false;
        ApplicationIWOP.getInstance().setIsOffLine(false);
        if (callback != null) {
            // The callback runs before event 10 is posted and before uploads start.
            callback.onSuccess();
        }
        EventBus.getDefault().post(new EventMsgSimple(10));
        UploadTaskContainer.getInstance().autoStart();
    }

    /**
     * Event 11 and the app's offline flag follow the offline flag, and event 12 the need-login
     * flag. A plain failure with both flags false posts no event.
     */
    private void callbackFail(shakeResultCallback callback, boolean isOffLine, boolean isNeedLogin) {
        mIsShaking = false;
        if (callback != null) {
            // The callback is told first, then the application flag and events follow.
            callback.onCheckFailed(isOffLine, isNeedLogin);
        }
        if (isOffLine) {
            ApplicationIWOP.getInstance().setIsOffLine(true);
            EventBus.getDefault().post(new EventMsgSimple(11));
        }
        if (isNeedLogin) {
            EventBus.getDefault().post(new EventMsgSimple(12));
        }
    }


    /**
     * Subclasses must supply onTenantChanged, onOffLine and onLoginFailed; every other login view
     * callback defaults to doing nothing. It is an inner class, so instances belong to the
     * handler.
     */
    private abstract class ViewCallback implements LoginPresenter.LoginViewCallback {
        @Override
        public void onAutoLogin() {

        }

        @Override
        public void onShouldLogin() {

        }

        @Override
        public abstract void onTenantChanged(String tenantName, TenantBean t);

        @Override
        public void onVerificationGot() {

        }

        @Override
        public void onVerificationGotFailed(String des) {

        }

        @Override
        public void onVerificationCheckFail(String msg) {

        }

        @Override
        public void onUserInfoGet(UserBean oldUser, UserBean newUser) {

        }

        @Override
        public void onGetAuthFailed(String msg) {

        }

        @Override
        public void onAuthWxNeedBind(String wxData) {

        }

        @Override
        public abstract void onOffLine(String msg);

        @Override
        public abstract void onLoginFailed(int status, String msg);
    }
}
