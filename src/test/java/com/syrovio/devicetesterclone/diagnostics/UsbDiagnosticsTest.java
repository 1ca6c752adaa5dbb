/*
 * Drives the app's USB diagnostics screens under Robolectric, one function screen per test. `open`
 * attaches a tracker with `UsbTracker`, launches the app through `AppHost`, walks the menus to the
 * first listed device and then to one function, and returns the fragment it lands on. The fields
 * `host` and `tracker` are shared with every helper: `click` waits for a view to be enabled,
 * `until` polls host time in 10 ms steps, and `toast` consumes a matching toast. Each test then
 * types into fields, clicks buttons and checks texts. `leave` finishes whatever activity is
 * current after each test.
 */
package com.syrovio.devicetesterclone.diagnostics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.syrovio.devicetesterclone.R;
import com.syrovio.devicetesterclone.stubs.AppHost;
import com.syrovio.devicetesterclone.stubs.TrackerDevice;
import com.syrovio.devicetesterclone.stubs.UsbTracker;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.function.BooleanSupplier;

/**
 * Each diagnostics job from the main menu through Diagnostics, USB and the listed tracker, against
 * the tracker stand-in on the USB port.
 */
@RunWith(RobolectricTestRunner.class)
public class UsbDiagnosticsTest {

    /**
     * Assigned by `open` and read by every view helper; `leave` skips teardown while it is still
     * null, as when `open` fails before creating it.
     */
    private AppHost host;
    /**
     * Returned by `UsbTracker.attach`; tests use it to make the device stop answering or to
     * restart it between a config send and a refresh.
     */
    private TrackerDevice tracker;

    /**
     * Same path with the cable left in.
     */
    private Fragment open(int function) throws Exception {
        return open(function, false);
    }

