/*
 * Lets services run under Robolectric, which does not run them by itself. The constructor
 * registers one binder per service for each listed action, so bindService calls resolve to real
 * instances. launch sets up an activity and then calls pump, which repeatedly idles the main
 * looper and feeds each started intent to run. run and service share one controller map, so every
 * start and bind of a class reaches the same instance. startId counts up across all starts this
 * Host makes.
 */
package com.vallalor.nfsongs2020;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Does the Android host's part for the app under Robolectric, which runs no service by itself:
 * each service the app binds is bound to that real service's binder, and each service the app
 * starts is run with its intent, one instance per service as Android would keep it.
 */
public final class Host {
    private final Application app = RuntimeEnvironment.getApplication();
    private final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
    /** Robolectric lists bind intents among the started ones: these are only bound. */
    private final Set<Intent.FilterComparison> bindOnly = new HashSet<>();
    /**
     * Increased before each start command, so the first start gets 1 and every later one a higher
     * id.
     */
    private int startId;

    /** The cache service first: AudioService binds it as it is created. */
    public Host() {
        // Created first because AudioService binds the cache service during its own creation.
        bindable(AudioCacheService.class, null, AudioCacheService.ACTION_START);
        bindable(AudioService.class,
            "com.vallalor.nfsongs2020.audio.action.START", "com.vallalor.nfsongs2020.audio.action.PLAY");
        // PLAY stays bindable, but it is removed from the bind-only set so that started PLAY
        // intents are still run.
        bindOnly.remove(new Intent.FilterComparison(
            new Intent("com.vallalor.nfsongs2020.audio.action.PLAY", null, app, AudioService.class)));
    }

    private void bindable(Class<? extends Service> cls, String... actions) {
        // One binder, taken from the single instance that service() creates, answers every action
        // listed for the class.
        IBinder binder = service(cls).onBind(new Intent(app, cls));
        for (String action : actions) {
            // FilterComparison matches on action, data, type, component and categories but not
            // extras, so any started intent with this action and class is skipped by pump.
            bindOnly.add(new Intent.FilterComparison(new Intent(action, null, app, cls)));
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(action, null, app, cls), new ComponentName(app, cls), binder);
        }
    }

    /** The running instance of a service, created on first use. */
    @SuppressWarnings("unchecked")
    public <T extends Service> T service(Class<T> cls) {
        ServiceController<? extends Service> controller = services.get(cls);
        if (null == controller) {
            // create() runs onCreate once, and the stored controller keeps that instance for later
            // startCommand calls.
            controller = Robolectric.buildService(cls).create();
            services.put(cls, controller);
        }
        return (T) controller.get();
    }

    /** Starts a screen as the launcher would and runs what it starts. */
    public <T extends Activity> ActivityController<T> launch(Class<T> cls) {
        ActivityController<T> controller = Robolectric.buildActivity(cls).setup();
        pump();
        return controller;
    }

    /**
     * Runs every started service and the main looper until nothing has happened for a while, or
     * ten seconds have passed.
     */
    public void pump() {
        // quiet counts empty polls in a row: ten polls of 30 ms each, about 300 ms with nothing
        // started, end the loop, while running an intent resets the count to zero.
        long end = System.currentTimeMillis() + 10000L;
        int quiet = 0;
        while (quiet < 10 && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent = shadowOf(app).getNextStartedService();
            // A bind-only intent is taken off the queue without being run, and it neither resets
            // nor adds to the quiet count.
            if (null != intent && !bindOnly.contains(new Intent.FilterComparison(intent))) {
                run(intent);
                quiet = 0;
            } else if (null == intent) {
                quiet++;
                try {
                    Thread.sleep(30L);
                } catch (InterruptedException e) {
                    // Restores the interrupt flag so the caller can still see it, and stops
                    // pumping.
                    Thread.currentThread().interrupt();
                    return;
                }
            }
        }
    }

    @SuppressWarnings("unchecked")
    private void run(Intent intent) {
        try {
            // Started intents here always carry an explicit component, so the class is loaded from
            // that name.
            Class<? extends Service> cls =
                (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
            service(cls);
            // service() makes sure the controller exists first; the intent then goes to that same
            // instance with the next start id.
            services.get(cls).withIntent(intent).startCommand(0, ++startId);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }
}
