/*
 * Base for the app's screens. onCreate runs the subclass's setContentView hook and then configures
 * the action bar, and onPostCreate reports the bar colours once. onStart schedules a delayed call
 * to onDelayedAdLoad on the main thread, and onStop cancels it. Up navigation goes through one
 * shared ParentNavigator, which reads the subclass's list of screen names and the manifest's
 * parentActivityName to find the screen to return to. Subclasses supply the content, the toolbar
 * and parent switches, and the analytics strings through the abstract methods.
 */
package com.pelvitix.mclan.elyna.app;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import java.util.ArrayList;
import java.util.List;

/**
 * The base of the app's screens: content view hook, action bar title and Up, bar colours from the
 * theme, and the delayed ad load.
 */
public abstract class AndromoActivity extends FragmentActivity {

    /** How long after start the ad area is filled. */
    private static final long AD_LOAD_DELAY_MILLIS = 1000L;

    /**
     * Holds no state, so one instance serves every screen.
     */
    private static final ParentNavigator navigator = new ParentNavigator();

    /**
     * Posts to the main looper, so the delayed ad load always runs on the UI thread.
     */
    private final Handler shellHandler = new Handler(Looper.getMainLooper());
    private final Runnable delayedAdLoader = new Runnable() {
        @Override
        public void run() {
            onDelayedAdLoad();
        }
    };
    /**
     * Set on the first onPostCreate so the colour report, and any status bar change, happen once
     * per activity instance.
     */
    private boolean swatchReported;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before the subclass's content hook, and is given the application context, not the
        // activity.
        NetworkUtils.init(getApplicationContext());
        setContentView();
        setUpActionBar();
    }

    /**
     * Sets the screen's layout (the subclass calls setContentView with its layout).
     */
    protected abstract void setContentView();

    private void setUpActionBar() {
        ActionBar actionBar = getActionBar();
        // A theme without a window action bar gives null, and then nothing is configured.
        if (actionBar == null) {
            return;
        }
        if (!isToolbarEnabled()) {
            actionBar.hide();
            return;
        }
        actionBar.setDisplayShowTitleEnabled(true);
        // Up is shown and enabled only when the subclass reports a reachable parent, which is the
        // same check onOptionsItemSelected makes before navigating.
        boolean up = isParentReachable();
        actionBar.setDisplayHomeAsUpEnabled(up);
        actionBar.setHomeButtonEnabled(up);
    }

    /**
     * Sets the title shown in the action bar.
     */
    protected void setToolbarTitle(int resId) {
        setTitle(resId);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (!swatchReported) {
            swatchReported = true;
            reportToolbarSwatch();
        }
    }

    /**
     * Tells the subclass the bar's colours: the theme's colorPrimary as the light colour (-1 when
     * the theme has none) and -1 as the dark one, which leaves the subclass to take its control
     * colour from the toolbar theme.
     */
    private void reportToolbarSwatch() {
        // -1 is the value used when the attribute is missing. An opaque white colour is also -1 as
        // an int, so it reads as no colour as well.
        int lightColor = ThemeUtils.getColor(this, R.attr.colorPrimary, -1);
        int darkColor = -1;
        if (getHandleCustomWindowColor() && lightColor != -1 && getWindow() != null) {
            float[] hsv = new float[3];
            Color.colorToHSV(lightColor, hsv);
            // Darkens the bar colour for the status bar by scaling its HSV value to 80%: a value
            // of 0.5 becomes 0.4, while hue, saturation and alpha are kept.
            hsv[2] *= 0.8f;
            getWindow().setStatusBarColor(Color.HSVToColor(Color.alpha(lightColor), hsv));
        }
        onToolbarSwatchReady(lightColor, darkColor);
    }

    /**
     * Called once the bar's colours are known; -1 means no colour.
     */
    protected void onToolbarSwatchReady(int lightColor, int darkColor) {
    }

    /**
     * True when the base colours the status bar after the bar colour.
     */
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Removing first keeps at most one pending load per activity, however often onStart runs.
        shellHandler.removeCallbacks(delayedAdLoader);
        shellHandler.postDelayed(delayedAdLoader, AD_LOAD_DELAY_MILLIS);
    }

    @Override
    protected void onStop() {
        // Cancels a load still pending, so onDelayedAdLoad never runs for a stopped screen. A
        // screen stopped within the delay gets its load only after it starts again.
        shellHandler.removeCallbacks(delayedAdLoader);
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // A second removal, so no callback referring to this activity stays queued once it is
        // destroyed.
        shellHandler.removeCallbacks(delayedAdLoader);
        super.onDestroy();
    }

    /**
     * Called a moment after the screen starts, to fill the ad area.
     */
    public void onDelayedAdLoad() {
    }

    /**
     * Finishes the options menu. The shell adds no items of its own; the flag is the caller's and
     * changes nothing here.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addShellItems) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the home (Up) item is handled, and only when Up was enabled; every other item goes
        // to the framework.
        if (item != null && item.getItemId() == android.R.id.home && isParentReachable()) {
            String parent = navigator.findParentClassName(this);
            if (parent != null) {
                Intent intent = new Intent();
                intent.setClassName(this, parent);
                // CLEAR_TOP with SINGLE_TOP returns to an existing parent instance in the task and
                // drops the screens above it, instead of stacking a new copy.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
            }
            // Runs even when no parent is found, so Up then just closes this screen.
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean isDetailActivity();

    /**
     * The screens (names of activity_000_classes) among which this screen's parent is found.
     */
    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();

    /**
     * Finds a screen's parent among the screens of activity_000_classes: the manifest's
     * parentActivityName when set, else the first listed screen (the home screen) for every other
     * listed screen. A screen whose parent is itself, or an app of one screen, has no Up.
     */
    public static class ParentNavigator {

        public ParentNavigator() {
        }

        /**
         * True when another screen of activity_000_classes is the activity's parent. Both themes
         * ("material" and others) navigate alike.
         */
        public boolean isReachable(Activity activity, String theme) {
            return findParentClassName(activity) != null;
        }

        /**
         * The full class name of the activity's parent screen, or null.
         */
        String findParentClassName(Activity activity) {
            if (activity == null) {
                return null;
            }
            String[] names;
            try {
                // An AndromoActivity supplies its own list; any other activity falls back to the
                // whole activity_000_classes array.
                names = activity instanceof AndromoActivity
                        ? ((AndromoActivity) activity).getParentClassNamesArray()
                        : activity.getResources().getStringArray(R.array.activity_000_classes);
            } catch (Resources.NotFoundException e) {
                return null;
            }
            // With fewer than two names there is no other screen to go up to.
            if (names == null || names.length < 2) {
                return null;
            }
            List<String> classNames = new ArrayList<>();
            for (String name : names) {
                if (name != null && name.length() > 0) {
                    // Names become full class names by the same rule as ActivityNames, so they
                    // compare with getClass().getName() and with the manifest's
                    // parentActivityName.
                    classNames.add(ActivityNames.toClassName(activity, name));
                }
            }
            String self = activity.getClass().getName();
            String declared = null;
            try {
                ActivityInfo info = activity.getPackageManager().getActivityInfo(activity.getComponentName(), 0);
                declared = info.parentActivityName;
            } catch (PackageManager.NameNotFoundException | RuntimeException e) {
                // A failed lookup counts as no declared parent, which falls through to the
                // home-screen rule.
                declared = null;
            }
            if (declared != null && declared.length() > 0) {
                // A declared parent counts only when it is one of the listed screens and not this
                // screen. Otherwise there is no Up at all, even when a home screen exists.
                return classNames.contains(declared) && !declared.equals(self) ? declared : null;
            }
            // Example with names [Home, A, B]: from B the index is 2 and the parent is Home. From
            // Home the index is 0 and the result is null. A screen that isn't listed gets -1 and
            // null.
            int index = classNames.indexOf(self);
            if (index > 0 && !classNames.get(0).equals(self)) {
                return classNames.get(0);
            }
            return null;
        }
    }
}
