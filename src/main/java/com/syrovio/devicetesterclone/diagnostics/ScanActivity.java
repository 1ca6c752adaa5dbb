/*
 * Barcode scanning screen that takes all its behaviour from the library's CaptureActivity.
 */
package com.syrovio.devicetesterclone.diagnostics;

import com.journeyapps.barcodescanner.CaptureActivity;

public class ScanActivity extends  CaptureActivity {
}
