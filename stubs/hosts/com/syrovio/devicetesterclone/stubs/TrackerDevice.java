package com.syrovio.devicetesterclone.stubs;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

/**
 * Stands in for the tracker device that the diagnostics screens talk to over USB serial or BLE.
 * It keeps the tracker's settings and readings and answers each command line (ended by CR or LF)
 * with reply lines computed from that state, each ending in CRLF. A command it carries out ends
 * with "cmd_ok"; an unknown command or a bad value gets "cmd_err" and changes nothing. Settings
 * outlast a restart only once "config save" has stored them.
 */
public class TrackerDevice {

    /** What "config KEY,VALUE" may change: key, lowest and highest value (null: text), value at start. */
    private static final String[][] SETTINGS = {
            {"gaddress", null, null, "tracker.example.com"}, {"gport", "0", "65535", "5027"},
            {"gapn", null, null, "internet"}, {"guser", null, null, "web"}, {"gpass", null, null, "web"},
            {"gprs", "0", "7", "1"}, {"hbeat", "0", "65535", "300"},
            {"canm_term", "0", "1", "1"}, {"cans_term", "0", "1", "0"}, {"canm_type", "0", "255", "1"},
            {"cans_type", "0", "255", "3"}, {"canm_speed", "0", "255", "5"}, {"cans_speed", "0", "255", "2"},
            {"quality", "0", "7", "2"}, {"rquality", "0", "7", "3"}, {"gps_mode", "0", "1", "1"},
            {"pstore", "0", "1", "0"}, {"in_delta", "0", "134", "10"},
            {"uart1", "0", "255", "2"}, {"uart2", "0", "255", "0"}, {"owire", "0", "1", "0"},
    };

    /** Each query's reply, line by line: the query, the line's label, the state key whose value(s) follow it. */
    private static final String[][] QUERIES = {
            {"gsm_info", "IMEI: ", "imei"}, {"gsm_info", "Registration: ", "registration"},
            {"gsm_info", "Network name: ", "operator"}, {"gsm_info", "SignalQ: ", "signal"},
            {"gsm_info", "Address = ", "gaddress"}, {"gsm_info", "Port = ", "gport"},
            {"gsm_info", "APN = ", "gapn"}, {"gsm_info", "APN username = ", "guser"},
            {"gsm_info", "APN pass = ", "gpass"}, {"gsm_info", "GPRS enable = ", "gprs"},
            {"gsm_info", "Hearbeat = ", "hbeat"}, {"gsm_info", "current_time: ", "now"},
            {"gsm_info", "server_last_pack_time: ", "server_last"},
            {"can_info", "CanM termination = ", "canm_term"}, {"can_info", "CanS termination = ", "cans_term"},
            {"can_info", "CanM type = ", "canm_type"}, {"can_info", "CanS type = ", "cans_type"},
            {"can_info", "CanM speed override = ", "canm_speed"}, {"can_info", "CanS speed override = ", "cans_speed"},
            {"can_info", "current_time: ", "now"}, {"can_info", "can1_last_pack_time: ", "can1_last"},
            {"can_info", "can2_last_pack_time: ", "can2_last"}, {"can_info", "fuel_sensor_raw: ", "fuel_raw"},
            {"can_info", "fuel_sensor_filtered: ", "fuel_filtered"}, {"can_info", "rpm: ", "rpm"},
            {"can_info", "speed: ", "speed"}, {"can_info", "total_km: ", "total_km"},
            {"can_info", "hrTotal_km: ", "hr_total_km"}, {"can_info", "total_hour: ", "total_hour"},
            {"can_info", "fuel_level: ", "fuel_level"}, {"can_info", "total_fuel: ", "total_fuel"},
            {"can_info", "hrTotal_fuel: ", "hr_total_fuel"}, {"can_info", "calculated_level: ", "calculated_level"},
            {"can_info", "fuel_level_lit: ", "fuel_level_lit"},
            {"gps_info", "Gps status: ", "gps_status"}, {"gps_info", "Satellites: ", "satellites"},
            {"gps_info", "Dimension: ", "dimension"}, {"gps_info", "Quality: ", "quality"},
            {"gps_info", "QualityR: ", "rquality"}, {"gps_info", "Mode: ", "gps_mode"}, {"gps_info", "pStore: ", "pstore"},
            {"io_info", "ignition: ", "ignition"}, {"io_info", "supply_voltage: ", "supply"},
            {"io_info", "in: ", "inputs"}, {"io_info", "delta: ", "delta"}, {"io_info", "out: ", "outputs"},
            {"uart_info", "Uart1 = ", "uart1"}, {"uart_info", "Uart2 = ", "uart2"}, {"uart_info", "current_time: ", "now"},
            {"uart_info", "uart1_last_packet_time: ", "uart1_last"}, {"uart_info", "uart2_last_packet_time: ", "uart2_last"},
            {"uart_info", "rfid_id: ", "rfid"}, {"uart_info", "fuel_sensor_raw: ", "fuel_raw"},
            {"uart_info", "fuel_sensor_filtered: ", "fuel_filtered"},
            {"owire_info", "current_time: ", "now"}, {"owire_info", "ow_last_temp_time: ", "ow_last"},
            {"owire_info", "ows: ", "owire_sensors"}, {"owire_info", "ibutton: ", "ibutton"},
            {"owire_info", "ibutton_time: ", "ibutton_time"},
            {"nrf_info", "current_time: ", "now"}, {"nrf_info", "nrf_last_pack_time: ", "nrf_last"},
            {"nrf_info", "nrfs: ", "nrf_sensors"}, {"nrf_info", "NRF role = ", "role"},
            {"nrf_info", "nrf_tapa_imei: ", "tapa_imei"},
            {"config type", "Device type = ", "type"},
    };

