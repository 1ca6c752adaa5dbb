/*
 * Inflates the menu layout, registers itself as click listener on every id in BUTTONS, and maps
 * the tapped id to a new fragment instance that a back-stack transaction puts in place.
 */
package com.syrovio.devicetesterclone.diagnostics;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.syrovio.devicetesterclone.R;

/**
 * Menu of the device functions. Each button replaces fragment_container with its function's
 * fragment, and Back returns here.
 */
public class DeviceFunctionFragment extends Fragment implements View.OnClickListener {

    /**
     * Every id here must exist in fragment_device_function, since onCreateView calls
     * setOnClickListener on each lookup result.
     */
    private static final int[] BUTTONS = {R.id.terminalButton, R.id.gsmButton, R.id.canButton,
            R.id.gpsButton, R.id.ioButton, R.id.rs232Button, R.id.oneWireButton, R.id.nrfButton};

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_device_function, container, false);
        for (int id : BUTTONS) {
            rootView.findViewById(id).setOnClickListener(this);
        }
        return rootView;
    }

    @Override
    public void onClick(View v) {
        Fragment function;
        switch (v.getId()) {
            case R.id.terminalButton: function = new TerminalFragment(); break;
            case R.id.gsmButton: function = new GsmFragment(); break;
            case R.id.canButton: function = new CanFragment(); break;
            case R.id.gpsButton: function = new GpsFragment(); break;
            case R.id.ioButton: function = new IOFragment(); break;
            case R.id.rs232Button: function = new RS232Fragment(); break;
            case R.id.oneWireButton: function = new OneWireFragment(); break;
            // nrfButton is handled by this default branch, so any other id registered here would
            // also open NrfFragment.
            default: function = new NrfFragment(); break;
        }
        // A fresh fragment is made per tap; addToBackStack lets Back undo the replace and show the
        // menu again.
        getParentFragmentManager().beginTransaction()
                .replace(R.id.fragment_container, function)
                .addToBackStack(null)
                .commit();
    }
}
