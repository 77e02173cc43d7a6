package com.mivorio.dev746621.app1058929;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

import java.util.HashMap;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

// Plays the Android host's part for the app's services: runs each service that the app starts,
// on one running instance per class, and hands a bound service's binder to the app's connections.
final class ServiceHost {
    /**
     * Every service keeps one controller, keyed by class name, from its first use until destroy or
     * destroyAll.
     */
    private final Application app;
    private final Map<String, ServiceController<? extends Service>> running = new HashMap<>();
    /**
     * Shared by all services and never reset, so start ids keep rising across classes: the first
     * start gets 1.
     */
    private int startId;

    ServiceHost(Application app) {
        this.app = app;
    }

    @SuppressWarnings("unchecked")
    <S extends Service> S service(Class<S> serviceClass) {
        ServiceController<? extends Service> controller = running.get(serviceClass.getName());
        if (controller == null) {
            controller = Robolectric.buildService(serviceClass).create();
            running.put(serviceClass.getName(), controller);
        }
        return (S) controller.get();
    }

    // Starts the service of the intent's component, as Context.startService does.
    @SuppressWarnings("unchecked")
    <S extends Service> S start(Intent intent) {
        try {
            // The intent must name a component: an action-only intent has a null getComponent()
            // and fails here with a NullPointerException.
            Class<S> serviceClass = (Class<S>) Class.forName(intent.getComponent().getClassName());
            service(serviceClass);
            // A repeated start reaches the already created instance with a fresh start id, as on a
            // device.
            running.get(serviceClass.getName()).withIntent(intent).startCommand(0, ++startId);
            return (S) running.get(serviceClass.getName()).get();
        } catch (ClassNotFoundException e) {
            throw new IllegalArgumentException(e);
        }
    }

    // Runs the service starts that the app has asked for, until none is left.
    void runStartedServices() {
        Intent intent;
        // The queue is read again on every pass, so services that a started service asks for are
        // run too.
        while ((intent = shadowOf(app).getNextStartedService()) != null)
            start(intent);
    }

    // Makes bindService of this class connect to the running instance.
    <S extends Service> S bindable(Class<S> serviceClass) {
        S service = service(serviceClass);
        ComponentName component = new ComponentName(app, serviceClass);
        // The binder given to bindService is what onBind returns for an intent that names only the
        // component.
        shadowOf(app).setComponentNameAndServiceForBindService(component, service.onBind(new Intent().setComponent(component)));
        return service;
    }

    // Makes bindService of this intent (action, component) connect to the running instance: bindable's
    // binder goes to the binds of every class, as Robolectric keeps one binder for all.
    <S extends Service> S bindable(Class<S> serviceClass, Intent intent) {
        S service = service(serviceClass);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), service.onBind(intent));
        return service;
    }

    // Ends the app's process: every running service is destroyed (LocalBroadcastManager outlives a test,
    // and so would their receivers) and the static state that the process held goes with it.
    void destroyAll() {
        for (ServiceController<? extends Service> controller : running.values())
            controller.destroy();
        running.clear();
        // Emptied so that the next test starts without another test's cache or current playlists.
        AudioCacheService.putCache("audio_cache.dat", null);
        Audio615365_PlaylistManager.setCurrentPlaylist(null);
        Audio615366_PlaylistManager.setCurrentPlaylist(null);
        Audio615367_PlaylistManager.setCurrentPlaylist(null);
    }

    void destroy(Class<? extends Service> serviceClass) {
        // A class that is not running is ignored. The next service() call for it builds a new
        // instance.
        ServiceController<? extends Service> controller = running.remove(serviceClass.getName());
        if (controller != null)
            controller.destroy();
    }

    // Runs the main looper and the started services until the condition holds (10 s at most).
    boolean await(java.util.function.BooleanSupplier condition) {
        // The deadline is wall-clock time. If the thread is interrupted, this gives false at once.
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            // Posted main-thread work runs first, so the services it starts are run in the same
            // round, before the check.
            shadowOf(Looper.getMainLooper()).idle();
            runStartedServices();
            if (condition.getAsBoolean())
                return true;
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                return false;
            }
        }
        return false;
    }
}
