/*
 * Top-level menu of the app: the diagnostics button opens HomeActivity, where the USB or BLE test
 * is then chosen, and the workorder button opens AuthActivity. One click handler serves both
 * buttons and routes by view id.
 */
package com.syrovio.devicetesterclone;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;

import com.syrovio.devicetesterclone.workorder.AuthActivity;

public class MainMenuActivity extends AppCompatActivity implements View.OnClickListener {
    Button diagnostic, workorder;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_menu);

        // Link views
        diagnostic = findViewById(R.id.diagnostics);
        workorder = findViewById(R.id.workorder);

        //Setup the Listeners
        diagnostic.setOnClickListener(this);
        workorder.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Ids other than the two registered buttons fall through the switch without starting
        // anything.
        switch(v.getId()){
            case R.id.diagnostics:
                startActivity(new Intent(this, HomeActivity.class));
                break;
            case R.id.workorder:
                startActivity(new Intent(this, AuthActivity.class));
                break;
        }
    }

}
