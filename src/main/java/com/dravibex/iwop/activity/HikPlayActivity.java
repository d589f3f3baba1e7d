/*
 * The screen runs in steps: initVar reads the server extras, loadData logs in, and only a
 * successful login fetches the root control centres into mRoots, whose adapter draws the tree. A
 * tap on a tree node either plays a camera or fetches that node's children once, with mLoadedNodes
 * recording which nodes have been asked. The sharpness fragment reports back through
 * onSharpnessSelected, which stores the new level in the box's config and restarts the current
 * camera at that level. The box's stream is stopped in onPause and resumed in onResume, and
 * onDestroy also logs out of the SDK.
 */
package com.dravibex.iwop.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Message;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.generallibrary.utils.Logger;
import com.hikvision.sdk.VMSNetSDK;
import com.hikvision.sdk.net.bean.CustomRect;
import com.hikvision.sdk.net.bean.SubResourceNodeBean;
import com.hikvision.sdk.net.business.OnVMSNetSDKBusiness;
import com.dravibex.iwop.R;
import com.dravibex.iwop.fragment.SharpnessSelectFragment;
import com.dravibex.iwop.hk_go.entity.RootBinder;
import com.dravibex.iwop.hk_go.entity.RootCtrlCenterNode;
import com.dravibex.iwop.hk_go.entity.SubEndBinder;
import com.dravibex.iwop.hk_go.entity.SubResBinder;
import com.dravibex.iwop.hk_go.entity.SubResNode;
import com.dravibex.iwop.hk_go.surface.CustomSurfaceView;
import com.dravibex.iwop.hk_go.view.VideoBox;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import tellh.com.recyclertreeview_lib.TreeNode;
import tellh.com.recyclertreeview_lib.TreeViewAdapter;
import tellh.com.recyclertreeview_lib.TreeViewBinder;

/**
 * 视频监控: logs in to the video server given in the extras, lists its control centres as a tree
 * whose regions load when first opened, and plays the picked camera in one VideoBox. The sharpness
 * choice restarts the stream at the new level. Leaving the screen logs out of the server.
 */
public class HikPlayActivity extends AppBaseActivity implements SharpnessSelectFragment.OnSharpnessFragmentCallback {

    /**
     * The one live slot of the box, the same as its index.
     */
    private static final int LIVE_INDEX = 0;
    /**
     * The same tag is used to show the sharpness fragment and, in onSharpnessSelected, to find it
     * again so it can be dismissed.
     */
    private static final String TAG_SHARPNESS = "sharpness";

    private String mAddress;
    private int mPort;
    private String mUserName;
    private String mPassword;

    private VideoBox mVideoBox;
    private TextView mTvSharpness;
    private TreeViewAdapter mAdapter;
    /**
     * The adapter is built with this list, and loadRootCenters clears and refills it before
     * calling refresh.
     */
    private List<TreeNode> mRoots = new ArrayList<>();
    /**
     * Nodes whose children have been asked for; each is asked once.
     */
    private Set<TreeNode> mLoadedNodes = new HashSet<>();
    /**
     * Only onPause sets this, so the first onResume after onCreate does not call resumePlay.
     */
    private boolean mIsPaused;

    /**
     * macAddress identifies this terminal to the server; it is only logged, the server does not
     * take it.
     */
    public static void actionStart(Context context, String address, int port, String userName, String password,
                                   String macAddress) {
        // The extra keys here must match the ones initVar and loadData read back.
        Intent intent = new Intent(context, HikPlayActivity.class);
        intent.putExtra("address", address);
        intent.putExtra("port", port);
        intent.putExtra("userName", userName);
        intent.putExtra("password", password);
        intent.putExtra("macAddress", macAddress);
        context.startActivity(intent);
    }

    @Override
    protected void initVar() {
        Intent intent = getIntent();
        mAddress = intent.getStringExtra("address");
        // 443 is used only when the extra is missing; actionStart always puts the port.
        mPort = intent.getIntExtra("port", 443);
        mUserName = intent.getStringExtra("userName");
        mPassword = intent.getStringExtra("password");
    }

