/*
 * Drives each DeviceFunction's parser with made-up reply lines and asserts the fields it fills,
 * the values it leaves unset, the exceptions it lets through and what its reset keeps. Most tests
 * feed lines through the parse helper, which joins them with CRLF into one chunk for a fresh
 * TerminalParser; the first test works one parser across several chunks.
 */
package com.syrovio.devicetesterclone.diagnostics;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The rules the diagnostics screens read the tracker's replies by: line splitting, each function's
 * reply parsing and the "ago" texts.
 */
@RunWith(RobolectricTestRunner.class)
public class ReplyParsingTest {

    /** Feeds lines, one chunk, to a function; returns the count of lines it took. */
    private static int parse(DeviceFunction function, String... lines) {
        // A fresh parser per call, so its count starts at zero; the context is null here, while
        // the overflow test passes the application context.
        return new TerminalParser(null).parseLine((String.join("\r\n", lines) + "\r\n").getBytes(), function);
    }

    @Test
    public void terminalParserSplitsLinesAcrossChunksAndDropsAnOverflowingLine() {
        List<String> lines = new ArrayList<>();
        DeviceFunction function = new DeviceFunction() {
            public boolean checkSupportedResponseList(String line) {
                lines.add(line);
                return !line.startsWith("?");
            }

            public int getNumOfResponses() {
                return 0;
            }
        };
        TerminalParser parser = new TerminalParser(RuntimeEnvironment.getApplication());
        // The count returned is cumulative for the parser: 1 after this chunk, 2 after the next,
        // since "?" is passed on but rejected and "Sig" is held until its line ends.
        assertEquals(1, parser.parseLine("IMEI: 1\r\nSig".getBytes(), function));
        // LF followed by CR, and a lone CR, each end a line without producing an empty one.
        assertEquals(2, parser.parseLine("nalQ: 9\n\r?\r".getBytes(), function));
        assertEquals(Arrays.asList("IMEI: 1", "SignalQ: 9", "?"), lines);

        parser.parseLine("half".getBytes(), function);
        // Reset drops the held "half" and the count, so the next line comes through alone and the
        // count is 1 again.
        parser.resetParserData();
        assertEquals(1, parser.parseLine("cmd_ok\n".getBytes(), function));
        assertEquals("cmd_ok", lines.get(3));

        char[] longLine = new char[256];
        Arrays.fill(longLine, 'a');
        // 255 characters still fit in a line; the count goes from 1 to 2.
        assertEquals(2, parser.parseLine((new String(longLine, 0, 255) + "\n").getBytes(), function));
        assertEquals(255, lines.get(4).length());
        // A 256-character line overflows: neither it nor "lost" later in the same chunk reaches
        // the function, the count stays 2, and the next chunk parses normally.
        assertEquals(2, parser.parseLine((new String(longLine, 0, 256) + "\nlost\n").getBytes(), function));
        assertEquals(3, parser.parseLine("kept\n".getBytes(), function));
        assertEquals("kept", lines.get(5));
        // The overflow toast is shown through the main looper, so it is idled before the check.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Line Buffer Overflow", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void gsmTakesTheTextAfterTheMarkerAndSplitsTheGprsBits() {
        GsmDeviceFunction gsm = new GsmDeviceFunction();
        gsm.resetGsmData();
        // Seven lines, six taken: "nothing known" matches no reply.
        assertEquals(6, parse(gsm, "IMEI: 358240051111110", "APN username = web user", "APN = internet",
                "GPRS enable = 6", "current_time: 7200", "cmd_ok", "nothing known"));
        assertEquals("358240051111110", gsm.gsmIMEI);
        assertEquals("web user", gsm.gsmApnUser);
        assertEquals("internet", gsm.gsmAPN);
        // GPRS enable = 6 splits into its bits: 6 & 1 = 0 home, 6 & 2 = 2 roaming, 6 & 4 = 4 EU
        // roaming.
        assertEquals(0, gsm.gsmGprsHomeEnable);
        assertEquals(2, gsm.gsmGprsRoamEnable);
        assertEquals(4, gsm.gsmGprsEURoamEnable);
        assertEquals(7200, gsm.currentTime);
        assertEquals(1, gsm.cmdOkCounter);
        parse(gsm, "server_last_pack_time: soon");
        // A non-numeric time is stored as -1 instead of throwing.
        assertEquals(-1, gsm.lastPacketTime);
    }

