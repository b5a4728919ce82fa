/*
 * Compares the installed app's version code with a version number read from Firebase Remote
 * Config. When the remote one is higher, it hands an update URL, a required flag and a message to
 * a listener. A caller usually goes through with(context), sets the listener with onUpdateNeeded,
 * then calls check on the builder, which builds the checker and runs it at once. The message comes
 * from one of two config keys, chosen by the app's language resource.
 */
package com.rallalin.ireap.model;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.rallalin.ireap.R;

public class ForceUpdateChecker {

   private static final String TAG = ForceUpdateChecker.class.getSimpleName();

   public static final String KEY_UPDATE_REQUIRED = "force_update_required";
   public static final String KEY_CURRENT_VERSION = "force_update_current_version";
   public static final String KEY_UPDATE_URL = "force_update_store_url";
   public static final String KEY_MESSAGE_EN = "update_msg_en";
   public static final String KEY_MESSAGE_ID = "update_msg_id";

   private final Context context;
   private final OnUpdateNeededListener onUpdateNeededListener;

   public ForceUpdateChecker(Context context, OnUpdateNeededListener onUpdateNeededListener) {
      this.context = context;
      this.onUpdateNeededListener = onUpdateNeededListener;
   }

   /**
    * Returns the versionCode of this app's own package, or 0 if the package lookup fails.
    */
   private int getAppVersionCode(Context context) {
      int version = 0;
      String packageName = context.getPackageName();
      try {
         PackageInfo packageInfo = context.getPackageManager().getPackageInfo(packageName, 0);
         version = packageInfo.versionCode;
      } catch (PackageManager.NameNotFoundException e) {
         Log.e(TAG, String.valueOf(e.getMessage()));
      }
      return version;
   }

   public static Builder with(Context context) {
      return new Builder(context);
   }

   public void check() {
      FirebaseRemoteConfig remoteConfig = FirebaseRemoteConfig.getInstance();
      // Stays 0 when the config string does not parse, which makes the comparison below fail for
      // any installed version code of 0 or higher.
      int latestAppVersionCode = 0;
      try {
         latestAppVersionCode = Integer.parseInt(remoteConfig.getString(KEY_CURRENT_VERSION));
      } catch (Exception ex) {
         Log.e(TAG, String.valueOf(ex.getMessage()));
      }
      int currentAppVersionCode = getAppVersionCode(context);

      String updateUrl = remoteConfig.getString(KEY_UPDATE_URL);
      String messageEn = remoteConfig.getString(KEY_MESSAGE_EN);
      String messageId = remoteConfig.getString(KEY_MESSAGE_ID);

      // The comparison is strict: remote 42 with installed 40 notifies, while installed 42 does
      // not. With no listener, nothing happens.
      if (latestAppVersionCode > currentAppVersionCode && onUpdateNeededListener != null) {
         // A language resource of id selects the update_msg_id text; any other value gets the
         // English one.
         String language = context.getResources().getString(R.string.language);
         if (language.equals("id")) {
            onUpdateNeededListener.onUpdateNeeded(updateUrl, remoteConfig.getBoolean(KEY_UPDATE_REQUIRED), messageId);
         } else {
            onUpdateNeededListener.onUpdateNeeded(updateUrl, remoteConfig.getBoolean(KEY_UPDATE_REQUIRED), messageEn);
         }
      }
   }

   public static class Builder {
      private final Context context;
      private OnUpdateNeededListener onUpdateNeededListener;

      public Builder(Context context) {
         this.context = context;
      }

      public ForceUpdateChecker build() {
         return new ForceUpdateChecker(context, onUpdateNeededListener);
      }

      /**
       * Builds and checks in one step, returning the checker.
       */
      public ForceUpdateChecker check() {
         ForceUpdateChecker forceUpdateChecker = build();
         forceUpdateChecker.check();
         return forceUpdateChecker;
      }

      public Builder onUpdateNeeded(OnUpdateNeededListener onUpdateNeededListener) {
         this.onUpdateNeededListener = onUpdateNeededListener;
         return this;
      }
   }

   public interface OnUpdateNeededListener {
      void onUpdateNeeded(String updateUrl, boolean isUpdateRequired, String message);
   }
}
