/*
 * Stand-in for the support library's LocalBroadcastManager (android.support.v4.content).
 * The support library is served only as AARs, which Maven puts on no class path and which come
 * without their R classes, so this small working version takes its place: it holds only the
 * members the app calls.
 *
 * Broadcasts stay inside the process. sendBroadcast matches the intent against every registered
 * filter (IntentFilter.match) and delivers to the matching receivers on the main looper, through
 * a Handler, after the call returns. A receiver unregistered before delivery is skipped.
 */
package android.support.v4.content;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public final class LocalBroadcastManager {

    private static final Object LOCK = new Object();
    private static LocalBroadcastManager instance;

    private final Context appContext;
    private final Handler handler;
    private final List<Registration> registrations = new ArrayList<>();

    private static final class Registration {
        final BroadcastReceiver receiver;
        final IntentFilter filter;
        volatile boolean removed;

        Registration(BroadcastReceiver receiver, IntentFilter filter) {
            this.receiver = receiver;
            this.filter = filter;
        }
    }

    public static LocalBroadcastManager getInstance(Context context) {
        synchronized (LOCK) {
            Context app = context.getApplicationContext();
            if (app == null) {
                app = context;
            }
            // A new application (for example a new test) gets a new manager.
            if (instance == null || instance.appContext != app) {
                // The support library creates its single instance once and keeps it for any later
                // context; here a new instance replaces it whenever the application context
                // differs.
                instance = new LocalBroadcastManager(app);
            }
            return instance;
        }
    }

    private LocalBroadcastManager(Context context) {
        appContext = context;
        handler = new Handler(Looper.getMainLooper());
    }

    public void registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        if (receiver == null || filter == null) {
            return;
        }
        synchronized (registrations) {
            registrations.add(new Registration(receiver, filter));
        }
    }

    public void unregisterReceiver(BroadcastReceiver receiver) {
        synchronized (registrations) {
            for (int i = registrations.size() - 1; i >= 0; i--) {
                Registration registration = registrations.get(i);
                if (registration.receiver == receiver) {
                    registration.removed = true;
                    registrations.remove(i);
                }
            }
        }
    }

    /**
     * Returns true when at least one receiver matched; delivery follows on the main looper.
     */
    public boolean sendBroadcast(Intent intent) {
        if (intent == null) {
            return false;
        }
        final List<Registration> targets = new ArrayList<>();
        String type = intent.resolveTypeIfNeeded(appContext.getContentResolver());
        synchronized (registrations) {
            for (Registration registration : registrations) {
                int match = registration.filter.match(intent.getAction(), type, intent.getScheme(),
                        intent.getData(), intent.getCategories(), "LocalBroadcastManager");
                if (match >= 0) {
                    targets.add(registration);
                }
            }
        }
        if (targets.isEmpty()) {
            return false;
        }
        // The support library hands receivers the sent Intent object itself; this class delivers a
        // copy, so changes made to the intent after sending do not reach them.
        final Intent delivered = new Intent(intent);
        handler.post(new Runnable() {
            @Override
            public void run() {
                for (Registration registration : targets) {
                    if (!registration.removed) {
                        registration.receiver.onReceive(appContext, delivered);
                    }
                }
            }
        });
        return true;
    }
}