    @Test
    public void canKeepsUnreadValuesAndCountsRepliesByFuelSensor() {
        CanDeviceFunction can = new CanDeviceFunction();
        // -1 before the fuel sensor kind is known; it becomes 19 after fuel_sens and 20 after
        // fuel_sensor_raw.
        assertEquals(-1, can.getNumOfResponses());
        parse(can, "CanM type = 7", "CanS type = x", "hrTotal_km: 184320.455", "speed: 62", "fuel_sens: none");
        assertEquals(7, can.canMType);
        // An unparsable type stays -1, and totalKm stays null as only hrTotal_km was sent.
        assertEquals(-1, can.canSType);
        assertEquals("184320.455", can.hrTotalKm);
        assertNull(can.totalKm);
        assertEquals("62", can.speedData);
        assertEquals(19, can.getNumOfResponses());
        parse(can, "fuel_sensor_raw: 2380");
        assertEquals(20, can.getNumOfResponses());
        can.resetCanData();
        assertNull(can.speedData);
        assertEquals(-1, can.canMType);
    }

    @Test
    public void gpsTellsQualityFromQualityRAndNarrowsTheMode() {
        GpsDeviceFunction gps = new GpsDeviceFunction();
        parse(gps, "QualityR: 3", "Quality: 2", "Mode: 300", "pStore: 0");
        assertEquals("3", gps.gpsQualityR);
        assertEquals("2", gps.gpsQuality);
        // The test narrows the mode to a byte: 300 − 256 = 44.
        assertEquals(44, (byte) gps.gpsModeEnable);
        assertEquals("0", gps.gpspStore);
        // Unlike the GSM times, a non-numeric mode throws.
        assertThrows(NumberFormatException.class, () -> parse(gps, "Mode: on"));
    }

    @Test
    public void ioScalesVoltagesAndFilesEachInputByItsNumber() {
        IODeviceFunction io = new IODeviceFunction();
        assertEquals(4, parse(io, "supply_voltage: 12345 mV", "in: 2, 4567 mV, 1, 0, 3, 1", "delta: 1500", "cmd_ok"));
        // 12345 mV shows as 12.3 and 4567 mV as 4.6, in one-decimal volts.
        assertEquals("12.3", io.supplyVoltage);
        assertEquals(Arrays.asList("4.6"), io.analogInputs);
        assertEquals(Arrays.asList("0"), io.digitalStatus);
        // Input 2 is filed at index 1 of six slots; the other slots keep -1, and input 7 falls out
        // of bounds.
        assertArrayEquals(new int[]{-1, 1, -1, -1, -1, -1}, io.isAnalogInUse);
        assertArrayEquals(new int[]{-1, 3, -1, -1, -1, -1}, io.digitalMode);
        assertArrayEquals(new int[]{-1, 1, -1, -1, -1, -1}, io.contactDependency);
        assertEquals("1500", io.delta);
        assertThrows(ArrayIndexOutOfBoundsException.class, () -> parse(io, "in: 7, 0 mV, 0, 0, 0, 0"));
        io.resetIOData();
        assertTrue(io.analogInputs.isEmpty() && io.digitalStatus.isEmpty());
        assertEquals(-1, io.digitalMode[1]);
        assertNull(io.delta);
    }

