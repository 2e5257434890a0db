/*
 * Drives services and local broadcasts for Robolectric tests of the app. The constructor clears
 * static state left by earlier tests and records each matching local broadcast into broadcasts.
 * service creates each service class once and keeps it in running; start, bind, runStarted and
 * runUntilStarted all reach services through it. The waiting methods poll: each round idles the
 * main looper, hands queued started-service intents to their services and sleeps 10 ms, and they
 * fail with an AssertionError after 500 rounds.
 */
package com.mivorio.dev476632.app488330;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Plays the host's part for the tests: services that the app starts are created (once each, as
 * Android keeps a running service) and handed their intents, and local broadcasts are recorded.
 */
final class ServiceHost {
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Keyed by class name, this holds the one created controller per service class, so later
     * starts and binds reach the same instance.
     */
    final Map<String, ServiceController<? extends Service>> running = new HashMap<>();
    /**
     * Holds every matching local broadcast in arrival order; find and await search it, and until
     * prints it on timeout.
     */
    final List<Intent> broadcasts = new ArrayList<>();
    /**
     * The next id passed to onStartCommand rises by one per start, beginning at 1, shared by all
     * services of this host.
     */
    int startId = 1;

    ServiceHost(String... actions) throws Exception {
        // One process per app run: nothing registered by an earlier test stays.
        Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        // The same reset applies to the app's statics: the cache maps start unset, and the
        // playlist manager starts with status NONE and no playlist.
        Field maps = AudioCacheService.class.getDeclaredField("cacheMaps");
        maps.setAccessible(true);
        maps.set(null, null);
        Field status = Podcast13429_PlaylistManager.class.getDeclaredField("status");
        status.setAccessible(true);
        status.set(null, PlaylistStatus.NONE);
        Field playlist = Podcast13429_PlaylistManager.class.getDeclaredField("playlist");
        playlist.setAccessible(true);
        playlist.set(null, null);
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        // An intent matches only when each of its categories is in the filter, so this admits
        // broadcasts tagged with the default category as well as ones without categories.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> cls) {
        // The cast holds because the key is the class name of the controller's service.
        ServiceController<T> controller = (ServiceController<T>) running.get(cls.getName());
        if (controller == null) {
            // create runs onCreate once; later calls return this same instance, as a running
            // service would be reused.
            controller = Robolectric.buildService(cls).create();
            running.put(cls.getName(), controller);
        }
        return controller.get();
    }

    <T extends Service> T start(Class<T> cls, Intent intent) {
        T service = service(cls);
        // Flags 0 mark a fresh start, not a redelivery or retry; the first start of a host passes
        // id 1, the next 2.
        service.onStartCommand(intent, 0, startId++);
        return service;
    }

    /** Makes binding to the service with these actions reach the instance that this host runs. */
    <T extends Service> T bind(Class<T> cls, String... actions) {
        T service = service(cls);
        ComponentName name = new ComponentName(app, cls);
        for (String action : actions) {
            // Each action becomes an intent naming the service's component, answered with the
            // binder from onBind; onBind gets null, so it must not read its intent.
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                    new Intent(action).setComponent(name), name, service.onBind(null));
        }
        return service;
    }

    /** Hands every service intent started so far to its service. */
    void runStarted() throws ClassNotFoundException {
        Intent intent;
        // Services started while draining join the queue and are handled in this same loop, which
        // ends only once the queue is empty.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            start(Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class), intent);
        }
    }

    /** Runs started services until one with this action is next; it stays queued. */
    void runUntilStarted(String action) throws Exception {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent next;
            while ((next = shadowOf(app).peekNextStartedService()) != null) {
                // Intents with no action never match here and are started like any other.
                if (action.equals(next.getAction())) {
                    return;
                }
                shadowOf(app).getNextStartedService();
                start(Class.forName(next.getComponent().getClassName()).asSubclass(Service.class), next);
            }
            // Sleeping lets work on other threads advance; 500 rounds give about five seconds plus
            // idle time before failing.
            Thread.sleep(10);
        }
        throw new AssertionError("no " + action + " started");
    }

    void until(String what, BooleanSupplier done) throws Exception {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            // Started services run before the check, so their effects count toward done.
            runStarted();
            if (done.getAsBoolean()) {
                return;
            }
            Thread.sleep(10);
        }
        throw new AssertionError("timed out waiting for " + what + "; broadcasts: " + broadcasts);
    }

    Intent await(String action) throws Exception {
        until(action, () -> find(action) != null);
        // Returns the first recorded broadcast with this action, even when more arrived later.
        return find(action);
    }

    Intent find(String action) {
        for (Intent intent : broadcasts) {
            if (intent.getAction().equals(action)) {
                return intent;
            }
        }
        return null;
    }
}
