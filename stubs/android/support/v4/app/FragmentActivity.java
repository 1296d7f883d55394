/*
 * Stand-in for the support library's FragmentActivity (android.support.v4.app).
 * The support library is served only as AARs, which Maven puts on no class path and which come
 * without their R classes, so this small working version takes its place. The app uses it only
 * for the custom non-configuration instance: onRetainCustomNonConfigurationInstance gives the
 * object kept across a configuration change.
 */
package android.support.v4.app;

import android.app.Activity;

public class FragmentActivity extends Activity {

    /**
     * Not final here, unlike the support library's method, which is final and also keeps fragment
     * state.
     */
    @Override
    @SuppressWarnings("deprecation")
    public Object onRetainNonConfigurationInstance() {
        return onRetainCustomNonConfigurationInstance();
    }

    /** Override to keep an object across a configuration change; null keeps nothing. */
    public Object onRetainCustomNonConfigurationInstance() {
        return null;
    }
}