    @Test
    public void rs232NeedsWholeNumbers() {
        RS232DeviceFunction rs = new RS232DeviceFunction();
        parse(rs, "Uart1 = 4", "uart1_last_packet_time: 880", "rfid_id: 0A1B2C3D", "cmd_ok");
        assertEquals(4, rs.uart1Type);
        assertEquals(880, rs.uart1LastPacket);
        assertEquals("0A1B2C3D", rs.rfid);
        assertEquals(1, rs.cmdOkCounter);
        // An empty type throws and leaves uart2Type at -1.
        assertThrows(NumberFormatException.class, () -> parse(rs, "Uart2 = "));
        assertEquals(-1, rs.uart2Type);
    }

    @Test
    public void oneWireFilesSensorsBySlotAndMarksBadIds() {
        OneWireDeviceFunction ow = new OneWireDeviceFunction();
        parse(ow, "ows: 2, 3, 21.5, 28FF4A1B22170345, 1", "ows: 4, 5, 7.0, 28FF, 1", "ows: 8, 9, 1.0, 28FF0C3D41160398, 1",
                "ibutton_time: 6600", "ibutton: 01A2B3C4D5E6");
        OWireData sensor = ow.sensors[2];
        assertEquals("3|21.5|28FF4A1B22170345|1", sensor.index + "|" + sensor.temperature + "|" + sensor.id + "|" + sensor.status);
        sensor = ow.sensors[4];
        // A too-short id marks slot 4 with index -1, temperature -100, id "Error" and status 0.
        assertEquals("-1|-100|Error|0", sensor.index + "|" + sensor.temperature + "|" + sensor.id + "|" + sensor.status);
        // The slot 8 line is dropped without an error, leaving two filled slots.
        assertEquals(2, Arrays.stream(ow.sensors).filter(s -> s != null).count());
        assertEquals(6600, ow.iButtonTime);
        assertEquals("01A2B3C4D5E6", ow.iButtonId);
        ow.resetOneWireData();
        // Reset leaves the sensor slots as they were.
        assertEquals("28FF4A1B22170345", ow.sensors[2].id);
    }

    @Test
    public void nrfTakesFiveTokenSensorLinesAndHidesThemOnReset() {
        NrfDeviceFunction nrf = new NrfDeviceFunction();
        parse(nrf, "nrfs: 0, C1A2B3C4D5E6, 1, 2, 4.5'C", "nrfs: 1, C1A2B3C4D5, 4, 3, 1", "nrfs: 2, E3F4A5B6C7D8, 4, 3",
                "nrfs: 32, E3F4A5B6C7D8, 4, 3, 1", "NRF role = 12", "nrf_last_pack_time: 7180");
        SensorData sensor = nrf.sensors[0];
        // The 'C suffix of the data is turned into the degree sign.
        assertEquals("C1A2B3C4D5E6|1|2|4.5\u00b0C", sensor.mac + "|" + sensor.type + "|" + sensor.index + "|" + sensor.data);
        assertEquals("Error", nrf.sensors[1].mac);
        assertEquals("1", nrf.sensors[1].data);
        // The four-token line for slot 2 and the slot 32 line are not stored, while the short MAC
        // still fills slot 1 with "Error".
        assertEquals(2, Arrays.stream(nrf.sensors).filter(s -> s != null).count());
        assertEquals(12, nrf.role);
        assertEquals(7180, nrf.nrfLastPacketTime);
        nrf.resetNrfData();
        // Reset sets the MAC of a valid slot to "0" but leaves the error slot, and role goes back
        // to -1.
        assertEquals("0", nrf.sensors[0].mac);
        assertEquals("Error", nrf.sensors[1].mac);
        assertEquals(-1, nrf.role);
    }

    @Test
    public void timeUtilWritesSecondsMinutesAndHours() {
        assertEquals("00 sec ago", TimeUtil.timeFormat(0));
        assertEquals("59 sec ago", TimeUtil.timeFormat(59));
        assertEquals("01 min 00 sec ago", TimeUtil.timeFormat(60));
        assertEquals("59 min 59 sec ago", TimeUtil.timeFormat(3599));
        // 3725 s = 1 h + 2 min + 5 s, each part padded to two digits.
        assertEquals("01 hr 02 min 05 sec ago", TimeUtil.timeFormat(3725));
    }
}
