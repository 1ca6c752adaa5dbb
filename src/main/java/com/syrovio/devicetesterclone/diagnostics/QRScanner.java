/*
 * Starts a QR-only scan as soon as it is created, then hands any scanned text on to Main2Activity
 * and closes itself.
 */
package com.syrovio.devicetesterclone.diagnostics;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

/**
 * Scans a sensor's QR code, then opens Main2Activity with the code in the NRF_TAG extra, which
 * shows it in NrfFragment.
 */
public class QRScanner extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        IntentIntegrator integrator = new IntentIntegrator(this);
        // Scanning runs in ScanActivity, with rotation allowed, instead of the library's default
        // capture screen.
        integrator.setCaptureActivity(ScanActivity.class);
        integrator.setOrientationLocked(false);
        integrator.setDesiredBarcodeFormats(IntentIntegrator.QR_CODE);
        integrator.setPrompt("Scanning QR code");
        integrator.initiateScan();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // parseActivityResult returns null for request codes that are not the scanner's, and the
        // contents are null when the scan was cancelled.
        IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
        if (result != null && result.getContents() != null) {
            startActivity(new Intent(this, Main2Activity.class).putExtra("NRF_TAG", result.getContents()));
        }
        // Runs on every result, so a cancelled scan just closes this screen.
        finish();
    }
}
