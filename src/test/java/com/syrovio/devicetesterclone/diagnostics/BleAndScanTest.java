package com.syrovio.devicetesterclone.diagnostics;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.widget.TextView;

import com.syrovio.devicetesterclone.R;
import com.syrovio.devicetesterclone.stubs.AppHost;
import com.syrovio.devicetesterclone.stubs.BleTracker;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowNfcAdapter;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BleAndScanTest {

    private static final String IMEI = "358240051111110";
    private AppHost host;

    @Before
    public void setUp() throws Exception {
        BleTracker.attach(IMEI);
        host = new AppHost();
    }

    private BLeActivity advertise(String imei) {
        BLeActivity ble = (BLeActivity) host.launch(new Intent(RuntimeEnvironment.getApplication(), BLeActivity.class));
        ((TextView) ble.findViewById(R.id.imei)).setText(imei);
        ble.findViewById(R.id.advertise).performClick();
        host.settle();
        return ble;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private void tap(int id) {
        host.current().findViewById(id).performClick();
        host.settle();
    }

    @Test
    public void advertisingConnectsTheTrackerAndDisconnectEndsIt() {
        BLeActivity ble = advertise(IMEI);
        assertArrayEquals(("\u0001" + IMEI).getBytes(), BleTracker.advertised());
        assertEquals(ble.getString(R.string.status_connecting), text(ble, R.id.connectionStatus));

        host.waitFor(600);
        assertEquals(ble.getString(R.string.statusConnectedBleActivity) + " " + BleTracker.ADDRESS, text(ble, R.id.connectionStatus));
        assertTrue(ble.findViewById(R.id.connect).isEnabled() && ble.findViewById(R.id.disconnect).isEnabled());

        tap(R.id.disconnect);
        assertEquals(ble.getString(R.string.statusDisconnBleActivity), text(ble, R.id.connectionStatus));
        assertFalse(ble.findViewById(R.id.connect).isEnabled());
        assertTrue(ble.findViewById(R.id.advertise).isEnabled());
    }

    @Test
    public void advertisingTimesOutWhenNoTrackerAnswers() {
        BLeActivity ble = advertise("123");
        assertFalse(ble.findViewById(R.id.advertise).isEnabled());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        assertEquals(ble.getString(R.string.adv_timeout), text(ble, R.id.connectionStatus));
        assertTrue(ble.findViewById(R.id.advertise).isEnabled());
        assertFalse(ble.findViewById(R.id.connect).isEnabled());
    }

    @Test
    public void commandsGoOverBleAndEachReplyShowsOnce() {
        advertise(IMEI);
        host.waitFor(600);
        tap(R.id.connect);
        assertTrue(host.current() instanceof Main2Activity);
        tap(R.id.terminalButton);
        ((TextView) host.current().findViewById(R.id.edit_text)).setText("gsm_info");
        tap(R.id.send_btn);
        host.waitFor(100);
        assertTrue(host.current() instanceof Main2Activity);

        String console = text(host.current(), R.id.consoleText);
        assertEquals(console, 1, console.split("IMEI: " + IMEI, -1).length - 1);
        assertTrue(console, console.endsWith("cmd_ok\r\n"));

        BleTracker.leave();
        host.settle();
        assertTrue(host.current() instanceof BLeActivity);
        assertFalse(host.current().findViewById(R.id.connect).isEnabled());
        tap(R.id.scan_btn);
        host.scan("358240052222220");
        assertEquals("358240052222220", text(host.current(), R.id.imei));
    }

    @Test
    public void serverOpensOnceBluetoothIsOnClosesWhenLeftAndNeedsAnAdapter() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setState(BluetoothAdapter.STATE_OFF);
        host.launch(new Intent(RuntimeEnvironment.getApplication(), BLeActivity.class));
        assertTrue(BleTracker.serverOpen());
        host.back();
        assertFalse(BleTracker.serverOpen());

        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        BLeActivity ble = advertise(IMEI);
        assertEquals("", text(ble, R.id.connectionStatus));
    }

    @Test
    public void sendCommandNotifiesAtMostTwentyBytesAtATime() {
        host.launch(new Intent(RuntimeEnvironment.getApplication(), BLeActivity.class));
        BLEservice service = host.service(BLEservice.class);
        List<byte[]> notified = BleTracker.notified();

        service.sendCommand("config hbeat,12345\r\n".getBytes());
        assertEquals(1, notified.size());
        assertEquals("config hbeat,12345\r\n", new String(notified.get(0)));

        notified.clear();
        service.sendCommand("config hbeat,123456\r\n".getBytes());
        assertEquals(2, notified.size());
        assertEquals("config hbeat,123456", new String(notified.get(0)));
        assertEquals("\r\n", new String(notified.get(1)));

        notified.clear();
        service.sendCommand("config gaddress,tracker.example.com\r\n".getBytes());
        assertEquals(2, notified.size());
        assertEquals("config gaddress,trac", new String(notified.get(0)));
        assertEquals("ker.example.com\r\n", new String(notified.get(1)));
    }

    @Test
    public void scannedCodeFillsTheImeiAndAnEmptyScanSaysNoResults() {
        BLeActivity ble = (BLeActivity) host.launch(new Intent(RuntimeEnvironment.getApplication(), BLeActivity.class));
        tap(R.id.scan_btn);
        finishScan(IMEI);
        assertEquals(IMEI, text(ble, R.id.imei));

        tap(R.id.scan_btn);
        finishScan(null);
        assertEquals("No Results", ShadowToast.getTextOfLatestToast());
    }

    private void finishScan(String code) {
        assertTrue(host.current() instanceof ScanActivity);
        if (code != null) host.scan(code);
        else host.back();
    }

    private NrfFragment openNrf() {
        host.launch(new Intent(RuntimeEnvironment.getApplication(), Main2Activity.class));
        tap(R.id.nrfButton);
        return (NrfFragment) ((Main2Activity) host.current()).getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    @Test
    public void qrScanFillsTheNrfSensorId() {
        openNrf();
        tap(R.id.button_qr_scan);
        finishScan("A1B2C3D4E5F6");
        assertTrue(host.current() instanceof Main2Activity);
        assertEquals("A1B2C3D4E5F6", text(host.current(), R.id.editNewID));
    }

    @Test
    public void nfcTagFillsTheNrfSensorIdAndNoAdapterSaysSo() {
        openNrf();
        ShadowNfcAdapter.setNfcHardwareExists(false);
        tap(R.id.button_nfc_scan);
        assertEquals("NFC is not available", ShadowToast.getTextOfLatestToast());

        ShadowNfcAdapter.setNfcHardwareExists(true);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        tap(R.id.button_nfc_scan);
        host.nfc("MAC: 01:23:45:67:89:AB");
        host.nfc(null);
        assertEquals("0123456789AB", text(host.current(), R.id.editNewID));
    }
}
