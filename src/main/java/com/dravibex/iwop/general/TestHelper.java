package com.dravibex.iwop.general;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.generallibrary.utils.ToastUtils;
import com.dravibex.iwop.CommonDefine;

/**
 * Debug-build shortcuts for testers. Release builds get nothing from it.
 */
public class TestHelper {
    private static final String SP_TEST = "test_helper";
    private static final String KEY_USER = "user";
    private static final String KEY_PWD = "pwd";

    public static TestHelper create() {
        return new TestHelper();
    }

    /**
     * In debug builds a long press on trigger fills the account fields with the remembered test
     * account. With both fields already filled, the press remembers them as the test account
     * instead.
     */
    public void setAutoLogin(View trigger, final EditText user, final EditText pwd) {
        if (!CommonDefine.IS_DEBUG) {
            return;
        }
        trigger.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                Context context = v.getContext();
                SharedPreferences sp = context.getSharedPreferences(SP_TEST, Context.MODE_PRIVATE);
                if (!TextUtils.isEmpty(user.getText()) && !TextUtils.isEmpty(pwd.getText())) {
                    sp.edit().putString(KEY_USER, user.getText().toString())
                            .putString(KEY_PWD, pwd.getText().toString())
                            .apply();
                    ToastUtils.showToast(context, "已记住测试账号");
                    return true;
                }
                String savedUser = sp.getString(KEY_USER, null);
                if (savedUser == null) {
                    ToastUtils.showToast(context, "没有记住的测试账号");
                    return true;
                }
                user.setText(savedUser);
                pwd.setText(sp.getString(KEY_PWD, ""));
                return true;
            }
        });
    }
}
