// Stand-in for the Hikvision VMS SDK (VMSNetSDK): a small video device server with its account and resource tree from hik-resources.json.
package com.hikvision.sdk;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;
import android.view.SurfaceView;

import com.generallibrary.utils.Logger;
import com.hikvision.sdk.net.bean.CustomRect;
import com.hikvision.sdk.net.bean.SubResourceNodeBean;
import com.hikvision.sdk.net.business.OnVMSNetSDKBusiness;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Entry of the video server. Every call that takes an OnVMSNetSDKBusiness answers asynchronously,
 * posted to the main looper, with exactly one onSuccess or onFailure.
 * The account and the tree (root centre, regions, online and offline cameras) are read from the
 * classpath resource hik-resources.json.
 */
public class VMSNetSDK {

    private static VMSNetSDK sInstance;

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private String mUserName;
    private String mPassword;
    private final List<SubResourceNodeBean> mNodes = new ArrayList<>();
    private boolean mLoggedIn;
    /** live slot index -> sysCode of the camera it shows */
    private final Map<Integer, String> mLives = new HashMap<>();

    private VMSNetSDK() {
        load();
    }

    /** Initialises the SDK with the app (called once from Application.onCreate): reads the server's data. */
    public static void init(Application application) {
        getInstance();
    }

    /** The single SDK instance. */
    public static synchronized VMSNetSDK getInstance() {
        if (sInstance == null) {
            sInstance = new VMSNetSDK();
        }
        return sInstance;
    }

    private void load() {
        try {
            InputStream in = VMSNetSDK.class.getClassLoader().getResourceAsStream("hik-resources.json");
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            in.close();
            JSONObject data = new JSONObject(out.toString("UTF-8"));
            JSONObject account = data.getJSONObject("account");
            mUserName = account.getString("userName");
            mPassword = account.getString("password");
            JSONArray nodes = data.getJSONArray("nodes");
            for (int i = 0; i < nodes.length(); i++) {
                JSONObject o = nodes.getJSONObject(i);
                mNodes.add(new SubResourceNodeBean(o.getInt("id"), o.getInt("parentId"), o.getInt("nodeType"),
                        o.getString("name"), o.getString("sysCode"), o.optInt("isOnline", 1)));
            }
        } catch (Exception e) {
            throw new IllegalStateException("hik-resources.json unreadable", e);
        }
    }

    /**
     * Logs in to the video server at address:port. The callback answers onSuccess(null) when
     * userName/password match the server's account, else onFailure().
     */
    public void login(String address, int port, String userName, String password, final OnVMSNetSDKBusiness callback) {
        Logger.i(1, "vms login " + address + ":" + port + " " + userName);
        final boolean ok = mUserName.equals(userName) && mPassword.equals(password);
        synchronized (this) {
            mLoggedIn = ok;
        }
        answer(callback, ok, null);
    }

    /** Logs out: ends the session and every live view. Returns true when a session was open. */
    public synchronized boolean logout() {
        boolean was = mLoggedIn;
        mLoggedIn = false;
        mLives.clear();
        return was;
    }

    /**
     * Asks for the root control centre(s): onSuccess(List&lt;SubResourceNodeBean&gt;) with the
     * nodes of type NODE_TYPE_CTRL_CENTER, or onFailure() when not logged in.
     */
    public void getRootCtrlCenter(OnVMSNetSDKBusiness callback) {
        List<SubResourceNodeBean> roots = new ArrayList<>();
        for (SubResourceNodeBean node : mNodes) {
            if (node.getNodeType() == SubResourceNodeBean.NODE_TYPE_CTRL_CENTER) {
                roots.add(node);
            }
        }
        answer(callback, isLoggedIn(), roots);
    }

    /**
     * Asks for the children (regions and cameras) of the node (parentNodeType, parentId):
     * onSuccess(List&lt;SubResourceNodeBean&gt;), possibly empty; onFailure() when not logged in
     * or no such parent node.
     */
    public void getSubResourceList(int parentNodeType, int parentId, OnVMSNetSDKBusiness callback) {
        boolean found = false;
        List<SubResourceNodeBean> children = new ArrayList<>();
        for (SubResourceNodeBean node : mNodes) {
            if (node.getId() == parentId && node.getNodeType() == parentNodeType) {
                found = true;
            }
            if (node.getParentId() == parentId) {
                children.add(node);
            }
        }
        answer(callback, isLoggedIn() && found, children);
    }

    /**
     * Starts the live view of the camera sysCode in slot liveCountIndex, shown on surfaceView at
     * streamType (0 high, 1 standard, 2 fluent). onSuccess(null) when logged in and the camera is
     * online; onFailure() for an unknown or offline camera or without login.
     */
    public void startLiveOpt(int liveCountIndex, String sysCode, SurfaceView surfaceView, int streamType,
                                OnVMSNetSDKBusiness callback) {
        boolean ok = false;
        synchronized (this) {
            if (mLoggedIn) {
                for (SubResourceNodeBean node : mNodes) {
                    if (node.getNodeType() == SubResourceNodeBean.NODE_TYPE_CAMERA
                            && node.getSysCode().equals(sysCode) && node.getIsOnline() == 1) {
                        ok = true;
                    }
                }
            }
            if (ok) {
                mLives.put(liveCountIndex, sysCode);
            }
        }
        Logger.i(1, "vms live " + liveCountIndex + " " + sysCode + " level " + streamType + " ok " + ok);
        answer(callback, ok, null);
    }

    /** Stops the live view in slot liveCountIndex; true when that slot was playing. */
    public synchronized boolean stopLiveOpt(int liveCountIndex) {
        return mLives.remove(liveCountIndex) != null;
    }

    /**
     * Digital zoom of the live view in slot liveCountIndex: isZoom true zooms to the part curRect
     * of originalRect, false returns to the whole picture. True when that slot is playing.
     */
    public synchronized boolean zoom(int liveCountIndex, boolean isZoom, CustomRect originalRect, CustomRect curRect) {
        return mLives.containsKey(liveCountIndex);
    }

    private synchronized boolean isLoggedIn() {
        return mLoggedIn;
    }

    private void answer(final OnVMSNetSDKBusiness callback, final boolean ok, final Object data) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (ok) {
                    callback.onSuccess(data);
                } else {
                    callback.onFailure();
                }
            }
        });
    }
}
