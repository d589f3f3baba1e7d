package com.dravibex.iwop.fragment;

/**
 * Pages of the main screen, told when the user has logged in again.
 */
public interface IMainFragment {

    void onReLogin(String tenantName, boolean isOffLineNow);
}
