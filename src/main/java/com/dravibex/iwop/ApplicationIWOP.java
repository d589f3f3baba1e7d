/*
 * Sets up the process-wide application object: onCreate stores the instance in a static field and
 * then starts the app's singletons and third-party SDKs one after another. Other code reaches the
 * context and this object through the static getters, so those getters only work once onCreate has
 * run. The instance also keeps the offline flag, registers the network receiver at most once, and
 * passes push-service calls to a handler created at startup.
 */
package com.dravibex.iwop;

import android.content.Context;

import cn.jiguang.analytics.android.api.JAnalyticsInterface;

import com.bilibili.boxing.BoxingCrop;
import com.bilibili.boxing.BoxingMediaLoader;
import com.bilibili.boxing.loader.IBoxingMediaLoader;
import com.generallibrary.base.ApplicationBase;
import com.generallibrary.base.DifDefine;
import com.generallibrary.utils.Logger;
import com.hik.mcrsdk.MCRSDK;
import com.hik.mcrsdk.rtsp.RtspClient;
import com.hik.mcrsdk.talk.TalkClientSDK;
import com.hikvision.sdk.VMSNetSDK;
import com.dravibex.iwop.general.AppSettingManager;
import com.dravibex.iwop.handler.MobInitHandler;
import com.dravibex.iwop.handler.UmengPushHandler;
import com.dravibex.iwop.image_selector.impl.BoxingGlideLoader;
import com.dravibex.iwop.image_selector.impl.BoxingUcrop;
import com.dravibex.iwop.models.UrlBean;
import com.dravibex.iwop.net.HttpHandler;
import com.dravibex.iwop.net.NetworkReceiver;
import com.dravibex.iwop.utils.SharedPreferencesUtils;
import com.tencent.smtt.sdk.QbSdk;
import com.umeng.message.IUmengRegisterCallback;
import com.uuzuche.lib_zxing.activity.ZXingLibrary;

import java.util.HashMap;

public class ApplicationIWOP extends ApplicationBase {
   /**
    * Null until onCreate assigns it, so calling getContext or getInstance any earlier returns null
    * or throws a NullPointerException.
    */
   public static ApplicationIWOP mInstance;
   private UmengPushHandler mUmengPushHandler;
   /**
    * Set only after the receiver is registered, so later calls to registerNetWorkReceiver do
    * nothing and onTerminate unregisters only what was registered.
    */
   private boolean mIsRegisted;

   /**
    * Set to true in onCreate and changed only through setIsOffLine.
    */
   private boolean mIsOffLine;

   public static Context getContext() {
      return mInstance.getApplicationContext();
   }

   public static ApplicationIWOP getInstance() {
      return mInstance;
   }

   @Override public void onCreate() {
      super.onCreate();

      Logger.line("程序启动", "0000");

      mIsOffLine = true;

      // Must come before SharedPreferencesUtils.init(getContext()), because getContext
      // dereferences mInstance.
      mInstance = this;
      setLibDebug(BuildConfig.IS_DEBUG);
      SharedPreferencesUtils.init(getContext());
      HttpHandler.initInstance(this);
      ZXingLibrary.initDisplayOpinion(this);
      // The push handler is created here, so registerPushService and updateTenantTag throw a
      // NullPointerException if called before onCreate.
      mUmengPushHandler = new UmengPushHandler(this);

      JAnalyticsInterface.init(getApplicationContext());
      JAnalyticsInterface.setDebugMode(BuildConfig.IS_DEBUG);
      JAnalyticsInterface.initCrashHandler(getApplicationContext());

      initX5WebView();

      initBoxing();
      MobInitHandler.initMob(this);
      MobInitHandler.initPlatforms(this);

      MCRSDK.init();
      RtspClient.initLib();
      MCRSDK.setPrint(1,null);
      TalkClientSDK.initLib();

      VMSNetSDK.init(this);
   }

   /**
    * Calling this more than once is harmless; it relies on mInstance, which is this object once
    * onCreate has run.
    */
   public void registerNetWorkReceiver() {
      if (mIsRegisted) {
         return;
      }
      NetworkReceiver.registerReceiver(mInstance);
      mIsRegisted = true;
   }

   @Override public void onTerminate() {
      super.onTerminate();
      // Android throws if the receiver was never registered.
      if (mIsRegisted) {
         NetworkReceiver.unregisterReceiver(this);
      }
   }

   public void setLibDebug(boolean isDebug) {
      // Writes a static flag in the general library, so the setting applies to the whole process.
      DifDefine.mIsDebug = isDebug;
   }

   public void updateUrls() {
      AppSettingManager.getInstance().updateUrls();
   }

   public UrlBean getUrlBean() {
      return AppSettingManager.getInstance().getUrlInfo();
   }

   /**
    * The speedy-classloader setting is passed to QbSdk before initX5Environment. The callback only
    * logs whether the X5 core was used, and onCoreInitFinished is left empty.
    */
   private void initX5WebView(){
      HashMap<String, Object> map = new HashMap<>();
      map.put("use_speedy_classloader", true);
      QbSdk.initTbsSettings(map);
      QbSdk.PreInitCallback cb = new QbSdk.PreInitCallback() {
         @Override
         public void onCoreInitFinished() {

         }

         @Override
         public void onViewInitFinished(boolean isX5Core) {
            Logger.i(1, "x5: onViewInitFinished is " + isX5Core);
         }
      };
      QbSdk.initX5Environment(getApplicationContext(),cb);
   }

   private void initBoxing() {
      // Installs the Glide-based media loader and the uCrop-based cropper into the global Boxing
      // singletons.
      final IBoxingMediaLoader loader = new BoxingGlideLoader();
      BoxingMediaLoader.getInstance().init(loader);
      BoxingCrop.getInstance().init(new BoxingUcrop());
   }

   public void setIsOffLine(boolean isOffLine) {
      mIsOffLine = isOffLine;
   }

   public boolean isOffLine() {
      return mIsOffLine;
   }

   public void registerPushService(IUmengRegisterCallback callback) {
      mUmengPushHandler.registerPushService(callback);
   }

   public void updateTenantTag(String[] tag) {
      mUmengPushHandler.updateTenantTags(tag);
   }
}
