/*
 * Edits the private cloud settings in the global preference: an on/off switch, a server address
 * and an https switch. Values are loaded into the views on each resume and written back on each
 * pause, after which ApplicationIWOP rebuilds the app's URLs. The address area shows only while
 * the private cloud switch is on. A shadow view is shown for certain addresses when https is on.
 */
package com.dravibex.iwop.activity.login;

import android.os.Message;
import android.support.design.widget.TextInputLayout;
import android.support.v7.widget.SwitchCompat;
import android.text.TextUtils;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.generallibrary.listener_simpler.TextWatcherSimpler;
import com.dravibex.iwop.ApplicationIWOP;
import com.dravibex.iwop.R;
import com.dravibex.iwop.activity.AppBaseActivity;
import com.dravibex.iwop.utils.CommonUtils;

/**
 * 私有云服务器设置 Activity
 */

public class ModServerActivity extends AppBaseActivity {

    private SwitchCompat swcUsePrivateCloud, swcUseHttps;
    private EditText edtAddress;
    private LinearLayout mLLayoutServer;

    private View mViewShadow, mViewRoot;

    @Override
    protected void initVar() {

    }

    @Override
    protected void initView() {
        setContentView(R.layout.activity_sections_login_private_cloud);

        initTitleSecondary("设置私有云");

        swcUsePrivateCloud = findViewById(R.id.switch_is_mod_server);
        mLLayoutServer = findViewById(R.id.private_cloud_server);
        edtAddress = ((TextInputLayout) findViewById(R.id.input_server)).getEditText();
        swcUseHttps = findViewById(R.id.switch_is_https);

        // Fires on user toggles and on setChecked in loadPreference when the value changes.
        // Turning private cloud off also hides the shadow and drops its click listener.
        swcUsePrivateCloud.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                refreshPrivateCloudServerVisibility();
                if (!isChecked) {
                    mViewShadow.setOnClickListener(null);
                    mViewShadow.setVisibility(View.GONE);
                }
            }
        });

        edtAddress.addTextChangedListener(new TextWatcherSimpler() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The shadow shows only when the address is longer than five characters, starts
                // with the given prefix and https is checked; any other case hides it. This runs
                // only on text changes, so toggling https alone leaves the shadow as it was.
                if (s == null) {
                    return;
                }
                if (s.length() > 5 && s.toString().startsWith("dxj-dc") && swcUseHttps.isChecked()) {
                    mViewShadow.setVisibility(View.VISIBLE);
                    mViewShadow.setOnClickListener(mClickCheck);
                } else {
                    mViewShadow.setVisibility(View.GONE);
                    mViewShadow.setOnClickListener(null);
                }
            }
        });

        mViewShadow = findViewById(R.id.view_shadow);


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

    @Override
    protected void onResume() {
        loadPreference();
        super.onResume();
    }

    @Override
    protected void onPause() {
        savePreference();
        super.onPause();
    }

    /**
     * setChecked and setText here fire the listeners above, but setChecked fires only when the
     * value changes, so the explicit refresh also covers a switch already in its saved state.
     */
    private void loadPreference() {
        swcUsePrivateCloud.setChecked(CommonUtils.getGlobalPreference().isPrivateCloud);
        swcUseHttps.setChecked(CommonUtils.getGlobalPreference().isHttps);
        edtAddress.setText(CommonUtils.getGlobalPreference().privateCloudAddress);

        refreshPrivateCloudServerVisibility();
    }

    private void savePreference() {
        String address = edtAddress.getText().toString();
        // An empty address turns private cloud off whatever the switch shows, and that is saved.
        // The stored address and https flag stay unchanged.
        if (TextUtils.isEmpty(address)) {
            CommonUtils.getGlobalPreference().isPrivateCloud = false;
            CommonUtils.saveGlobalPreference();
            ApplicationIWOP.getInstance().updateUrls();
        } else {
            // With an address present, all three values come from the views; both branches save
            // first and then call updateUrls, so the URLs are rebuilt from the values just saved.
            CommonUtils.getGlobalPreference().isPrivateCloud = swcUsePrivateCloud.isChecked();
            CommonUtils.getGlobalPreference().privateCloudAddress = edtAddress.getText().toString();
            CommonUtils.getGlobalPreference().isHttps = swcUseHttps.isChecked();
            CommonUtils.saveGlobalPreference();
            ApplicationIWOP.getInstance().updateUrls();
        }
    }

    private void refreshPrivateCloudServerVisibility() {
        if (swcUsePrivateCloud.isChecked()) {
            mLLayoutServer.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE keeps the address area's space, so the views below do not shift when the
            // switch toggles.
            mLLayoutServer.setVisibility(View.INVISIBLE);
        }
    }

    private View.OnClickListener mClickCheck;


}
