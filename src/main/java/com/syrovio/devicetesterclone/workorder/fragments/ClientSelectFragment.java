/*
 * Shows a searchable list of clients fetched from the server. When the view is created, it builds
 * a Retrofit client from the api_url string resource, reads the saved token from shared
 * preferences and requests the client list asynchronously. On success, the list is wrapped in a
 * ClientListAdapter and attached to the ListView. The search box filters through that adapter,
 * which stays null until the response arrives, so anything typed earlier is ignored. The two
 * buttons only log their clicks.
 */
package com.syrovio.devicetesterclone.workorder.fragments;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;

import com.syrovio.devicetesterclone.R;
import com.syrovio.devicetesterclone.workorder.ClientListAdapter;
import com.syrovio.devicetesterclone.workorder.api.UserAPI;
import com.syrovio.devicetesterclone.workorder.models.Client;

import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class ClientSelectFragment extends Fragment implements View.OnClickListener {
    private final String TAG = "Fieldtest";
    private UserAPI userAPI;
    private String token;

    /**
     * Name of the preferences file and the key under which the token string is read.
     */
    public static final String SHARED_PREFS = "sharedPrefs";
    public static final String TOKEN = "token";

    private SearchView searchView;
    private ListView ls;
    private ClientListAdapter adapter;

    private Button defaultClient,submitClient;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_client_select, container, false);

        searchView = view.findViewById(R.id.searchClients);
        ls = view.findViewById(R.id.clientsList);
        defaultClient = view.findViewById(R.id.defaultClient);
        defaultClient.setOnClickListener(this);

        submitClient = view.findViewById(R.id.next);
        submitClient .setOnClickListener(this);

        // A new Retrofit instance is built on every onCreateView, so each recreation of the view
        // also fetches the clients again.
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(getString(R.string.api_url))
                .addConverterFactory(GsonConverterFactory.create())
                .build();

        userAPI = retrofit.create(UserAPI.class);

        getAllClients();

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String s) {
                // The adapter is only set once the clients have been loaded
                if (adapter != null) {
                    adapter.getFilter().filter(s);
                }

                // Returning false leaves the SearchView's default submit handling in place.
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

        return view;
    }

    private void getAllClients(){
        token = getTokenFromStorage();
        // When no token is saved, the stored value comes back empty, so trim leaves only the word
        // Bearer; the request is still sent.
        String authToken = "Bearer " + token;

        Call<List<Client>> call = userAPI.getClients(authToken.trim());

        call.enqueue(new Callback<List<Client>>() {
            @Override
            public void onResponse(Call<List<Client>> call, Response<List<Client>> response) {
                // A non-success status shows the HTTP message as a toast and leaves the list and
                // adapter untouched, so search stays inactive.
                if (!response.isSuccessful()) {
                    Log.d(TAG, "onResponse: Error " + response.code());
                    Toast.makeText(getActivity(), response.message(), Toast.LENGTH_SHORT).show();
                    return;
                }

                // Creating the adapter here is what makes filtering work. The body is passed on as
                // received, without a null check.
                adapter = new ClientListAdapter(response.body(),getActivity());
                ls.setAdapter(adapter);

            }

            @Override
            public void onFailure(Call<List<Client>> call, Throwable t) {
                Log.d(TAG, "onFailure: greska\n" + t.getCause() + "\n" + t.getMessage());
                Toast.makeText(getActivity(), t.getMessage(), Toast.LENGTH_SHORT).show();
            }
        });
    }

    private String getTokenFromStorage() {
        // getActivity() is dereferenced directly, so this relies on the fragment being attached
        // when getAllClients runs.
        SharedPreferences sp = getActivity().getSharedPreferences(SHARED_PREFS, Context.MODE_PRIVATE);
        return sp.getString(TOKEN, "");
    }

    @Override
    public void onClick(View view) {
        // Both buttons only log for now; selecting a client and moving on are not handled here.
        switch (view.getId()){
            case R.id.defaultClient:
                Log.d(TAG, "onClick: default");
                break;
            case R.id.next:
                Log.d(TAG, "onClick: next");
                break;
        }
    }
}
