package com.dravibex.iwop.utils;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.dravibex.iwop.ApplicationIWOP;
import com.dravibex.iwop.activity.login.LoginActivity;

import java.io.File;
import java.io.Serializable;
import java.util.regex.Pattern;

public class CommonUtils {
    private static final String SER_GLOBAL_PREFERENCE = "global_preference";
    /**
     * An installed module app keeps its version name in this file at the top of its folder
     * (FileHandler.getAppsPath).
     */
    private static final String APP_VERSION_FILE = "version";
    private static final Pattern PHONE = Pattern.compile("^1[3-9]\\d{9}$");

    private static GlobalPreference mGlobalPreference;

    /**
     * Settings of the app itself (not of a user): last account and phone typed in, and the
     * private cloud server.
     */
    public static class GlobalPreference implements Serializable {
        private static final long serialVersionUID = 1L;

        public String account;
        public String phone;
        public boolean isPrivateCloud;
        public String privateCloudAddress;
        public boolean isHttps;
    }

    /**
     * The settings, loaded once and then kept in memory; changes are stored by saveGlobalPreference.
     */
    public static synchronized GlobalPreference getGlobalPreference() {
        if (mGlobalPreference == null) {
            mGlobalPreference = (GlobalPreference) SerializationSpUtils.deserializationWithSP(
                    ApplicationIWOP.getContext(), SER_GLOBAL_PREFERENCE);
            if (mGlobalPreference == null) {
                mGlobalPreference = new GlobalPreference();
            }
        }
        return mGlobalPreference;
    }

    public static synchronized boolean saveGlobalPreference() {
        return SerializationSpUtils.serializationWithSP(getGlobalPreference(), SER_GLOBAL_PREFERENCE);
    }

    /**
     * Mainland China mobile number: 11 digits, starting with 13 to 19.
     */
    public static boolean isPhoneNumber(String phone) {
        return phone != null && PHONE.matcher(phone).matches();
    }

    /**
     * The version name of the installed module app, or null if it is not installed or has no version.
     */
    public static String getVersionName(String appId) {
        File file = new File(FileHandler.getAppsPath(ApplicationIWOP.getContext(), appId), APP_VERSION_FILE);
        if (!file.isFile()) {
            return null;
        }
        String version = FileHandler.readFile2String(file, null);
        return version == null ? null : version.trim();
    }

    /**
     * Compares the installed module app's version with version, part by part as numbers
     * ("1.10" is newer than "1.9").
     *
     * @return -1 if version is newer or the app is not installed, 0 if the same, 1 if the installed one is newer
     */
    public static int checkVersionName(String appId, String version) {
        String installed = getVersionName(appId);
        if (installed == null || installed.isEmpty()) {
            return -1;
        }
        String[] a = installed.split("\\.");
        String[] b = version.split("\\.");
        for (int i = 0; i < Math.max(a.length, b.length); i++) {
            int x = i < a.length ? parseInt(a[i]) : 0;
            int y = i < b.length ? parseInt(b[i]) : 0;
            if (x != y) {
                return x < y ? -1 : 1;
            }
        }
        return 0;
    }

    private static int parseInt(String s) {
        try {
            return Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * Opens the login screen as the only activity of a new task.
     */
    public static void entryLoginActivity(Context context) {
        Intent intent = new Intent(context, LoginActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(intent);
    }

    public static void startActivity(Context context, Class<?> cls, Bundle extras) {
        Intent intent = new Intent(context, cls);
        if (extras != null) {
            intent.putExtras(extras);
        }
        context.startActivity(intent);
    }
}
