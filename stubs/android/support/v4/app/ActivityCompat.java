/*
 * Stand-in for the support library's ActivityCompat (android.support.v4.app).
 * The support library is served only as AARs, which Maven puts on no class path and which come
 * without their R classes, so this small working version takes its place: it holds only the
 * members the app calls, passing to the Activity's own API 23 methods.
 */
package android.support.v4.app;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;

/**
 * Unlike the support library's ActivityCompat, which extends ContextCompat, this class extends
 * nothing, so checkSelfPermission and the other ContextCompat methods cannot be reached through
 * it.
 */
public class ActivityCompat {

    /** Gets the result of requestPermissions below API 23, where no dialog is shown. */
    public interface OnRequestPermissionsResultCallback {
        void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults);
    }

    protected ActivityCompat() {
    }

    public static boolean shouldShowRequestPermissionRationale(Activity activity, String permission) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return activity.shouldShowRequestPermissionRationale(permission);
        }
        return false;
    }

    public static void requestPermissions(final Activity activity, final String[] permissions,
            final int requestCode) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            activity.requestPermissions(permissions, requestCode);
            return;
        }
        // Before API 23 a permission is granted at install time: report what the manifest gave.
        if (activity instanceof OnRequestPermissionsResultCallback) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    int[] results = new int[permissions.length];
                    for (int i = 0; i < permissions.length; i++) {
                        results[i] = activity.checkPermission(permissions[i], Process.myPid(),
                                Process.myUid()) == PackageManager.PERMISSION_GRANTED
                                ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
                    }
                    ((OnRequestPermissionsResultCallback) activity).onRequestPermissionsResult(
                            requestCode, permissions, results);
                }
            });
        }
    }
}
