// Stand-in for the grant library's PermissionsManager: asks for the manifest's permissions at run time.
package com.anthonycr.grant;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Requests the permissions the app's manifest asks for that are not granted yet. The activity
 * forwards its onRequestPermissionsResult to notifyPermissionsChange, which answers each waiting
 * action: onDenied(permission) on the first denial, onGranted once all its permissions are granted.
 */
public class PermissionsManager {
    private static final int REQUEST_CODE = 1;
    private static PermissionsManager sInstance;

    private final List<Pending> mPending = new ArrayList<>();

    private static class Pending {
        final PermissionsResultAction action;
        final Set<String> waiting;

        Pending(PermissionsResultAction action, Set<String> waiting) {
            this.action = action;
            this.waiting = waiting;
        }
    }

    public static synchronized PermissionsManager getInstance() {
        if (sInstance == null) {
            sInstance = new PermissionsManager();
        }
        return sInstance;
    }

    public void requestAllManifestPermissionsIfNecessary(Activity activity, PermissionsResultAction action) {
        String[] requested;
        try {
            PackageInfo info = activity.getPackageManager().getPackageInfo(activity.getPackageName(),
                    PackageManager.GET_PERMISSIONS);
            requested = info.requestedPermissions;
        } catch (PackageManager.NameNotFoundException e) {
            requested = null;
        }
        Set<String> missing = new HashSet<>();
        if (requested != null) {
            for (String permission : requested) {
                if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                    missing.add(permission);
                }
            }
        }
        if (missing.isEmpty()) {
            action.onGranted();
            return;
        }
        synchronized (this) {
            mPending.add(new Pending(action, missing));
        }
        ActivityCompat.requestPermissions(activity, missing.toArray(new String[0]), REQUEST_CODE);
    }

    public void notifyPermissionsChange(String[] permissions, int[] results) {
        List<Runnable> answers = new ArrayList<>();
        synchronized (this) {
            Iterator<Pending> it = mPending.iterator();
            while (it.hasNext()) {
                final Pending pending = it.next();
                // This loop takes its bound from permissions alone, so a results array shorter
                // than permissions throws here. The grant library stops at the shorter of the two
                // arrays.
                for (int i = 0; i < permissions.length; i++) {
                    if (!pending.waiting.contains(permissions[i])) {
                        continue;
                    }
                    if (results[i] != PackageManager.PERMISSION_GRANTED) {
                        final String denied = permissions[i];
                        answers.add(new Runnable() {
                            @Override
                            public void run() {
                                pending.action.onDenied(denied);
                            }
                        });
                        it.remove();
                        break;
                    }
                    pending.waiting.remove(permissions[i]);
                    if (pending.waiting.isEmpty()) {
                        answers.add(new Runnable() {
                            @Override
                            public void run() {
                                pending.action.onGranted();
                            }
                        });
                        it.remove();
                        break;
                    }
                }
            }
        }
        // This stub runs onGranted and onDenied directly on the calling thread, before
        // notifyPermissionsChange returns. The grant library's actions post these answers to the
        // main looper instead.
        for (Runnable answer : answers) {
            answer.run();
        }
    }
}
