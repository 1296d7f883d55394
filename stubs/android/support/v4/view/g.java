/*
 * Stand-in for the support library's menu item helper, under the shortened name the app calls
 * (android.support.v4.view.g). The support library is served only as AARs, which Maven puts on
 * no class path and which come without their R classes, and no release holds this name, so this
 * small working version takes its place: b(item) shows a progress spinner in place of the menu
 * item (the refresh item while a list loads), a(item) gives the item back its icon or title.
 */
package android.support.v4.view;

import android.content.Context;
import android.view.MenuItem;
import android.widget.ProgressBar;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public final class g {

    private g() {
    }

    /** Shows an indeterminate progress spinner as the item's action view. */
    public static MenuItem b(MenuItem item) {
        if (item == null || item.getActionView() instanceof ProgressBar) {
            return item;
        }
        Context context = contextOf(item);
        if (context != null) {
            ProgressBar progress = new ProgressBar(context);
            progress.setIndeterminate(true);
            item.setActionView(progress);
        }
        return item;
    }

    /** Ends the progress: the item shows its icon or title again. */
    public static MenuItem a(MenuItem item) {
        if (item != null) {
            item.setActionView(null);
        }
        return item;
    }

    /**
     * A MenuItem offers no context: take the one of the menu that holds it, else the
     * application's.
     */
    private static Context contextOf(MenuItem item) {
        try {
            Field menuField = item.getClass().getDeclaredField("mMenu");
            menuField.setAccessible(true);
            Object menu = menuField.get(item);
            if (menu != null) {
                Method getContext = menu.getClass().getMethod("getContext");
                Object context = getContext.invoke(menu);
                if (context instanceof Context) {
                    return (Context) context;
                }
            }
        } catch (ReflectiveOperationException | RuntimeException e) {
            // fall through to the application
        }
        try {
            Object app = Class.forName("android.app.ActivityThread")
                    .getMethod("currentApplication").invoke(null);
            if (app instanceof Context) {
                return (Context) app;
            }
        } catch (ReflectiveOperationException | RuntimeException e) {
            // no context: the item stays as it is
        }
        return null;
    }
}
