/*
 * Runs an in-process Android host for Robolectric tests. The constructor starts the stub server,
 * routes AsyncTasks into a paused executor and registers binders for three bind intents. launch
 * and run both end in settle. settle repeatedly delivers started-service intents to a single
 * lazily created ServiceController per class, runs queued tasks, and idles the worker loopers and
 * then the main looper, until a round does no work. Services must be obtained through service(),
 * so that binding, starting and tests all reach the same instance.
 */
package com.pelvitix.mclan.elyna.app;

import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;

import com.pelvitix.mclan.elyna.app.server.StubServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Does the part of the Android host that Robolectric leaves out: it creates each service that the
 * app starts or binds (one instance per class, as Android does), hands the started intents to it,
 * registers the binders for bindService, runs AsyncTasks and the loopers, and starts the stub server.
 */
final class AppHost {
    static final int SERVER_PORT = 8765;

    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Keyed by class name; a controller is added only by service(), which calls create() once per
     * class.
     */
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    /**
     * Tasks wait in this queue until settle calls runAll, so AsyncTask work runs only inside
     * settle and in a known order.
     */
    private final PausedExecutorService tasks = new PausedExecutorService();
    /**
     * Intents whose started-service record comes only from a bindService; deliver drops a started
     * intent that matches one of them.
     */
    private final List<Intent> bindIntents = new ArrayList<>();
    /**
     * Identity-based, so the same Intent object is started only once, while equal but distinct
     * intents are each delivered.
     */
    private final Set<Intent> delivered = Collections.newSetFromMap(new IdentityHashMap<>());
    /**
     * Pre-incremented on each delivery, so the first onStartCommand receives id 1.
     */
    private int startId;

    AppHost() {
        StubServer.start(SERVER_PORT);
        // Installed before any activity exists, so every AsyncTask the app executes lands in
        // tasks.
        ShadowPausedAsyncTask.overrideExecutor(tasks);
        // The shadow stands in for the device's decoder: every source plays for 3 s after 100 ms.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 100));
        // The intents the screen binds with: the player's START and PLAY, the cache's plain one.
        bindable(new Intent("com.pelvitix.mclan.elyna.app.audio.action.START", null, app, AudioService.class));
        bindable(new Intent("com.pelvitix.mclan.elyna.app.audio.action.PLAY", null, app, AudioService.class));
        bindable(new Intent(app, AudioCacheService.class));
    }

    /** Starts the app as the launcher does: the manifest's MAIN/LAUNCHER intent. */
    ActivityController<Audio494375> launch(Intent extras) {
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        if (extras != null) {
            intent.putExtras(extras);
        }
        // setup() drives the activity through create, start and resume; the following settle
        // completes the services and tasks that launch triggered before the controller is
        // returned.
        ActivityController<Audio494375> controller = Robolectric.buildActivity(Audio494375.class, intent)
                .setup();
        settle();
        return controller;
    }

    @SuppressWarnings("unchecked")
    <S extends Service> S service(Class<S> type) {
        ServiceController<? extends Service> controller = services.get(type.getName());
        if (controller == null) {
            // Only create() is run here; onStartCommand happens later, in deliver, for each
            // intent.
            controller = Robolectric.buildService(type).create();
            services.put(type.getName(), controller);
        }
        return (S) controller.get();
    }

    @SuppressWarnings("unchecked")
    private void bindable(Intent intent) {
        ComponentName name = intent.getComponent();
        try {
            // onBind runs once with this intent, and Robolectric returns the same binder to every
            // later bindService that matches it.
            IBinder binder = service((Class<? extends Service>) Class.forName(name.getClassName())).onBind(intent);
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, name, binder);
            // PLAY is bindable but stays out of bindIntents, so a started PLAY intent still
            // reaches onStartCommand.
            if (!"com.pelvitix.mclan.elyna.app.audio.action.PLAY".equals(intent.getAction())) {
                bindIntents.add(intent);
            }
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    @SuppressWarnings("unchecked")
    private void deliver(Intent intent) {
        // Robolectric records a bindService as a started service too: Android starts none for it.
        for (Intent bind : bindIntents) {
            // filterEquals compares action, data, type, component and categories but not extras,
            // so a start that differs from a bind intent only in extras is still dropped.
            if (bind.filterEquals(intent)) {
                return;
            }
        }
        if (!delivered.add(intent)) {
            return;
        }
        try {
            Class<? extends Service> type = (Class<? extends Service>) Class.forName(
                    intent.getComponent().getClassName());
            service(type);
            // Starts through the controller of the single instance with flags 0 and the next start
            // id.
            services.get(type.getName()).withIntent(intent).startCommand(0, ++startId);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Delivers started intents, runs tasks and loopers until nothing is left to do now. */
    void settle() {
        // The 500-round cap stops a component that keeps posting work from looping forever; when
        // the cap is reached, settle returns without an error.
        for (int round = 0; round < 500; round++) {
            boolean busy = false;
            Intent intent;
            while ((intent = shadowOf(app).getNextStartedService()) != null) {
                deliver(intent);
                busy = true;
            }
            // runAll reports how many tasks ran. Tasks can post to loopers or queue further tasks,
            // which the next round picks up.
            if (tasks.runAll() > 0) {
                busy = true;
            }
            // A worker may be inside a task while its queue looks idle: idle waits for it.
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                // The main looper is excluded here and idled afterwards, so results that workers
                // post to it run in the same round.
                if (looper != Looper.getMainLooper() && looper.getThread().isAlive()) {
                    shadowOf(looper).idle();
                }
            }
            ShadowLooper main = shadowOf(Looper.getMainLooper());
            if (!main.isIdle()) {
                main.idle();
                busy = true;
            }
            // A round that did any work always leads to another one; settle returns only after a
            // quiet round with no pending started service or queued task.
            if (!busy && shadowOf(app).peekNextStartedService() == null && !tasks.hasQueuedTasks()) {
                return;
            }
        }
    }

    /** Lets the given time pass on the main looper, settling after each step. */
    void run(long millis) {
        settle();
        // The time advances in 100 ms steps with a settle after each, so a length that is not a
        // multiple of 100 is rounded up: run(250) advances 300 ms.
        for (long passed = 0; passed < millis; passed += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            settle();
        }
    }

    /**
     * Robolectric's ShadowActivity keeps managed dialogs in a map of its own: showDialog prepares a
     * dialog only when it creates it, removeDialog leaves it on screen, and nothing is saved for a
     * recreate. This shadow (robolectric.properties) gives those calls back to Android's own code.
     */
    @Implements(Activity.class)
    public static class ManagedDialogs extends ShadowActivity {
        /**
         * The activity that this shadow is attached to, which the reflector calls are made on.
         */
        @RealObject private Activity activity;

        @Implementation
        @Override
        protected boolean showDialog(int id, Bundle args) {
            // The reflector proxy reaches Activity's real method, bypassing this shadow, so
            // Android's managed-dialog code prepares, tracks and saves the dialog.
            return reflector(DialogCalls.class, activity).showDialog(id, args);
        }

        @Implementation
        @Override
        protected void dismissDialog(int id) {
            reflector(DialogCalls.class, activity).dismissDialog(id);
        }

        @Implementation
        @Override
        protected void removeDialog(int id) {
            reflector(DialogCalls.class, activity).removeDialog(id);
        }
    }

    @ForType(Activity.class)
    interface DialogCalls {
        @Direct
        boolean showDialog(int id, Bundle args);

        @Direct
        void dismissDialog(int id);

        @Direct
        void removeDialog(int id);
    }
}
