/*
 * Shows one work order's fields and, when the form opens empty, lets the user enter and submit a
 * new one. onCreate sets up a Retrofit client and the seven text fields, then checks the launching
 * intent for a parcelable WorkOrder under "WorkOrderData". If one is present, the fields are
 * filled from it and the save button is hidden; if not, every field is enabled and the button is
 * shown. The save button reaches createWorkOrder through onClick, which combines the form with the
 * user id and token stored in shared preferences, posts them and returns to UserHomeActivity on
 * success.
 */
package com.syrovio.devicetesterclone.workorder;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

import com.syrovio.devicetesterclone.R;
import com.syrovio.devicetesterclone.workorder.api.UserAPI;
import com.syrovio.devicetesterclone.workorder.models.WorkOrder;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class EditWorkOrder extends AppCompatActivity implements View.OnClickListener {
    private String token;
    public static final String SHARED_PREFS = "sharedPrefs";
    public static final String TOKEN = "token";
    public static final String USER_ID = "user_id";
    private static final String TAG = "Artronic";
    private EditText clientId, typeId, address, vin, vehicleModel, plates, notes; // WorkOrder values
    private Button saveWorkOrderData;
    private UserAPI userAPI;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.work_order_detail);

        /* Hidding the keyboard initially when the activity starts */
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(getString(R.string.api_url)) // Setting the base URL for the API
                .addConverterFactory(GsonConverterFactory.create()) // Reorganize Response JSON it GSON
                .build();

        userAPI = retrofit.create(UserAPI.class); // Setting the userAPI object as UserAPI.java class - preview UserAPI.java

        // Base initialization for each EditText
        clientId = findViewById(R.id.clientid_value);
        typeId = findViewById(R.id.typeid_value);
        address = findViewById(R.id.address_value);
        vin = findViewById(R.id.vin_value);
        vehicleModel = findViewById(R.id.vehicle_model_value);
        plates = findViewById(R.id.registration_plate_value);
        notes = findViewById(R.id.notes_value);

        saveWorkOrderData = findViewById(R.id.createWorkOrderData);

        // Setting onClickListener
        saveWorkOrderData.setOnClickListener(this);

        // If intent with passed parcle exists
        // Initialize the edit texts with values from intent
        try {
            // getParcelableExtra returns null when the extra is absent, which selects the create
            // branch below; any exception thrown while reading the extra or filling the views is
            // only logged.
            WorkOrder workOrder = getIntent().getParcelableExtra("WorkOrderData");

            if(workOrder != null) {
                // In view mode the fields keep whatever enabled state the layout gives them; only
                // the create branch enables them.
                saveWorkOrderData.setVisibility(View.GONE);

                // Setting prefilled values from intent
                fillWorkOrderData(workOrder);
            } else {
                clientId.setEnabled(true);
                typeId.setEnabled(true);
                address.setEnabled(true);
                vin.setEnabled(true);
                vehicleModel.setEnabled(true);
                plates.setEnabled(true);
                notes.setEnabled(true);
                saveWorkOrderData.setVisibility(View.VISIBLE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void fillWorkOrderData(WorkOrder workOrder) {
        try {
            // Numeric ids are turned into text with String.valueOf; a null text value from the
            // model leaves that field empty.
            clientId.setText(String.valueOf(workOrder.getClientID()));
            typeId.setText(String.valueOf(workOrder.getTypeID()));
            address.setText(workOrder.getAddress());
            vin.setText(workOrder.getVin());
            vehicleModel.setText(workOrder.getVehicle_model());
            plates.setText(workOrder.getRegistration_plate());
            notes.setText(workOrder.getNotes());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void createWorkOrder() {
        SharedPreferences sharedPreferences = getSharedPreferences(SHARED_PREFS, MODE_PRIVATE);
        // UserHomeActivity writes USER_ID to the same preferences file after it loads the user, so
        // it is empty until that has happened.
        String user_id = sharedPreferences.getString(USER_ID, "");

        token = getTokenFromStorage();
        String bearer = "Bearer " + token;

        WorkOrder workOrder = null;

        try {
            // The constructor takes the client id, user id and type id, then the five text fields.
            // Integer.parseInt throws on empty or non-numeric text, for example a blank client id
            // field or the empty default user id, and the catch only logs it, leaving workOrder
            // null.
            workOrder = new WorkOrder(
                Integer.parseInt(clientId.getText().toString()),
                Integer.parseInt(user_id),
                Integer.parseInt(String.valueOf(typeId.getText())),
                String.valueOf(address.getText()),
                String.valueOf(vin.getText()),
                String.valueOf(vehicleModel.getText()),
                String.valueOf(plates.getText()),
                String.valueOf(notes.getText())
            );
        } catch (Exception e) {
            e.printStackTrace();
        }

        Call<WorkOrder> call = userAPI.createWorkOrder(bearer.trim(), workOrder);
        call.enqueue(new Callback<WorkOrder>() {
            @Override
            public void onResponse(Call<WorkOrder> call, Response<WorkOrder> response) {
                // A reply that is not successful, like a network failure below, is only logged, so
                // the form stays open with its contents.
                if (!response.isSuccessful()) {
                    Log.d(TAG, "onResponse: Error " + response.code());
                    return;
                }

                Log.d(TAG, "onResponse: Proslo " + response.code() + "\n" + response.body());
                Intent intent = new Intent(EditWorkOrder.this, UserHomeActivity.class);
                // FLAG_ACTIVITY_CLEAR_TOP removes the activities above an existing
                // UserHomeActivity in the task, so pressing Back from the list no longer lands on
                // this form.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                startActivity(intent);
            }

            @Override
            public void onFailure(Call<WorkOrder> call, Throwable t) {
                Log.d(TAG, "onFailure: greska\n" + t.getCause() + "\n" + t.getMessage());
            }
        });
    }

    /* User get token from SP */
    private String getTokenFromStorage() {
        SharedPreferences sharedPreferences = getSharedPreferences(SHARED_PREFS, MODE_PRIVATE);
        return sharedPreferences.getString(TOKEN, ""); // Return the token from storage
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.createWorkOrderData:
                createWorkOrder();
                break;
            default:
                break;
        }
    }
}
