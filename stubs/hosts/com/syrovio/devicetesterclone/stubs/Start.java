package com.syrovio.devicetesterclone.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.nfc.NfcAdapter;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowNfcAdapter;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowView;

import java.io.FileOutputStream;

/**
 * Starts the app under Robolectric with its hosts' stand-ins up (the work-order server, and the
 * tracker plugged in over USB and in BLE range for IMEI 358240051111110) and performs the steps
 * in the system property "steps", separated by ';': "tap:ID", "type:ID=TEXT", "row:N" (taps row
 * N of the list on screen), "swipe:ID" (pulls it down), "scan:CODE" (the scan screen reads CODE),
 * "nfc:TEXT" (a tag with that NDEF text is held to the phone), "wait:MS", "back". After each step
 * it prints the screen's texts with their view ids, and the toast shown meanwhile, and writes
 * target/screen-N.png; when the app's last screen has closed, it says so and stops.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    /** The IMEI the tracker in BLE range answers advertisements for. */
    static final String TRACKER_IMEI = "358240051111110";

    @Test
    public void start() throws Exception {
        WorkOrderServer server = WorkOrderServer.start();
        UsbTracker.attach();
        BleTracker.attach(TRACKER_IMEI);
        // Frames are drawn, as on the phone, so view animations (a pulled spinner's) run to their end.
        ShadowView.setUseRealDrawTraversals(true);
        // The phone has NFC, switched on.
        ShadowNfcAdapter.setNfcHardwareExists(true);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        shadowOf(NfcAdapter.getDefaultAdapter(RuntimeEnvironment.getApplication())).setEnabled(true);
        AppHost host = new AppHost();
        host.launch();
        show(host, 0, "start");
        String[] steps = System.getProperty("steps", "").split(";");
        for (int n = 1; n <= steps.length; n++) {
            String step = steps[n - 1].trim();
            if (step.isEmpty()) continue;
            String verb = step.replaceAll(":.*", ""), arg = step.replaceAll("^[^:]*:?", "");
            Activity activity = host.current();
            switch (verb) {
                case "tap":
                    View button = find(activity, arg);
                    // A finger's tap on a disabled view does nothing.
                    if (button.isEnabled()) button.performClick();
                    else step += " (" + arg + " is disabled: nothing tapped)";
                    break;
                case "type":
                    View field = find(activity, arg.replaceAll("=.*", ""));
                    String text = arg.replaceAll("^[^=]*=", "");
                    if (field instanceof SearchView) ((SearchView) field).setQuery(text, false);
                    else ((TextView) field).setText(text);
                    break;
                case "row":
                    AdapterView<?> list = first(activity.getWindow().getDecorView(), AdapterView.class);
                    int row = Integer.parseInt(arg);
                    View item = list.getAdapter().getView(row, null, list);
                    // A row may handle its own click, where the list has no item click listener.
                    if (!list.performItemClick(item, row, list.getItemIdAtPosition(row))) item.performClick();
                    break;
                case "swipe":
                    pullDown(activity, find(activity, arg));
                    break;
                case "scan":
                    host.scan(arg);
                    break;
                case "nfc":
                    host.nfc(arg);
                    break;
                case "wait":
                    host.waitFor(Long.parseLong(arg));
                    break;
                case "back":
                    host.back();
                    break;
                default:
                    throw new IllegalArgumentException("Unknown step: " + step);
            }
            host.waitFor(300);
            if (host.current() == null) {
                System.out.println("== " + n + ". " + step + " -> the app has closed");
                break;
            }
            show(host, n, step);
        }
        server.stop();
    }

    private static View find(Activity activity, String idName) {
        int id = activity.getResources().getIdentifier(idName, "id", activity.getPackageName());
        View view = activity.findViewById(id);
        if (view == null) throw new IllegalArgumentException("No view " + idName + " on " + activity.getLocalClassName());
        return view;
    }

    /**
     * Pulls the view down from near its top as a finger would, so a SwipeRefreshLayout refreshes.
     */
    private static void pullDown(Activity activity, View view) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        float x = at[0] + view.getWidth() / 2f, y = at[1] + 1, stride = 30 * view.getResources().getDisplayMetrics().density;
        long down = SystemClock.uptimeMillis();
        activity.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 10; i++) {
            activity.dispatchTouchEvent(MotionEvent.obtain(down, down + 10 * i, MotionEvent.ACTION_MOVE, x, y + stride * i, 0));
        }
        activity.dispatchTouchEvent(MotionEvent.obtain(down, down + 110, MotionEvent.ACTION_UP, x, y + stride * 10, 0));
    }

    private static <T> T first(View view, Class<T> type) {
        if (type.isInstance(view) && view.isShown()) return type.cast(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = first(((ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static void show(AppHost host, int n, String step) throws Exception {
        Activity activity = host.current();
        View root = activity.getWindow().getDecorView();
        System.out.println("== " + n + ". " + step + " -> " + activity.getLocalClassName());
        print(root);
        if (ShadowToast.getTextOfLatestToast() != null) System.out.println("  toast: " + ShadowToast.getTextOfLatestToast());
        ShadowToast.reset();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/screen-" + n + ".png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    private static void print(View view) {
        if (!view.isShown()) return;
        if (view instanceof TextView) {
            TextView textView = (TextView) view;
            String text = textView.getText().toString();
            if (text.isEmpty() && textView.getHint() != null && view instanceof EditText) text = "(" + textView.getHint() + ")";
            String id = view.getId() == View.NO_ID ? "" : view.getResources().getResourceEntryName(view.getId());
            if (!text.isEmpty()) System.out.println("  [" + id + "] " + text.replace("\n", " | "));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
        }
    }
}
