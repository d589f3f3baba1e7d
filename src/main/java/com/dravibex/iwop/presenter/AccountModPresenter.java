package com.dravibex.iwop.presenter;

import android.support.annotation.NonNull;

import com.generallibrary.utils.Logger;
import com.dravibex.iwop.general.UserManager;
import com.dravibex.iwop.handler.ResponseHandler;
import com.dravibex.iwop.net.ResHelper;
import com.dravibex.iwop.net.RetrofitManager;
import com.dravibex.iwop.net.StatusCallback;
import com.dravibex.iwop.net.api.LoginApi;

import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Response;

/**
 * 账号修改：短信验证码、找回密码、设置手机号。
 * <p>
 * Requests (all through {@link LoginApi}):
 * <ul>
 * <li>{@link #getVerCode(String, boolean)}: GET services/public/sms-code?phoneNumber=..&amp;type=.. ,
 * answers {"phone":"138****0000"} (the number the code went to)</li>
 * <li>{@link #getVerCodeById(String)}: GET services/public/sms-code?loginId=..&amp;type=SMS_RESET_PASSWORD_CODE</li>
 * <li>{@link #getPhoneNum(String)}: GET services/public/phone?loginId=.. , answers {"phone":"138****0000"}</li>
 * <li>{@link #resetPwd(String, String, String, boolean)}: POST services/public/password with
 * {"phoneNumber" or "loginId", "code", "password"}</li>
 * <li>{@link #resetPhone(String, String)}: POST services/phone with {"phone", "code"} (needs the
 * session cookie)</li>
 * </ul>
 * Only status 200 is success. Failures carry the server's "desc" when its error body has one;
 * a network failure is reported with status -5 and "网络错误", as in LoginPresenter.
 */
public class AccountModPresenter {
    /**
     * SMS code types sent as the "type" query parameter.
     */
    private static final String TYPE_RESET_PASSWORD = "SMS_RESET_PASSWORD_CODE";
    private static final String TYPE_BIND_PHONE = "SMS_BIND_PHONE_CODE";

    private ACCViewCallback mViewCallback;

    public static AccountModPresenter create(ACCViewCallback viewCallback) {
        return new AccountModPresenter(viewCallback);
    }

    private AccountModPresenter(ACCViewCallback viewCallback) {
        mViewCallback = viewCallback;
    }

    /**
     * Asks the server to send a code to the phone number. isForReset picks the type: a password
     * reset (true) or binding this number to the logged-in account (false). Success calls
     * onCodeGet(type, maskedPhone, isForReset).
     */
    public void getVerCode(final String phoneNumber, final boolean isForReset) {
        String type = isForReset ? TYPE_RESET_PASSWORD : TYPE_BIND_PHONE;
        RetrofitManager.getInstance()
                .createReq(LoginApi.class)
                .getVerificationReset(phoneNumber, type)
                .enqueue(new CodeCallback(type, isForReset));
    }

    /**
     * Asks the server to send a password reset code to the phone bound to the account loginId.
     * Success calls onCodeGet(TYPE_RESET_PASSWORD, maskedPhone, true).
     */
    public void getVerCodeById(final String loginId) {
        RetrofitManager.getInstance()
                .createReq(LoginApi.class)
                .getVerificationId(loginId, TYPE_RESET_PASSWORD)
                .enqueue(new CodeCallback(TYPE_RESET_PASSWORD, true));
    }

    /**
     * Gets the masked phone number bound to the account loginId. Success calls onPhoneNumGet with
     * the "phone" field; any failure calls onPhoneNumGetFailed.
     */
    public void getPhoneNum(String loginId) {
        RetrofitManager.getInstance()
                .createReq(LoginApi.class)
                .getPhone(loginId)
                .enqueue(new StatusCallback() {
                    @Override
                    public void onResponseStatus200(Call<ResponseBody> call, Response<ResponseBody> response) {
                        JSONObject jo = ResponseHandler.getResponseJSON(response.body());
                        if (jo == null) {
                            mViewCallback.onPhoneNumGetFailed();
                            return;
                        }
                        mViewCallback.onPhoneNumGet(jo.optString("phone"));
                    }

                    @Override
                    public void onResponseError(Call<ResponseBody> call, int statusCode, Response<ResponseBody> response) {
                        Logger.i(1, "get phone error:" + statusCode);
                        mViewCallback.onPhoneNumGetFailed();
                    }

                    @Override
                    public void onFailure(@NonNull Call<ResponseBody> call, @NonNull Throwable t) {
                        Logger.i(1, "get phone failure:" + t.toString());
                        mViewCallback.onPhoneNumGetFailed();
                    }
                });
    }

