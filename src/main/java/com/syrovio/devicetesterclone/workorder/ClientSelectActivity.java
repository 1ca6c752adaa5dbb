/*
 * Shows the signed-in user's clients in a list, and a search box narrows that list by name.
 * onCreate builds a Retrofit client for the API base URL and starts getAllClients. getAllClients
 * reads the stored token, sends it as a bearer header and, on a successful reply, wraps the
 * returned list in a ClientListAdapter on the list view. The search listener filters only once
 * that adapter exists, so typing before the reply arrives does nothing. onClick sends the two
 * buttons to defaultClientId and proceed.
 */
package com.syrovio.devicetesterclone.workorder;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;

import com.syrovio.devicetesterclone.R;
import com.syrovio.devicetesterclone.workorder.api.UserAPI;
import com.syrovio.devicetesterclone.workorder.models.Client;

import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class ClientSelectActivity extends AppCompatActivity implements View.OnClickListener {
    private String token;
    public static final String SHARED_PREFS = "sharedPrefs";
    public static final String TOKEN = "token";
    private static final String TAG = "Artronic";
    private ListView ls; // ListView for clients
    private SearchView searchView; // Search client by name
    private Button defaultClient, nextPart;
    private EditText clientName;
    /**
     * Stays null until getAllClients receives a successful reply, so both search callbacks check
     * it before filtering.
     */
    private ClientListAdapter adapter;
    private UserAPI userAPI;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.client_select);

        /* Hidding the keyboard initially when the activity starts */
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        ls = findViewById(R.id.clientsList);
        searchView = findViewById(R.id.searchClients);
        defaultClient = findViewById(R.id.defaultClient);
        nextPart = findViewById(R.id.next);

        // Setting onClickListeners
        defaultClient.setOnClickListener(this);
        nextPart.setOnClickListener(this);

        // The base URL comes from a string resource, and Gson turns the JSON reply into the List
        // of Client objects that getClients declares.
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(getString(R.string.api_url)) // Setting the base URL for the API
                .addConverterFactory(GsonConverterFactory.create()) // Reorganize Response JSON it GSON
                .build();

        userAPI = retrofit.create(UserAPI.class); // Setting the userAPI object as UserAPI.java class - preview UserAPI.java

        getAllClients();

        // The adapter is only set once the clients have been loaded
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String s) {
                if (adapter != null) {
                    // Filtering goes through the adapter's Filter, which runs asynchronously and
                    // updates the list when it finishes.
                    adapter.getFilter().filter(s);
                }
                // Returning false leaves the SearchView free to run its own default handling after
                // the listener.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String s) {
                if (adapter != null) {
                    adapter.getFilter().filter(s);
                }
                return false;
            }
        });
    }

    private void defaultClientId() {

    }

    private void proceed() {

    }

    private void getAllClients() {
        // The token is read fresh on each call; with nothing stored it is empty, so the header
        // becomes "Bearer " and trim() cuts it to "Bearer".
        token = getTokenFromStorage();
        String bearer = "Bearer " + token;

        Call<List<Client>> call = userAPI.getClients(bearer.trim());
        // enqueue runs the request off the main thread and delivers the callbacks on it, so the
        // views can be touched directly inside them.
        call.enqueue(new Callback<List<Client>>() {
            @Override
            public void onResponse(Call<List<Client>> call, Response<List<Client>> response) {
                if (!response.isSuccessful()) {
                    Log.d(TAG, "onResponse: Error " + response.code());
                    Toast.makeText(ClientSelectActivity.this, response.message(), Toast.LENGTH_SHORT).show();
                    return;
                }
                // A new adapter replaces any earlier one, so each successful load rebuilds the
                // list from the reply.
                adapter = new ClientListAdapter(response.body(), ClientSelectActivity.this);
                ls.setAdapter(adapter);
            }

            @Override
            public void onFailure(Call<List<Client>> call, Throwable t) {
                Log.d(TAG, "onFailure: greska\n" + t.getCause() + "\n" + t.getMessage());
                Toast.makeText(ClientSelectActivity.this, t.getMessage(), Toast.LENGTH_SHORT).show();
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
            case R.id.defaultClient:
                defaultClientId();
                break;
            case R.id.next:
                proceed();
                break;
            default:
                break;
        }
    }
}
