package com.syrovio.devicetesterclone.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;

import java.time.Duration;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;

/**
 * Stands in for the part of Android that Robolectric leaves to its caller: the activity stack
 * (started activities are created and shown on top, finished ones are taken off and the one
 * below comes back) and the service manager (the manifest's services are created, bound and
 * started when the app asks).
 */
public class AppHost {

    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowApplication shadowApp = shadowOf(app);
    private final Deque<ActivityController<? extends Activity>> stack = new ArrayDeque<>();
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();

    public AppHost() throws Exception {
        ServiceInfo[] declared = app.getPackageManager()
                .getPackageInfo(app.getPackageName(), PackageManager.GET_SERVICES).services;
        for (ServiceInfo info : declared) {
            @SuppressWarnings("unchecked")
            Class<? extends Service> type = (Class<? extends Service>) Class.forName(info.name);
            ServiceController<? extends Service> service = Robolectric.buildService(type).create();
            services.put(info.name, service);
            ComponentName component = new ComponentName(app, type);
            Intent intent = new Intent().setComponent(component);
            shadowApp.setComponentNameAndServiceForBindServiceForIntent(intent, component,
                    service.get().onBind(intent));
        }
    }

    /**
     * Starts the manifest's launcher activity.
     */
    public Activity launch() {
        return launch(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
    }

    public Activity launch(Intent intent) {
        try {
            @SuppressWarnings("unchecked")
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            if (!stack.isEmpty()) stack.peek().pause();
            stack.push(Robolectric.buildActivity(type, intent).setup());
            if (stack.size() > 1) {
                ActivityController<? extends Activity> top = stack.pop();
                stack.peek().stop();
                stack.push(top);
            }
            settle();
            return current();
        } catch (ClassNotFoundException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public Activity current() {
        return stack.isEmpty() ? null : stack.peek().get();
    }

    public <T> T service(Class<T> type) {
        return type.cast(services.get(type.getName()).get());
    }

    /**
     * Presses Back on the activity on top.
     */
    public void back() {
        current().onBackPressed();
        settle();
    }

    /**
     * Lets time pass for the app: its main looper runs what falls due, while its other threads
     * (network, USB, Bluetooth) run for real.
     */
    public void waitFor(long millis) {
        for (long waited = 0; waited < millis; waited += 10) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            settle();
        }
    }

    /**
     * Runs what the main looper has due, then carries out the activity and service starts and
     * finishes that it asked for, until nothing is left to do.
     */
    public void settle() {
        for (boolean changed = true; changed; ) {
            shadowOf(Looper.getMainLooper()).idle();
            changed = false;
            Intent intent;
            while ((intent = shadowApp.getNextStartedService()) != null) {
                services.get(intent.getComponent().getClassName()).startCommand(0, 1);
                changed = true;
            }
            if ((intent = shadowApp.getNextStartedActivity()) != null) {
                launch(intent);
                changed = true;
            }
            if (!stack.isEmpty() && current().isFinishing()) {
                stack.pop().pause().stop().destroy();
                // Those below are stopped already; one that finished meanwhile goes too.
                while (!stack.isEmpty() && current().isFinishing()) stack.pop().destroy();
                if (!stack.isEmpty()) stack.peek().restart().resume();
                changed = true;
            }
        }
    }
}
