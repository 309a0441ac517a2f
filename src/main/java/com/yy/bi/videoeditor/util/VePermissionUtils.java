/*
 * Runtime permission requests that need only the application context. A Request checks each
 * permission and reports at once when all are held or when it may only check. Otherwise it stores
 * itself in a static slot and starts PermissionActivity with the missing names. The activity asks
 * the system, then hands the outcome to the stored request, which checks all its permissions again
 * and calls the listener. Only one request waits at a time; a new one replaces the stored one.
 */
package com.yy.bi.videoeditor.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.dralavo.commonutil.system.RuntimeContext;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Runtime permissions without an Activity at hand: permissions already held are reported at once,
 * missing ones are asked for by a transparent {@link PermissionActivity}.
 */
public class VePermissionUtils {

    public interface PermissionListener {
        void onGranted(List<String> granted);

        /** deniedForever: denied with "don't ask again"; denied: every denied permission. */
        void onDenied(List<String> deniedForever, List<String> denied);
    }

    /**
     * The request waiting for PermissionActivity's result: request() sets it, and the activity's
     * result callback takes and clears it.
     */
    private static Request pending;

    /** requestMissing false: only checks, and reports the missing permissions as denied. */
    public static Request permission(boolean requestMissing, String... permissions) {
        return new Request(requestMissing, permissions);
    }

    public static class Request {
        private final boolean requestMissing;
        private final String[] permissions;
        private PermissionListener listener;

        Request(boolean requestMissing, String[] permissions) {
            this.requestMissing = requestMissing;
            this.permissions = permissions;
        }

        public Request callback(PermissionListener listener) {
            this.listener = listener;
            return this;
        }

        public void request() {
            Context context = RuntimeContext.getApplicationContext();
            List<String> missing = new ArrayList<>();
            // Each permission is checked against the app context; asking for CAMERA and
            // RECORD_AUDIO with only CAMERA held leaves missing = [RECORD_AUDIO].
            for (String p : permissions) {
                if (context.checkSelfPermission(p) != PackageManager.PERMISSION_GRANTED) missing.add(p);
            }
            if (missing.isEmpty()) {
                // onGranted receives every requested permission here, since none is missing.
                if (listener != null) listener.onGranted(Arrays.asList(permissions));
            } else if (!requestMissing) {
                // In check-only mode nothing counts as denied forever, and the second list holds
                // just the missing ones.
                if (listener != null) listener.onDenied(new ArrayList<>(), missing);
            } else {
                pending = this;
                // NEW_TASK is required because the start comes from the application context, not
                // from an activity.
                context.startActivity(new Intent(context, PermissionActivity.class)
                        .putExtra("permissions", missing.toArray(new String[0]))
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            }
        }

        /**
         * The asked and results arrays are not read. Every permission of this request is checked
         * again, so ones held beforehand also appear in granted. A denied permission with no
         * rationale to show counts as denied forever.
         */
        void onResult(Activity activity, String[] asked, int[] results) {
            List<String> granted = new ArrayList<>();
            List<String> denied = new ArrayList<>();
            List<String> deniedForever = new ArrayList<>();
            for (String p : permissions) {
                if (activity.checkSelfPermission(p) == PackageManager.PERMISSION_GRANTED) {
                    granted.add(p);
                } else {
                    denied.add(p);
                    if (!activity.shouldShowRequestPermissionRationale(p)) deniedForever.add(p);
                }
            }
            if (listener == null) return;
            // onGranted runs only when nothing is denied; any denial reports the full denied list
            // instead.
            if (denied.isEmpty()) listener.onGranted(granted);
            else listener.onDenied(deniedForever, denied);
        }
    }

    /** Asks for the permissions it is started with, reports to the pending request, closes. */
    public static class PermissionActivity extends Activity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            String[] permissions = getIntent().getStringArrayExtra("permissions");
            // Permissions are asked only on first creation; a recreated instance, or one started
            // without names, just closes.
            if (savedInstanceState == null && permissions != null) {
                requestPermissions(permissions, 1);
            } else {
                finish();
            }
        }

        @Override
        public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
            // The slot is cleared before the callback, so a listener that starts a new request
            // keeps its own pending entry.
            Request request = pending;
            pending = null;
            finish();
            if (request != null) request.onResult(this, permissions, grantResults);
        }
    }
}
