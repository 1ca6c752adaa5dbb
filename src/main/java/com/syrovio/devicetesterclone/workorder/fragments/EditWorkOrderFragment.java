/*
 * Builds a new work order from seven form fields plus the stored user id and posts it with the
 * stored bearer token. onCreateView finds and enables the fields, wires the create button and
 * builds the Retrofit client; that button runs createWorkOrder, which parses the numeric fields
 * first and sends only when all three parse. A successful reply returns to UserHomeActivity, and
 * every error is only logged.
 */
package com.syrovio.devicetesterclone.workorder.fragments;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.fragment.app.Fragment;

import com.syrovio.devicetesterclone.R;
import com.syrovio.devicetesterclone.workorder.UserHomeActivity;
import com.syrovio.devicetesterclone.workorder.api.UserAPI;
import com.syrovio.devicetesterclone.workorder.models.WorkOrder;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/* Second step of WorkorderCreation: the work order form, saved as a new work order like EditWorkOrder does */
public class EditWorkOrderFragment extends Fragment implements View.OnClickListener {
    /**
     * Preference file and keys that createWorkOrder reads the token and the user id from.
     */
    public static final String SHARED_PREFS = "sharedPrefs";
    public static final String TOKEN = "token";
    public static final String USER_ID = "user_id";
    private static final String TAG = "Artronic";
    private EditText clientId, typeId, address, vin, vehicleModel, plates, notes; // WorkOrder values
    private UserAPI userAPI;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.work_order_detail, container, false);

        clientId = view.findViewById(R.id.clientid_value);
        typeId = view.findViewById(R.id.typeid_value);
        address = view.findViewById(R.id.address_value);
        vin = view.findViewById(R.id.vin_value);
        vehicleModel = view.findViewById(R.id.vehicle_model_value);
        plates = view.findViewById(R.id.registration_plate_value);
        notes = view.findViewById(R.id.notes_value);

        // The fields start read-only, as work_order_detail also shows existing orders
        for (EditText field : new EditText[] { clientId, typeId, address, vin, vehicleModel, plates, notes }) {
            field.setEnabled(true);
        }
        view.findViewById(R.id.createWorkOrderData).setOnClickListener(this);

        // The client is built on each onCreateView from the api_url string, with Gson turning
        // WorkOrder to and from JSON.
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(getString(R.string.api_url))
                .addConverterFactory(GsonConverterFactory.create())
                .build();

        userAPI = retrofit.create(UserAPI.class);

        return view;
    }

    private void createWorkOrder() {
        SharedPreferences sp = getActivity().getSharedPreferences(SHARED_PREFS, Context.MODE_PRIVATE);
        // With no stored token this is "Bearer ", which the trim() below turns into "Bearer".
        String bearer = "Bearer " + sp.getString(TOKEN, "");
        WorkOrder workOrder;

        try {
            // Client id, user id and type id must parse as int; for example "12a" in the client
            // field, or no stored user id (read as ""), throws and nothing is sent.
            workOrder = new WorkOrder(
                Integer.parseInt(clientId.getText().toString()),
                Integer.parseInt(sp.getString(USER_ID, "")),
                Integer.parseInt(typeId.getText().toString()),
                address.getText().toString(),
                vin.getText().toString(),
                vehicleModel.getText().toString(),
                plates.getText().toString(),
                notes.getText().toString()
            );
        } catch (NumberFormatException e) {
            Log.d(TAG, "createWorkOrder: not a number " + e.getMessage());
            // Returning here leaves the form as typed, with no message shown to the user.
            return;
        }

        // enqueue sends in the background and returns at once; one of the two callbacks runs when
        // the call ends.
        userAPI.createWorkOrder(bearer.trim(), workOrder).enqueue(new Callback<WorkOrder>() {
            @Override
            public void onResponse(Call<WorkOrder> call, Response<WorkOrder> response) {
                // A non-2xx status is only logged and the form stays open.
                if (!response.isSuccessful()) {
                    Log.d(TAG, "onResponse: Error " + response.code());
                    return;
                }

                Intent intent = new Intent(getActivity(), UserHomeActivity.class);
                // CLEAR_TOP finishes the activities above an existing UserHomeActivity in the
                // task, so this form does not stay behind it.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            }

            @Override
            public void onFailure(Call<WorkOrder> call, Throwable t) {
                // Network or conversion failures are logged with their cause and message only.
                Log.d(TAG, "onFailure: greska\n" + t.getCause() + "\n" + t.getMessage());
            }
        });
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.createWorkOrderData) {
            createWorkOrder();
        }
    }
}
