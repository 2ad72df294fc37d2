/*
 * Test harness used by every test and by the start. The constructor resets state shared across the
 * process and creates the two bound services. launch and run then loop, delivering started intents
 * and draining loopers until nothing is left, and stop followed by a new service call stands in
 * for a process restart. Services live in one map keyed by class, so each class has at most one
 * instance until it is stopped.
 */
package com.Brinerix.Sounds.Notification.Effects.Music.Ringtones;

import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.shadowMainLooper;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Does the host's part that Robolectric leaves out, for the tests and the start: runs the services
 * that the app starts (IntentServices through their intent handling), binds the services that the
 * app binds with their own binders, runs AsyncTasks on one background thread, idles the main
 * looper, gives MediaPlayer media info for every data source and has external storage mounted. It does none of the app's work.
 */
public final class Host {
    /** The length MediaPlayer reports for every data source. */
    public static final int MEDIA_DURATION = 3000;
    /**
     * Bind actions for the two services the app binds; service registers each one's binder for an
     * intent with this action and class.
     */
    private static final String AUDIO_BIND = "com.Brinerix.Sounds.Notification.Effects.Music.Ringtones.audio.action.START";
    private static final String CACHE_BIND = "com.Brinerix.Sounds.Notification.Effects.Music.Ringtones.AudioCache.action.START";

    public final Application app = RuntimeEnvironment.getApplication();
    /**
     * One live instance per service class; stop removes it so the next service call builds a fresh
     * one.
     */
    private final Map<Class<?>, Service> services = new HashMap<>();
    private final Map<Class<?>, String> bindActions = new HashMap<>();
    private final ExecutorService background = Executors.newSingleThreadExecutor();
    /**
     * Incremented on each delivery so every onStartCommand gets a distinct start id, as the system
     * would give.
     */
    private int startId;

    public Host() {
        // A new process: the support library's broadcast manager is a static singleton that
        // would otherwise still reach the services and screens of an earlier test.
        try {
            Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
            instance.setAccessible(true);
            // With the static instance nulled, the next getInstance builds a new manager that has
            // no receivers.
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Every source reports MEDIA_DURATION and a preparation delay of 0, so prepare completes
        // without waiting.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(MEDIA_DURATION, 0));
        // AsyncTasks go to the single background thread, which settle drains.
        ShadowPausedAsyncTask.overrideExecutor(background);
        bindActions.put(AudioService.class, AUDIO_BIND);
        bindActions.put(AudioCacheService.class, CACHE_BIND);
        // The bound services exist from the start, so the screen's first bind finds a binder.
        for (Class<?> cls : bindActions.keySet()) {
            service(cls);
        }
    }

    /** Launches the screen, lets the services run and returns it shown. */
    public <T extends Activity> ActivityController<T> launch(Class<T> activityClass) {
        ActivityController<T> controller = Robolectric.buildActivity(activityClass).setup();
        run();
        return controller;
    }

    /** The running instance of a service, created (and made bindable) on first use. */
    @SuppressWarnings("unchecked")
    public <T> T service(Class<T> cls) {
        Service service = services.get(cls);
        if (service == null) {
            // Created but not started; intents reach it only through deliver.
            service = (Service) Robolectric.buildService((Class<? extends Service>) cls).create().get();
            services.put(cls, service);
            String action = bindActions.get(cls);
            if (action != null) {
                Intent intent = new Intent(action, null, app, cls);
                // The binder comes from the service's own onBind, so the screen talks to this real
                // instance.
                shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, cls), service.onBind(intent));
            }
        }
        return (T) service;
    }

    /** Destroys a running service, as the system does when it is stopped or killed. */
    public void stop(Class<?> cls) {
        Service service = services.remove(cls);
        if (service != null) {
            // Only onDestroy runs here; the binder registered for the bind is not removed.
            service.onDestroy();
        }
    }

    /** Hands every started service its intents and runs what they post, until all is quiet. */
    public void run() {
        // Each round settles, then delivers one started intent and waits for it; 200 rounds put a
        // limit on chains where services keep starting one another.
        for (int round = 0; round < 200; round++) {
            settle();
            Intent next = shadowOf(app).getNextStartedService();
            if (next == null) {
                return;
            }
            deliver(next, true);
        }
        throw new IllegalStateException("services keep starting each other");
    }

    /** Gives one intent to its service; with wait false an IntentService handles it in the background. */
    public void deliver(Intent intent, boolean wait) {
        try {
            Class<?> cls = Class.forName(intent.getComponent().getClassName());
            Service service = (Service) service(cls);
            // Flags of 0 mark the intent as a first start, not a redelivery or a retry.
            service.onStartCommand(intent, 0, ++startId);
            if (wait) {
                finish(cls);
            }
        } catch (ClassNotFoundException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /** Waits until an IntentService has handled all its intents; a service that stopped itself ends. */
    public void finish(Class<?> cls) {
        Service service = services.get(cls);
        if (service instanceof IntentService) {
            try {
                // IntentService keeps its looper private, so reflection reaches it; idling it
                // returns once every queued intent has been handled.
                Field field = IntentService.class.getDeclaredField("mServiceLooper");
                field.setAccessible(true);
                shadowOf((Looper) field.get(service)).idle();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
        // Bound services stay alive because the app holds them; any other service that called
        // stopSelf is destroyed, as the system would do.
        if (service != null && !bindActions.containsKey(cls) && shadowOf(service).isStoppedBySelf()) {
            stop(cls);
        }
        settle();
    }

    /** Runs the background tasks and what is due on the main looper. */
    public void settle() {
        for (int i = 0; i < 10; i++) {
            shadowMainLooper().idle();
            try {
                // An empty task on the single-thread executor finishes only after every task
                // submitted before it, so get waits out the whole queue.
                background.submit(() -> { }).get();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
            // Background tasks may post results back to the main looper, so the loop repeats, at
            // most ten times, until that looper is idle.
            if (shadowMainLooper().isIdle()) {
                return;
            }
        }
    }
}