    /**
     * Goes MainMenu -> Diagnostics -> USB -> the listed tracker (its cable pulled out first, when
     * unplugged) -> the function's menu entry.
     */
    private Fragment open(int function, boolean unplugged) throws Exception {
        // The tracker is attached before the app is launched, so it is already on the port when
        // the app first looks for devices.
        tracker = UsbTracker.attach();
        host = new AppHost();
        // `launch` returns the main menu activity; `settle` lets the Diagnostics activity start
        // before the USB button is looked up on it.
        host.launch().findViewById(R.id.diagnostics).performClick();
        host.settle();
        click(R.id.usbButton);
        // Detaching here, after the USB screen has built its list but before a device is picked,
        // leaves a row to click whose device is gone.
        if (unplugged) UsbTracker.detach();
        ListView devices = view(R.id.deviceList);
        // Clicks row 0 with its own row view and id 0, as a tap on the first listed device would.
        devices.performItemClick(devices.getAdapter().getView(0, null, devices), 0, 0);
        host.settle();
        click(function);
        // Assumes the function button ends in `Main2Activity`; the returned fragment lets a test
        // check which screen was opened.
        return ((Main2Activity) host.current()).getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    /** Leaving the screen closes the port, so the app's USB reader stops. */
    @After
    public void leave() {
        // `current()` can be null when no activity is left, so both are checked before finishing.
        if (host != null && host.current() != null) {
            host.current().finish();
            // Settling lets the finish and its teardown run before the next test starts.
            host.settle();
        }
    }

    private <T extends View> T view(int id) {
        return host.current().findViewById(id);
    }

    /** Clicks once the view takes clicks (a screen disables its button while it waits), then lets a frame pass. */
    private void click(int id) {
        until(id + " enabled", () -> view(id).isEnabled());
        view(id).performClick();
        host.waitFor(20);
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    /**
     * Sets the text directly, without key events, so any text watchers see one change.
     */
    private void type(int id, String text) {
        ((TextView) view(id)).setText(text);
    }

    private boolean checked(int id) {
        return ((CheckBox) view(id)).isChecked();
    }

    /** Lets time pass (at most 8 s) until the condition holds. */
    private void until(String what, BooleanSupplier condition) {
        // At most 800 steps of 10 ms; the loop stops early as soon as the condition holds.
        for (int waited = 0; !condition.getAsBoolean() && waited < 8000; waited += 10) {
            host.waitFor(10);
        }
        // The condition is checked once more, so it may turn true on the final wait; the latest
        // toast is added because the app reports most failures as toasts.
        assertTrue(what + ", latest toast: " + ShadowToast.getTextOfLatestToast(), condition.getAsBoolean());
    }

    /** Lets time pass until the app shows this toast, then forgets the toasts so far. */
    private void toast(String text) {
        until("toast " + text, () -> ShadowToast.showedToast(text));
        // Resetting means a later wait for the same text needs a new toast, so each of two
        // refreshes in a row must show its own "Refresh OK".
        ShadowToast.reset();
    }

    /**
     * Every screen answers a finished refresh with this toast, so the fields are filled once it
     * appears.
     */
    private void refresh(int button) {
        click(button);
        toast("Refresh OK");
    }

    @Test
    public void terminalSendsLinesAndShowsReplies() throws Exception {
        // `open` returns the fragment in the container, so this checks the Terminal button opened
        // the terminal screen.
        assertTrue(open(R.id.terminalButton) instanceof TerminalFragment);
        type(R.id.edit_text, "gps_info");
        click(R.id.send_btn);
        until("reply shown", () -> text(R.id.consoleText).contains("Satellites: 9\r\n"));
        // A successful send empties the input line.
        assertEquals("", text(R.id.edit_text));

        click(R.id.gsminfo);
        until("gsm_info and then config type", () -> text(R.id.consoleText).contains("Device type = TR-400"));
        assertTrue(text(R.id.consoleText).contains("IMEI: 358240051111110"));
        click(R.id.caninfo);
        // Two occurrences give three pieces, one from the gsm_info reply and one from the can_info
        // reply, since the text goes on past the second.
        until("can_info and then config type", () -> text(R.id.consoleText).split("Device type").length == 3);
        assertTrue(text(R.id.consoleText).contains("rpm: 1450"));
        click(R.id.clear);
        // Clear empties the console without any round trip to the device.
        assertEquals("", text(R.id.consoleText));

        // With the tracker silent, even the empty line now in the input ends in a timeout toast.
        tracker.setAnswering(false);
        click(R.id.send_btn);
        toast("Device response timeout");
    }

    @Test
    public void gsmRefreshConfigAndForceGprs() throws Exception {
        open(R.id.gsmButton);
        refresh(R.id.refresh);
        assertEquals("358240051111110", text(R.id.imeiData));
        assertEquals("NetOne", text(R.id.operatorData));
        assertEquals("home", text(R.id.networkData));
        assertEquals("21", text(R.id.signalqData));
        // `[45]\d` accepts 40 to 59 seconds, the packet age the tracker reports before any new
        // packet.
        assertTrue(text(R.id.lastPacketData), text(R.id.lastPacketData).matches("[45]\\d sec ago"));
        // Joining with "|" lets one assert cover six fields and show all of them on a mismatch.
        assertEquals("tracker.example.com|5027|internet|web|web|300", text(R.id.gsmAddressData) + "|" + text(R.id.gsmPortData)
                + "|" + text(R.id.gsmApnData) + "|" + text(R.id.gsmApnUserData) + "|" + text(R.id.gsmApnPassData)
                + "|" + text(R.id.gsmHearBeatData));
        assertTrue(checked(R.id.gsmGprsHome) && !checked(R.id.gsmGprsRoam) && !checked(R.id.gsmGprsEU));

        type(R.id.gsmAddressData, "fleet.example.org");
        // Ticks EU in addition to the Home box, which was already checked.
        click(R.id.gsmGprsEU);
        click(R.id.send_cfg);
        toast("Send Config OK");
        click(R.id.forceGprs);
        toast("cmd OK");

        // The address is blanked before refreshing, so the value read afterwards can only come
        // from the device.
        type(R.id.gsmAddressData, "");
        refresh(R.id.refresh);
        assertEquals("fleet.example.org", text(R.id.gsmAddressData));
        assertTrue(checked(R.id.gsmGprsHome) && checked(R.id.gsmGprsEU));
        // After the forced GPRS command the last packet is under 10 seconds old.
        assertTrue(text(R.id.lastPacketData), text(R.id.lastPacketData).matches("0\\d sec ago"));

        type(R.id.gsmApnData, "fleet");
        type(R.id.gsmHearBeatData, "2000");
        click(R.id.send_cfg);
        // A heartbeat of 2000 is over the 1400 limit and is refused with this toast.
        toast("Hearbeat must be between 0 and 1400");
        refresh(R.id.refresh);
        // The refresh reads back the APN as fleet beside the unchanged heartbeat of 300.
        assertEquals("fleet|300", text(R.id.gsmApnData) + "|" + text(R.id.gsmHearBeatData));
    }

    @Test
    public void canRefreshAndConfigOfBothBuses() throws Exception {
        open(R.id.canButton);
        refresh(R.id.button_refresh);
        // Nine CAN readings in one string; the high-resolution distance keeps three decimals where
        // the total distance has none.
        assertEquals("1450|62|184320|184320.455|64|52210|5120|2380|2374", text(R.id.rpmData) + "|" + text(R.id.speedData) + "|"
                + text(R.id.totalKmData) + "|" + text(R.id.hrTotalKmData) + "|" + text(R.id.fuelLevelData) + "|"
                + text(R.id.totalFuelData) + "|" + text(R.id.totalHourData) + "|" + text(R.id.unfilteredValueData) + "|" + text(R.id.filteredValueData));
        assertEquals("1|5|3|2", text(R.id.can1TypeData) + "|" + text(R.id.can1SpeedData) + "|"
                + text(R.id.can2TypeData) + "|" + text(R.id.can2SpeedData));
        assertTrue(checked(R.id.can1_termination) && !checked(R.id.can2_termination));
        assertTrue(text(R.id.can1LastPacketData), text(R.id.can1LastPacketData).matches("0\\d sec ago"));
        // CAN2 has had no packet, which the screen shows as "No data" in place of an age.
        assertEquals("No data", text(R.id.can2LastPacketData));

        type(R.id.can1TypeData, "7");
        // CAN1 is sent on its own button; CAN2's speed and termination follow on the second
        // button, and one refresh then checks both buses.
        click(R.id.button_send_can1_config);
        toast("Config send Ok");
        type(R.id.can2SpeedData, "4");
        click(R.id.can2_termination);
        click(R.id.button_send_can2_config);
        toast("Config send Ok");
        refresh(R.id.button_refresh);
        assertEquals("7|4", text(R.id.can1TypeData) + "|" + text(R.id.can2SpeedData));
        assertTrue(checked(R.id.can2_termination));

        type(R.id.can1TypeData, "300");
        click(R.id.button_send_can1_config);
        // 300 is over the 0–255 range, so the send is refused before reaching the device.
        toast("CAN Type must be in range 0-255!");
    }

    @Test
    public void gpsRefreshAndConfig() throws Exception {
        open(R.id.gpsButton);
        refresh(R.id.button_refresh);
        assertEquals("fix|9|3D|2|3|0", text(R.id.gpsStatusData) + "|" + text(R.id.numOfSatData) + "|"
                + text(R.id.dimensionData) + "|" + text(R.id.qualityData) + "|" + text(R.id.qualityRData) + "|"
                + text(R.id.pStoreData));
        assertTrue(checked(R.id.modeData));

        type(R.id.qualityData, "5");
        // The mode box was checked after the refresh, so this click unchecks it.
        click(R.id.modeData);
        click(R.id.send_cfg);
        toast("Send config OK");
        refresh(R.id.button_refresh);
        assertEquals("5", text(R.id.qualityData));
        assertTrue(!checked(R.id.modeData));

        type(R.id.qualityData, "8");
        click(R.id.send_cfg);
        // Both 8, over the top of the range, and an empty field get the same message.
        toast("Choose a number in range 0-7");
        type(R.id.qualityData, "");
        click(R.id.send_cfg);
        toast("Choose a number in range 0-7");
    }

    @Test
    public void ioRefreshDeltaConfigAndOutputs() throws Exception {
        open(R.id.ioButton);
        refresh(R.id.button_refresh);
        assertEquals("on|12.7|12.5|4.9|1|0", text(R.id.ioIgnitionData) + "|" + text(R.id.ioSupplyVoltageData) + "|"
                + text(R.id.ioAnalogInput1Data) + "|" + text(R.id.ioAnalogInput3Data) + "|"
                + text(R.id.ioDigitalStatus1Data) + "|" + text(R.id.ioDigitalStatus2Data));
        assertTrue(checked(R.id.ioAnalogCheckbox3) && !checked(R.id.ioAnalogCheckbox1) && checked(R.id.ioContactCheckbox1));
        // Position 2 of the third digital input's spinner, as read from the device.
        assertEquals(2, ((Spinner) view(R.id.ioDigitalSpinner3)).getSelectedItemPosition());
        assertEquals("1.5", text(R.id.ioDelta));

        click(R.id.button_plus);
        click(R.id.button_plus);
        click(R.id.button_minus);
        // Two steps up and one down leave one net step, taking 1.5 to 1.65.
        assertEquals("1.65", text(R.id.ioDelta));
        click(R.id.ioContactCheckbox2);
        click(R.id.send_cfg);
        toast("Send config OK");
        // Restarting the tracker between send and refresh shows the sent delta and contact box
        // were kept by the device.
        tracker.restart();
        refresh(R.id.button_refresh);
        assertEquals("1.65", text(R.id.ioDelta));
        assertTrue(checked(R.id.ioContactCheckbox2));

        click(R.id.outputSwitch1);
        toast("cmd OK");
        host.waitFor(1000);
        // After a second the switch is still on, so the command's result did not flip it back.
        assertTrue(((android.widget.Switch) view(R.id.outputSwitch1)).isChecked());

        // The switch's command cleared the delta read, as before any refresh.
        type(R.id.ioDelta, "0.3");
        click(R.id.send_cfg);
        toast("Send config OK");
        refresh(R.id.button_refresh);
        // The delta sent after the switch command is the one read back.
        assertEquals("0.3", text(R.id.ioDelta));
    }

    @Test
    public void rs232RefreshAndConfigOfBothPorts() throws Exception {
        open(R.id.rs232Button);
        refresh(R.id.button_refresh);
        assertEquals("2|0|0A1B2C3D|2380|2374", text(R.id.serial1TypeData) + "|" + text(R.id.serial2TypeData) + "|"
                + text(R.id.rfidData) + "|" + text(R.id.unfilteredValueData) + "|" + text(R.id.filteredValueData));
        // Serial 1's last packet is 2 minutes and some seconds old.
        assertTrue(text(R.id.serial1LastPacketData), text(R.id.serial1LastPacketData).matches("02 min \\d\\d sec ago"));
        assertEquals("No data", text(R.id.serial2LastPacketData));

        type(R.id.serial1TypeData, "5");
        click(R.id.button_send_serial1_config);
        toast("Send config OK");
        type(R.id.serial2TypeData, "9");
        click(R.id.button_send_serial2_config);
        toast("Send config OK");
        refresh(R.id.button_refresh);
        assertEquals("5|9", text(R.id.serial1TypeData) + "|" + text(R.id.serial2TypeData));

        // An empty type is refused with the same range message as an out-of-range one.
        type(R.id.serial1TypeData, "");
        click(R.id.button_send_serial1_config);
        toast("Serial type must be in range 0-255");
        type(R.id.serial2TypeData, "");
        click(R.id.button_send_serial2_config);
        toast("Serial type must be in range 0-255");
    }

    @Test
    public void oneWireRefreshFillsTheEightRows() throws Exception {
        open(R.id.oneWireButton);
        refresh(R.id.button_refresh);
        // Rows 1, 3 and 8 are checked as samples of the eight rows; row 3 shows a negative
        // temperature.
        assertEquals("1|28FF4A1B22170345|21.5|1", text(R.id.oneWire1Index) + "|" + text(R.id.oneWire1Id) + "|"
                + text(R.id.oneWire1Temperature) + "|" + text(R.id.oneWire1Status));
        assertEquals("3|-18.5", text(R.id.oneWire3Index) + "|" + text(R.id.oneWire3Temperature));
        assertEquals("8|0000000000000000|0", text(R.id.oneWire8Index) + "|" + text(R.id.oneWire8Id) + "|"
                + text(R.id.oneWire8Status));
        assertEquals("01A2B3C4D5E6", text(R.id.iButtonIDData));
        // The iButton was read 10 minutes and some seconds ago.
        assertTrue(text(R.id.iButtonTimeData), text(R.id.iButtonTimeData).matches("10 min \\d\\d sec ago"));
        assertTrue(text(R.id.oneWireLastPacketData), text(R.id.oneWireLastPacketData).matches("0\\d sec ago"));
    }

    @Test
    public void nrfSensorsTrailerAndRole() throws Exception {
        open(R.id.nrfButton);
        refresh(R.id.button_refresh);
        assertEquals("C1A2B3C4D5E6|1|1|4.5\u00b0C", text(R.id.sensor1Mac) + "|" + text(R.id.sensor1Type) + "|"
                + text(R.id.sensor1Index) + "|" + text(R.id.sensor1Data));
        assertEquals("E3F4A5B6C7D8|4", text(R.id.sensor3Mac) + "|" + text(R.id.sensor3Type));
        // With three sensors listed, the fourth row is hidden.
        assertEquals(View.GONE, view(R.id.sensor4Mac).getVisibility());
        assertEquals("1", text(R.id.nrfConfigEditText));

        // An 11-character ID is refused; the 12-character one below is accepted.
        type(R.id.editNewID, "0123456789a");
        type(R.id.editNewType, "3");
        type(R.id.editNewIdx, "7");
        click(R.id.button_add_sensor);
        toast("Device ID Error!");
        type(R.id.editNewID, "0123456789ab");
        type(R.id.editNewType, "3");
        type(R.id.editNewIdx, "7");
        click(R.id.button_add_sensor);
        toast("Add sensor OK");
        // The MAC is typed in lower case and still removes the first listed sensor.
        type(R.id.editNewID, "c1a2b3c4d5e6");
        click(R.id.button_remove_sensor);
        toast("Remove sensor OK");
        refresh(R.id.button_refresh);
        // The remaining sensors move up, and the new one is added third; its ID is shown
        // upper-cased and its data as "-".
        assertEquals("D2E3F4A5B6C7|E3F4A5B6C7D8|0123456789AB|3|7|-", text(R.id.sensor1Mac) + "|" + text(R.id.sensor2Mac)
                + "|" + text(R.id.sensor3Mac) + "|" + text(R.id.sensor3Type) + "|" + text(R.id.sensor3Index) + "|"
                + text(R.id.sensor3Data));

        click(R.id.button_remove_all_sensor);
        toast("Remove all sensors OK");
        type(R.id.editIMEI, "351234567890123");
        click(R.id.button_add_trailer);
        toast("Add Trailer OK");
        type(R.id.nrfConfigEditText, "12");
        click(R.id.saveNrfConfig);
        toast("NRF Config Save OK!");
        refresh(R.id.button_refresh);
        // After Remove all, the first sensor row is hidden.
        assertEquals(View.GONE, view(R.id.sensor1Mac).getVisibility());
        assertEquals("12", text(R.id.nrfConfigEditText));
    }

    @Test
    public void unansweredRefreshAndConfigShowError() throws Exception {
        open(R.id.canButton);
        // The tracker goes silent after the screen is open, so both the refresh and the config
        // send fail.
        tracker.setAnswering(false);
        click(R.id.button_refresh);
        toast("Error");
        type(R.id.can1TypeData, "7");
        click(R.id.button_send_can1_config);
        toast("Config send Error");
    }

    @Test
    public void trackerUnpluggedBeforeItIsChosenGetsNoCommands() throws Exception {
        // The tracker was unplugged before it was chosen, so a refresh ends in the same Error
        // toast.
        open(R.id.gsmButton, true);
        click(R.id.refresh);
        toast("Error");
    }
}