    /** Seconds the device has been running when the stand-in starts; current_time counts on from here. */
    private static final int START_TIME = 7200;
    /** An analog input at or above this many millivolts reads as digital 1. */
    private static final int DIGITAL_HIGH_MV = 3000;

    private final Consumer<byte[]> output;
    private final long startNanos = System.nanoTime();
    private final StringBuilder line = new StringBuilder();
    private final Map<String, String> state = new HashMap<>();
    /** The settings as "config save" last stored them. */
    private final Map<String, String> saved = new HashMap<>();
    private boolean answering = true;
    /** Analog inputs 1 to 6 in millivolts. */
    private final int[] inputMv = {12480, 0, 4870, 150, 0, 9020};
    /** 1-Wire slots 0 to 7: 16-character sensor id and temperature; an all-zero id is an empty slot. */
    private final String[][] oneWire = {
            {"28FF4A1B22170345", "21.5"}, {"28FF0C3D41160398", "4.0"}, {"28FF9B2E0317047A", "-18.5"},
            {"28FF61A4B2160511", "22.0"}, {"0000000000000000", "0.0"}, {"0000000000000000", "0.0"},
            {"0000000000000000", "0.0"}, {"0000000000000000", "0.0"}};
    /** Paired NRF sensors in the device's order: 12-character id, type, index, last reading. */
    private final List<String[]> nrfSensors = new ArrayList<>(Arrays.asList(
            new String[]{"C1A2B3C4D5E6", "1", "1", "4.5'C"},
            new String[]{"D2E3F4A5B6C7", "1", "2", "-17.8'C"},
            new String[]{"E3F4A5B6C7D8", "4", "3", "1"}));

    public TrackerDevice(Consumer<byte[]> output) {
        this.output = output;
        for (String[] setting : SETTINGS) {
            state.put(setting[0], setting[3]);
            saved.put(setting[0], setting[3]);
        }
        String[][] readings = {
                {"imei", "358240051111110"}, {"registration", "home"}, {"operator", "NetOne"}, {"signal", "21"},
                {"server_last", "7155"}, {"can1_last", "7197"}, {"can2_last", "0"},
                {"fuel_raw", "2380"}, {"fuel_filtered", "2374"}, {"rpm", "1450"}, {"speed", "62"},
                {"total_km", "184320"}, {"hr_total_km", "184320.455"}, {"total_hour", "5120"},
                {"fuel_level", "64"}, {"total_fuel", "52210"}, {"hr_total_fuel", "52210.5"},
                {"calculated_level", "63"}, {"fuel_level_lit", "256"},
                {"gps_status", "fix"}, {"satellites", "9"}, {"dimension", "3D"},
                {"ignition", "on"}, {"supply", "12650 mV"}, {"out0", "0"}, {"out1", "0"},
                {"in1", "1,1,0"}, {"in2", "0,0,0"}, {"in3", "3,0,1"}, {"in4", "0,0,1"}, {"in5", "0,0,0"}, {"in6", "1,0,1"},
                {"uart1_last", "7070"}, {"uart2_last", "0"}, {"rfid", "0A1B2C3D"},
                {"ibutton", "01A2B3C4D5E6"}, {"ibutton_time", "6600"}, {"ow_last", "0"},
                {"nrf_last", "7180"}, {"role", "1"}, {"tapa_imei", "none"}, {"type", "TR-400"}};
        for (String[] reading : readings) {
            state.put(reading[0], reading[1]);
        }
    }

    /**
     * Bytes from the phone, in any chunking. Each complete line is one command.
     */
    public synchronized void receive(byte[] data) {
        for (byte b : data) {
            if (b == '\r' || b == '\n') {
                if (line.length() > 0) {
                    answer(line.toString().trim());
                }
                line.setLength(0);
            } else {
                line.append((char) (b & 0xFF));
            }
        }
    }

    /**
     * A hung tracker (false) hears commands but neither carries them out nor answers.
     */
    public synchronized void setAnswering(boolean answering) {
        this.answering = answering;
    }

    /**
     * The tracker is switched off and on: its settings go back to those last saved.
     */
    public synchronized void restart() {
        state.putAll(saved);
    }

    private void answer(String command) {
        if (!answering) {
            return;
        }
        boolean query = false;
        for (String[] row : QUERIES) {
            if (row[0].equals(command)) {
                query = true;
                for (String value : values(row[2])) {
                    send(row[1] + value);
                }
            }
        }
        send(query || execute(command) ? "cmd_ok" : "cmd_err");
    }

