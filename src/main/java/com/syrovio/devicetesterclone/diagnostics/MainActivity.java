package com.syrovio.devicetesterclone.diagnostics;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import com.syrovio.devicetesterclone.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the attached USB serial devices. A tap opens Main2Activity with that device's port.
 */
public class MainActivity extends AppCompatActivity {

    private final List<UsbDevice> mDevices = new ArrayList<>();
    private ArrayAdapter<String> mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        ListView deviceList = findViewById(R.id.deviceList);
        mAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
        deviceList.setAdapter(mAdapter);
        deviceList.setOnItemClickListener((parent, view, position, id) ->
                Main2Activity.show(this, new CdcAcmSerialDriver(mDevices.get(position)).getPorts().get(0)));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Devices may be plugged in or out while the screen is away, so the list is read again.
        UsbManager usbManager = (UsbManager) getSystemService(Context.USB_SERVICE);
        mDevices.clear();
        mDevices.addAll(usbManager.getDeviceList().values());
        mAdapter.clear();
        for (UsbDevice device : mDevices) {
            mAdapter.add(String.format("%s %04X:%04X", device.getDeviceName(), device.getVendorId(), device.getProductId()));
        }
    }
}
