/*
 * Screen that offers two ways to run diagnostics: one button opens MainActivity and the other
 * opens BLeActivity. Both buttons share this activity as their click listener, and onClick tells
 * them apart by view id.
 */
package com.syrovio.devicetesterclone;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;

import com.syrovio.devicetesterclone.diagnostics.BLeActivity;
import com.syrovio.devicetesterclone.diagnostics.MainActivity;

public class HomeActivity extends AppCompatActivity implements View.OnClickListener {
    Button bleButton, usbButton;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        //Display the layout
        setContentView(R.layout.activity_home);

        //Link the views
        bleButton = findViewById(R.id.bleButton);
        usbButton = findViewById(R.id.usbButton);

        //Setup the Listeners
        usbButton.setOnClickListener(this);
        bleButton.setOnClickListener(this);

    }

    @Override
    public void onClick(View v)
    {
        // Only the two buttons register this listener, so a click from any other view id matches
        // no case and does nothing.
        switch(v.getId()) {
            case R.id.usbButton:
                startActivity(new Intent(this, MainActivity.class));
                break;
            case R.id.bleButton:
                startActivity(new Intent(this, BLeActivity.class));
                break;
        }
    }
}