    @Override
    protected void initView() {
        setContentView(R.layout.activity_hik_play);
        initTitleSecondary("视频监控");

        // The player is built in code and added into f_layout_video, with LIVE_INDEX as its index.
        mVideoBox = new VideoBox(mContext);
        mVideoBox.setIndex(LIVE_INDEX);
        mVideoBox.setCallback(new VideoBox.VideoBoxCallback() {
            @Override
            public void onVideoStateChange(int code) {
                Logger.i(1, "video state:" + code);
            }

            @Override
            public void onVideoAddClick(View v, int index) {
                // The empty box's add button only points the user to the tree; playback starts
                // from a tree tap.
                toastGo("请在下方列表中选择监控点");
            }
        });
        mVideoBox.setOnZoomListener(new ZoomCallback());
        // Zooming is turned on here so that ZoomCallback receives pinch and double-tap events.
        mVideoBox.UpdateConfig().isZoomEnable(true);
        ((FrameLayout) findViewById(R.id.f_layout_video)).addView(mVideoBox);

        mTvSharpness = (TextView) findViewById(R.id.tv_sharpness);
        // The label shows the box's current level at start, and onSharpnessSelected updates it
        // again.
        mTvSharpness.setText(mVideoBox.getVideoConfig().getSdLevelDesc());
        mTvSharpness.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SharpnessSelectFragment fragment = new SharpnessSelectFragment();
                // The fragment gets the current level so it can show which choice is active.
                fragment.setSdLevel(mVideoBox.getVideoConfig().mSdLevel);
                fragment.show(getSupportFragmentManager(), TAG_SHARPNESS);
            }
        });

        RecyclerView rvTree = (RecyclerView) findViewById(R.id.rv_res_tree);
        rvTree.setLayoutManager(new LinearLayoutManager(mContext));
        mAdapter = new TreeViewAdapter(mRoots,
                Arrays.<TreeViewBinder>asList(new RootBinder(), new SubResBinder(), new SubEndBinder()));
        mAdapter.setOnTreeNodeListener(new TreeViewAdapter.OnTreeNodeListener() {
            @Override
            public boolean onClick(TreeNode node, RecyclerView.ViewHolder holder) {
                // Returning true stops the adapter from toggling the node. For example, the first
                // tap on a centre is not in mLoadedNodes, so loadChildren runs and returns true. A
                // later tap finds the node in the set and returns false, so the adapter folds or
                // unfolds it.
                Object content = node.getContent();
                if (content instanceof SubResNode && ((SubResNode) content).isCamera()) {
                    startLive(((SubResNode) content).getBean());
                    return true;
                }
                if (!mLoadedNodes.contains(node)) {
                    loadChildren(node);
                    return true;
                }
                // Loaded already: the adapter opens or closes it.
                return false;
            }

            @Override
            public void onToggle(boolean isExpand, RecyclerView.ViewHolder holder) {

            }
        });
        rvTree.setAdapter(mAdapter);
    }

    @Override
    protected void initListener() {

    }

    @Override
    protected void loadData() {
        // The dialog stays up through both login and the root fetch, and is closed by either
        // loadRootCenters callback or a failed login.
        showProgressDialog("正在登录监控服务器...");
        Logger.i(1, "hik login", mAddress, mPort, mUserName, getIntent().getStringExtra("macAddress"));
        VMSNetSDK.getInstance().login(mAddress, mPort, mUserName, mPassword, new OnVMSNetSDKBusiness() {
            @Override
            public void onSuccess(Object data) {
                // The login result data is not used; success only starts the root fetch.
                loadRootCenters();
            }

            @Override
            public void onFailure() {
                closeProgressDialog();
                toastGo("登录监控服务器失败,请检查地址和账号");
            }
        });
    }

    @Override
    public void handleMessage(Message msg) {

    }

    private void loadRootCenters() {
        VMSNetSDK.getInstance().getRootCtrlCenter(new OnVMSNetSDKBusiness() {
            @Override
            @SuppressWarnings("unchecked")
            public void onSuccess(Object data) {
                closeProgressDialog();
                // The list is cleared first so that a repeated fetch replaces the roots instead of
                // adding duplicates.
                mRoots.clear();
                for (SubResourceNodeBean bean : (List<SubResourceNodeBean>) data) {
                    mRoots.add(new TreeNode<>(new RootCtrlCenterNode(bean)));
                }
                mAdapter.refresh(mRoots);
            }

            @Override
            public void onFailure() {
                closeProgressDialog();
                toastGo("获取监控中心失败");
            }
        });
    }

    /**
     * Fetches the regions and cameras under node and opens it.
     */
    private void loadChildren(final TreeNode node) {
        Object content = node.getContent();
        SubResourceNodeBean parent;
        if (content instanceof RootCtrlCenterNode) {
            // Root nodes keep their bean in center, and every deeper node is a SubResNode. Content
            // of any other type would fail the cast on the next branch.
            parent = ((RootCtrlCenterNode) content).center;
        } else {
            parent = ((SubResNode) content).getBean();
        }
        // Marked before the answer so a second tap does not ask again.
        mLoadedNodes.add(node);
        VMSNetSDK.getInstance().getSubResourceList(parent.getNodeType(), parent.getId(), new OnVMSNetSDKBusiness() {
            @Override
            @SuppressWarnings("unchecked")
            public void onSuccess(Object data) {
                List<SubResourceNodeBean> children = (List<SubResourceNodeBean>) data;
                // An empty answer leaves the node in mLoadedNodes with no children. Later taps
                // then return false and only toggle an empty node, so this message shows once.
                if (children.isEmpty()) {
                    toastGo("该区域下没有监控点");
                    return;
                }
                for (SubResourceNodeBean bean : children) {
                    node.addChild(new TreeNode<>(new SubResNode(bean)));
                }
                // The node is expanded before refresh so that the new children are drawn already
                // open.
                node.expand();
                mAdapter.refresh();
            }

            @Override
            public void onFailure() {
                // Taking the node back out lets the next tap ask for its children again.
                mLoadedNodes.remove(node);
                toastGo("获取监控资源失败");
            }
        });
    }

    /**
     * Stops what the box shows and starts camera at the box's sharpness level.
     */
    private void startLive(SubResourceNodeBean camera) {
        // The old stream is stopped, and any zoom is undone, so the new camera starts with the
        // whole picture.
        mVideoBox.stop();
        if (mVideoBox.isZoomed()) {
            mVideoBox.zoomBack();
        }
        mVideoBox.setLiveCountIndex(LIVE_INDEX);
        // The stream uses the box's own surface and whatever level is stored in its config at this
        // moment.
        mVideoBox.playSync(LIVE_INDEX, camera, mVideoBox.getSurfaceView(), mVideoBox.getVideoConfig().mSdLevel);
    }

    @Override
    public void onSharpnessSelected(int type) {
        DialogFragment fragment = (DialogFragment) getSupportFragmentManager().findFragmentByTag(TAG_SHARPNESS);
        if (fragment != null) {
            // findFragmentByTag returns null when the fragment is already gone, so dismiss is only
            // called when one is found.
            fragment.dismiss();
        }
        // The level is stored before startLive runs, because startLive reads it from the config.
        mVideoBox.UpdateConfig().sdLevel(type);
        mTvSharpness.setText(mVideoBox.getVideoConfig().getSdLevelDesc());
        // Before any camera has played this is null, and then only the label changes.
        SubResourceNodeBean camera = mVideoBox.getCameraNode();
        if (camera != null) {
            startLive(camera);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        mIsPaused = true;
        // Leaving the screen stops the stream; onResume uses mIsPaused to bring it back.
        mVideoBox.stop();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The stream stopped in onPause starts again on return.
        if (mIsPaused) {
            mVideoBox.resumePlay();
        }
        mIsPaused = false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mVideoBox.stop();
        // The stream is stopped before logout, so the session ends only after playback has
        // stopped.
        VMSNetSDK.getInstance().logout();
    }

    /**
     * Pinch zoom goes to the SDK; a double tap returns to the whole picture. A single tap selects
     * the tile.
     */
    private class ZoomCallback implements CustomSurfaceView.OnZoomListener {
        @Override
        public void onZoomChange(CustomRect originRect, CustomRect curRect) {
            // The box's current zoom state goes along with the original and current rectangles for
            // slot LIVE_INDEX.
            VMSNetSDK.getInstance().zoom(LIVE_INDEX, mVideoBox.isZoomed(), originRect, curRect);
        }

        @Override
        public void onClick(CustomSurfaceView customSurfaceView) {
            mVideoBox.setSelected(true);
        }

        @Override
        public void onDoubleClick(CustomSurfaceView customSurfaceView) {
            if (mVideoBox.isZoomed()) {
                mVideoBox.zoomBack();
            }
        }
    }
}