    private void send(String reply) {
        output.accept((reply + "\r\n").getBytes(StandardCharsets.ISO_8859_1));
    }

    private int now() {
        return START_TIME + (int) ((System.nanoTime() - startNanos) / 1_000_000_000L);
    }

    /** The value(s) a query line shows for one state key; lists give one line each. */
    private List<String> values(String key) {
        List<String> lines = new ArrayList<>();
        int now = now();
        switch (key) {
            case "now":
                lines.add(String.valueOf(now));
                break;
            case "delta": // the setting counts 150 ms steps, the reply gives milliseconds
                lines.add(String.valueOf(Integer.parseInt(state.get("in_delta")) * 150));
                break;
            case "outputs":
                lines.add(state.get("out0") + ", " + state.get("out1"));
                break;
            case "inputs": // number, analog value, in use, digital status, mode, contact dependency
                for (int i = 1; i <= inputMv.length; i++) {
                    String[] in = state.get("in" + i).split(",");
                    lines.add(i + ", " + inputMv[i - 1] + " mV, " + in[2] + ", "
                            + (inputMv[i - 1] >= DIGITAL_HIGH_MV ? 1 : 0) + ", " + in[0] + ", " + in[1]);
                }
                break;
            case "ow_last": // with 1-Wire on, the temperatures are read every 10 s
                lines.add(state.get("owire").equals("1") ? String.valueOf(now - now % 10) : state.get(key));
                break;
            case "owire_sensors": // slot, index, temperature, id, status
                for (int i = 0; state.get("owire").equals("1") && i < oneWire.length; i++) {
                    boolean present = !oneWire[i][0].matches("0+");
                    lines.add(i + ", " + (i + 1) + ", " + oneWire[i][1] + ", " + oneWire[i][0] + ", " + (present ? 1 : 0));
                }
                break;
            case "nrf_sensors": // ordinal, id, type, index, reading
                for (int i = 0; i < nrfSensors.size(); i++) {
                    lines.add(i + ", " + String.join(", ", nrfSensors.get(i)));
                }
                break;
            default:
                lines.add(state.get(key));
        }
        return lines;
    }

    /** Carries out a command that is not a query; false when it is unknown or a value is bad. */
    private boolean execute(String command) {
        String[] args = command.split(",", -1);
        switch (args[0]) {
            case "config save":
                saved.replaceAll((key, value) -> state.get(key));
                return true;
            case "nrf_save_id":
                return true;
            case "gsm gprs": // connects to the server at once
                state.put("server_last", String.valueOf(now()));
                return true;
            case "out_set":
                return args.length == 3 && number(args[1], 0, 1) != null && set("out" + number(args[1], 0, 1), number(args[2], 0, 1));
            case "config input":
                return args.length == 5 && number(args[1], 1, 6) != null && number(args[2], 0, 3) != null
                        && number(args[3], 0, 1) != null && number(args[4], 0, 1) != null
                        && set("in" + number(args[1], 1, 6), number(args[2], 0, 3) + "," + number(args[3], 0, 1) + "," + number(args[4], 0, 1));
            case "nrf_role":
                return args.length == 2 && set("role", number(args[1], 0, 30));
            case "nrf_tapa_imei":
                return args.length == 3 && args[1].equals("set") && args[2].matches("[0-9]{15}") && set("tapa_imei", args[2]);
            case "nrf_add_id":
                if (args.length != 4 || !args[1].matches("[0-9A-F]{12}") || number(args[2], 0, 50) == null
                        || number(args[3], 0, 255) == null) {
                    return false;
                }
                nrfSensors.removeIf(sensor -> sensor[0].equals(args[1]));
                if (nrfSensors.size() == 32) {
                    return false;
                }
                nrfSensors.add(new String[]{args[1], number(args[2], 0, 50), number(args[3], 0, 255), "-"});
                return true;
            case "nrf_del_id": // the all-zero id removes every sensor
                if (args.length == 2 && args[1].equals("000000000000")) {
                    nrfSensors.clear();
                    return true;
                }
                return args.length == 2 && nrfSensors.removeIf(sensor -> sensor[0].equals(args[1]));
        }
        if (args[0].startsWith("config ") && args.length > 1) {
            for (String[] setting : SETTINGS) {
                if (args[0].equals("config " + setting[0])) {
                    String value = command.substring(command.indexOf(',') + 1);
                    if (setting[1] != null) {
                        value = number(value, Integer.parseInt(setting[1]), Integer.parseInt(setting[2]));
                    }
                    return set(setting[0], value);
                }
            }
        }
        return false;
    }

    /** Stores a value; false, changing nothing, when the value is null (bad). */
    private boolean set(String key, String value) {
        if (value != null) {
            state.put(key, value);
        }
        return value != null;
    }

    /** The whole number written in text (a fraction like "10.0" counts when it is whole), or null outside min..max. */
    private static String number(String text, int min, int max) {
        try {
            double value = Double.parseDouble(text.trim());
            long whole = Math.round(value);
            return Math.abs(value - whole) < 1e-6 && whole >= min && whole <= max ? String.valueOf(whole) : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