    /**
     * Sets a new password with an SMS code. account is a phone number when isPhone is true,
     * otherwise a loginId. Success calls onResetSuccess, failure onResetFailed(reason).
     */
    public void resetPwd(String account, String code, String pwd, boolean isPhone) {
        RequestBody body = ResHelper.create()
                .put(isPhone ? "phoneNumber" : "loginId", account)
                .put("code", code)
                .put("password", pwd)
                .requestBody();
        RetrofitManager.getInstance()
                .createReq(LoginApi.class)
                .resetPwd(body)
                .enqueue(new ResetCallback() {
                    @Override
                    public void onResponseStatus200(Call<ResponseBody> call, Response<ResponseBody> response) {
                        mViewCallback.onResetSuccess();
                    }

                });
    }

    /**
     * Binds phoneNumber to the logged-in account with the code from getVerCode(phoneNumber, false).
     * On success the saved user gets the new phone, then onResetPhoneSuccess(phoneNumber) is
     * called; failure calls onResetFailed(reason).
     */
    public void resetPhone(final String phoneNumber, String code) {
        RequestBody body = ResHelper.create()
                .put("phone", phoneNumber)
                .put("code", code)
                .requestBody();
        RetrofitManager.getInstance()
                .createReq(LoginApi.class)
                .setPhone(body)
                .enqueue(new ResetCallback() {
                    @Override
                    public void onResponseStatus200(Call<ResponseBody> call, Response<ResponseBody> response) {
                        UserManager.getInstance().update().phone(phoneNumber).apply();
                        mViewCallback.onResetPhoneSuccess(phoneNumber);
                    }

                });
    }

    /**
     * The failure ends shared by resetPwd and resetPhone: the server's "desc", or the HTTP reason
     * phrase when the body has none; "网络错误" for a network failure.
     */
    private abstract class ResetCallback extends StatusCallback {
        @Override
        public void onResponseError(Call<ResponseBody> call, int statusCode, Response<ResponseBody> response) {
            String msg = ResponseHandler.getErrorDescription(response);
            mViewCallback.onResetFailed(msg == null ? response.message() : msg);
        }

        @Override
        public void onFailure(@NonNull Call<ResponseBody> call, @NonNull Throwable t) {
            mViewCallback.onResetFailed("网络错误");
        }
    }

    /**
     * Shared by both code requests: passes on the code type and the masked number from the answer
     * (the code itself goes out by SMS).
     */
    private class CodeCallback extends StatusCallback {
        private String mType;
        private boolean mIsForReset;

        CodeCallback(String type, boolean isForReset) {
            mType = type;
            mIsForReset = isForReset;
        }

        @Override
        public void onResponseStatus200(Call<ResponseBody> call, Response<ResponseBody> response) {
            JSONObject jo = ResponseHandler.getResponseJSON(response.body());
            String number = jo == null ? null : jo.optString("phone");
            mViewCallback.onCodeGet(mType, number, mIsForReset);
        }

        @Override
        public void onResponseError(Call<ResponseBody> call, int statusCode, Response<ResponseBody> response) {
            Logger.i(1, "sms code error:" + statusCode);
            mViewCallback.onCodeGetFailed(statusCode, ResponseHandler.getErrorDescription(response));
        }

        @Override
        public void onFailure(@NonNull Call<ResponseBody> call, @NonNull Throwable t) {
            mViewCallback.onCodeGetFailed(-5, "网络错误");
        }
    }

    /**
     * Results of the requests above, all on the main thread (Retrofit's callback thread).
     */
    public interface ACCViewCallback {
        /**
         * The masked phone number from getPhoneNum.
         */
        void onPhoneNumGet(String number);

        void onPhoneNumGetFailed();

        /**
         * A code of the given type (TYPE_RESET_PASSWORD or TYPE_BIND_PHONE) was sent to the
         * number, given masked.
         */
        void onCodeGet(String type, String number, boolean isForReset);

        /**
         * code is the HTTP status, or -5 for a network failure; warring may be null.
         */
        void onCodeGetFailed(int code, String warring);

        void onResetSuccess();

        void onResetPhoneSuccess(String phone);

        void onResetFailed(String reason);
    }
}
