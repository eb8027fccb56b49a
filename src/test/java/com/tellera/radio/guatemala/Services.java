package com.tellera.radio.guatemala;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;

/**
 * Plays the part of Android's service manager, which Robolectric leaves out: each intent the app
 * starts a service with reaches one real instance of that service, created on first use, and
 * bindService connects to the same instance.
 */
final class Services {
    private final Application app = RuntimeEnvironment.getApplication();
    private final Map<String, ServiceController<? extends Service>> controllers = new HashMap<>();
    private final Set<Intent.FilterComparison> bindIntents = new HashSet<>();
    private int startId;

    @SuppressWarnings("unchecked")
    <S extends Service> S get(Class<S> type) {
        return (S) this.controller(type.getName()).get();
    }

    /**
     * Lets bindService with the given intent reach the instance. Robolectric also lists such an
     * intent among the started ones; deliver leaves it out, since it is no start request.
     */
    void bindable(Intent intent) {
        ComponentName name = intent.getComponent();
        IBinder binder = this.controller(name.getClassName()).get().onBind(intent);
        shadowOf(this.app).setComponentNameAndServiceForBindServiceForIntent(intent, name, binder);
        this.bindIntents.add(new Intent.FilterComparison(intent));
    }

    /** Delivers the intents started so far, then runs what is due on the main thread. */
    void deliver() {
        for (Intent intent = shadowOf(this.app).getNextStartedService(); intent != null; intent = shadowOf(this.app).getNextStartedService()) {
            if (this.bindIntents.contains(new Intent.FilterComparison(intent))) {
                continue;
            }
            this.controller(intent.getComponent().getClassName()).withIntent(intent).startCommand(0, ++this.startId);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Delivers and runs the main thread until done holds, while worker threads go on. */
    void await(String what, BooleanSupplier done) {
        long deadline = System.currentTimeMillis() + 30000;
        while (true) {
            this.deliver();
            if (done.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("timed out waiting for " + what);
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * Destroys the services, so that none of them stays registered for broadcasts once the test
     * is over.
     */
    void destroy() {
        for (ServiceController<? extends Service> controller : this.controllers.values()) {
            controller.destroy();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    @SuppressWarnings("unchecked")
    private ServiceController<? extends Service> controller(String className) {
        ServiceController<? extends Service> controller = this.controllers.get(className);
        if (controller == null) {
            try {
                controller = Robolectric.buildService((Class<? extends Service>) Class.forName(className)).create();
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
            this.controllers.put(className, controller);
        }
        return controller;
    }
}
