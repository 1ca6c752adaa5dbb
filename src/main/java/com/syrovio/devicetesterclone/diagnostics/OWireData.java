/*
 * Holds one sensor entry as strings, filled from "ows: " lines.
 */
package com.syrovio.devicetesterclone.diagnostics;

public class OWireData {
    String index;
    String status;
    String temperature;
    String id;
}
