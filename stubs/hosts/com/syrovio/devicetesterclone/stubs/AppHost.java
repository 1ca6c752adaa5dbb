package com.syrovio.devicetesterclone.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;

import com.google.zxing.client.android.Intents;
import com.journeyapps.barcodescanner.CaptureActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Stands in for the part of Android that Robolectric leaves to its caller: the activity stack
 * (started activities are created and shown on top, finished ones are taken off, with their
 * result when it was asked for, and the one below comes back; FLAG_ACTIVITY_CLEAR_TOP closes those
 * above, and one started with FLAG_ACTIVITY_NO_HISTORY closes once another opens on it) and the
 * service manager (the manifest's services are created, bound and started when the app asks), with
 * the user allowing each permission the app asks for. It also stands in for the camera of the scan
 * screens and for an NFC tag held to the phone.
 */
public class AppHost {

    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowApplication shadowApp = shadowOf(app);
    private final Deque<ActivityController<? extends Activity>> stack = new ArrayDeque<>();
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private final Set<Activity> startedForResult = new HashSet<>();
    private int bindsSeen;

    public AppHost() throws Exception {
        // Time passes on the phone's clock only, not with each frame drawn.
        ShadowChoreographer.setPaused(true);
        PackageInfo manifest = app.getPackageManager().getPackageInfo(app.getPackageName(),
                PackageManager.GET_SERVICES | PackageManager.GET_PERMISSIONS);
        // The user allows what the app asks for.
        shadowApp.grantPermissions(manifest.requestedPermissions);
        for (ServiceInfo info : manifest.services) {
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
            IntentForResult request = stack.isEmpty() ? null : shadowOf(current()).peekNextStartedActivityForResult();
            boolean forResult = request != null && request.intent.filterEquals(intent);
            if (forResult) shadowOf(current()).getNextStartedActivityForResult();
            ActivityController<? extends Activity> below = stack.peek();
            if (below != null) below.pause();
            // FLAG_ACTIVITY_CLEAR_TOP: the activities above one of that class are closed, and it is
            // replaced by the new one (the manifest's standard launch mode).
            Deque<ActivityController<? extends Activity>> cleared = new ArrayDeque<>();
            if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0
                    && stack.stream().anyMatch(controller -> controller.get().getClass() == type)) {
                do cleared.add(stack.pop()); while (cleared.getLast().get().getClass() != type);
            }
            // FLAG_ACTIVITY_NO_HISTORY: the activity left is closed too, and its request's result
            // reaches nobody.
            boolean noHistory = below != null && cleared.isEmpty()
                    && (below.get().getIntent().getFlags() & Intent.FLAG_ACTIVITY_NO_HISTORY) != 0;
            if (noHistory) cleared.add(stack.pop());
            stack.push(Robolectric.buildActivity(type, intent).setup());
            if (forResult && !noHistory) startedForResult.add(current());
            if (below != null) below.stop();
            for (ActivityController<? extends Activity> closed : cleared) {
                closed.get().finish();
                startedForResult.remove(closed.get());
                closed.destroy();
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
     * The camera's stand-in: the scan screen on top reads CODE and ends with it as its result, as
     * zxing's screen does once it has read a code.
     */
    public void scan(String code) {
        if (!(current() instanceof CaptureActivity)) throw new IllegalStateException("No scan screen on top");
        current().setResult(Activity.RESULT_OK, new Intent().putExtra(Intents.Scan.RESULT, code));
        current().finish();
        settle();
    }

    /**
     * An NFC tag's stand-in: a tag holding one NDEF text record TEXT (none when TEXT is null) is
     * held to the phone, whose NFC adapter hands it to the app.
     */
    public void nfc(String text) {
        Bundle ndef = new Bundle();
        if (text != null) ndef.putParcelable("ndefmsg", new NdefMessage(NdefRecord.createTextRecord("en", text)));
        Tag tag = Tag.createMockTag(new byte[]{1}, new int[]{6}, new Bundle[]{ndef}, 0L);
        shadowOf(NfcAdapter.getDefaultAdapter(app)).dispatchTagDiscovered(tag);
        settle();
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
        for (long start = SystemClock.uptimeMillis(); SystemClock.uptimeMillis() - start < millis; ) {
            long before = SystemClock.uptimeMillis();
            settle();
            // As much real time as the phone's clock moved on.
            try {
                Thread.sleep(SystemClock.uptimeMillis() - before);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    /**
     * Lets frames pass, running what the main looper has due, and carries out the activity and
     * service starts and finishes that the app asked for, until nothing is left to do.
     */
    public void settle() {
        boolean changed;
        // Until two frames pass with nothing for the host to do: a layout pass may hold back
        // what was posted behind it for one frame.
        for (int quiet = 0; quiet < 2; quiet = changed ? 0 : quiet + 1) {
            shadowOf(Looper.getMainLooper()).idleFor(ShadowChoreographer.getFrameDelay());
            changed = false;
            // Robolectric lists each binding among the started services too.
            int binds = shadowApp.getBoundServiceConnections().size() + shadowApp.getUnboundServiceConnections().size();
            int newBinds = binds - bindsSeen;
            bindsSeen = binds;
            Intent intent;
            while ((intent = shadowApp.getNextStartedService()) != null) {
                if (newBinds-- <= 0) services.get(intent.getComponent().getClassName()).startCommand(0, 1);
                changed = true;
            }
            if ((intent = shadowApp.getNextStartedActivity()) != null) {
                launch(intent);
                changed = true;
            }
            if (!stack.isEmpty() && current().isFinishing()) {
                Activity finished = stack.pop().pause().stop().destroy().get();
                if (startedForResult.remove(finished) && !stack.isEmpty()) {
                    shadowOf(current()).receiveResult(finished.getIntent(),
                            shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
                }
                // Those below are stopped already; one that finished meanwhile goes too.
                while (!stack.isEmpty() && current().isFinishing()) stack.pop().destroy();
                if (!stack.isEmpty()) stack.peek().restart().resume();
                changed = true;
            }
        }
    }
}
