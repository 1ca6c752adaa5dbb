/*
 * Home screen for a signed-in user: it lists the user's work orders in the reverse of the order
 * the server sends them, and offers logout and a way to start a new work order. onCreate wires the
 * buttons, pull-to-refresh and a scroll guard, builds the Retrofit client, then fetches the
 * profile and the work orders; onResume fetches the work orders again. Each request reads the
 * token from shared preferences at call time. The profile reply is stored there as user id and
 * role for later screens, and logout blanks the token.
 */
package com.syrovio.devicetesterclone.workorder;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.syrovio.devicetesterclone.MainMenuActivity;
import com.syrovio.devicetesterclone.R;
import com.syrovio.devicetesterclone.workorder.api.UserAPI;
import com.syrovio.devicetesterclone.workorder.models.User;
import com.syrovio.devicetesterclone.workorder.models.WorkOrder;

import java.util.Collections;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class UserHomeActivity extends AppCompatActivity implements View.OnClickListener {
    public static final String SHARED_PREFS = "sharedPrefs";
    public static final String TOKEN = "token";
    public static final String USER_ID = "user_id";
    public static final String USER_ROLE = "user_role";
    private ListView ls;
    private Button logoutBtn, addWorkOrder;
    private WorkOrderListAdapter adapter;
    private UserAPI userAPI;
    private String token;
    private static final String TAG = "Artronic";
    private SwipeRefreshLayout swipeRefreshLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_technician_home);

        /* Hiding keyboard initially when the activity starts */
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        ls = findViewById(R.id.workOrderList);
        addWorkOrder = findViewById(R.id.addWorkOrderBtn);
        logoutBtn = findViewById(R.id.logoutBtn);

        // Setting onClick to the buttons
        addWorkOrder.setOnClickListener(this);
        logoutBtn.setOnClickListener(this);

        swipeRefreshLayout = findViewById(R.id.workorderRefreshSwipe);
        // enqueue returns at once, so the spinner is turned off as soon as the request is queued
        // rather than when the list arrives.
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                getUserWorkorders();
                swipeRefreshLayout.setRefreshing(false);
            }
        });

        ls.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int i) {

            }

            @Override
            public void onScroll(AbsListView absListView, int firstVisibleItem, int i1, int i2) {
                // Zero when the list shows no rows; otherwise it is the top edge of the first
                // visible row relative to the list, which goes negative once that row is partly
                // scrolled off.
                int topRowVerticalPosition =
                        (ls == null || ls.getChildCount() == 0) ?
                                0 : ls.getChildAt(0).getTop();
                // Pull-to-refresh is allowed only at the very top of the list, so swiping down
                // mid-list scrolls it instead. For example, first row with top -20 gives false,
                // top 0 gives true, and firstVisibleItem 3 gives false whatever its top.
                swipeRefreshLayout.setEnabled(firstVisibleItem == 0 && topRowVerticalPosition >= 0);
            }
        });

        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(getString(R.string.api_url)) // Setting the base URL for the API
                .addConverterFactory(GsonConverterFactory.create()) // Reorganize Response JSON it GSON
                .build();

        userAPI = retrofit.create(UserAPI.class); // Setting the userAPI object as UserAPI.java class - preview UserAPI.java

        // These are two independent requests whose replies may arrive in either order.
        getUserData();
        getUserWorkorders();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // On first launch both onCreate and onResume run, so the work orders are requested twice
        // and whichever reply lands last sets the adapter. Later resumes, such as returning from
        // WorkorderCreation, reload the list.
        getUserWorkorders();
    }

    @Override
    public void onBackPressed() {
        // The default back handling runs first; the intent then brings MainMenuActivity forward,
        // clearing anything above it in the task.
        super.onBackPressed();
        Intent intent = new Intent(UserHomeActivity.this, MainMenuActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    private void getUserData() {
        token = getTokenFromStorage();
        String bearer = "Bearer " + token;

        Call<User> call = userAPI.getUser(bearer.trim());

        call.enqueue(new Callback<User>() {
            @Override
            public void onResponse(Call<User> call, Response<User> response) {
                if (!response.isSuccessful()) {
                    Log.d(TAG, "onResponse: Error " + response.code());
                    Toast.makeText(UserHomeActivity.this, response.message(), Toast.LENGTH_SHORT).show();
                    return;
                }

                User user = response.body();

                // Call the storeUserData() method to store the user data into the SharedPreferences
                storeUserData(user);
            }

            @Override
            public void onFailure(Call<User> call, Throwable t) {
                Log.d(TAG, "onFailure: greska\n" + t.getCause() + "\n" + t.getMessage());
                Toast.makeText(UserHomeActivity.this, t.getMessage(), Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void getUserWorkorders() {
        token = getTokenFromStorage();
        String bearer = "Bearer " + token;

        Call<List<WorkOrder>> call = userAPI.getWorkOrders(bearer.trim());
        call.enqueue(new Callback<List<WorkOrder>>() {
            @Override
            public void onResponse(Call<List<WorkOrder>> call, Response<List<WorkOrder>> response) {
                if (!response.isSuccessful()) {
                    Log.d(TAG, "onResponse: Error " + response.code());
                    Toast.makeText(UserHomeActivity.this, response.message(), Toast.LENGTH_SHORT).show();
                    return;
                }

                try {
                    // reverse works in place on the list Gson built, so a reply ordered 1, 2, 3 is
                    // shown as 3, 2, 1. A null body makes reverse throw, which the catch logs,
                    // leaving the previous adapter on screen.
                    Collections.reverse(response.body()); // Reversing the order of the workorders
                    adapter = new WorkOrderListAdapter(UserHomeActivity.this, response.body());
                    ls.setAdapter(adapter);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Call<List<WorkOrder>> call, Throwable t) {
                Log.d(TAG, "onFailure: greska\n" + t.getCause() + "\n" + t.getMessage());
                Toast.makeText(UserHomeActivity.this, t.getMessage(), Toast.LENGTH_SHORT).show();
            }
        });
    }

    /* User get token from SP */
    private String getTokenFromStorage() {
        SharedPreferences sharedPreferences = getSharedPreferences(SHARED_PREFS, MODE_PRIVATE);
        return sharedPreferences.getString(TOKEN, ""); // Return the token from storage
    }

    private void storeUserData(User user) {
        // SharedPreferences localDB used for storing user data
        SharedPreferences sharedPreferences = getSharedPreferences(SHARED_PREFS, MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();

        // Store user ID and role
        editor.putString(USER_ID, String.valueOf(user.getId()));
        editor.putString(USER_ROLE, String.valueOf(user.getRole()));
        // apply updates the in-memory values at once and writes to disk in the background, so
        // reads in this process see the new values immediately.
        editor.apply();
    }

    /**
     * Any later read of the token, including AuthActivity's startup check, gets an empty string;
     * the user id and role keys are left as they were.
     */
    private void logout() {
        SharedPreferences sharedPreferences = getSharedPreferences(SHARED_PREFS, MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(TOKEN, ""); // Set the token to empty string so it can't be used for authorization, this erases the old one
        editor.apply();

        Intent intent = new Intent(UserHomeActivity.this, MainMenuActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP); // Clears the activities above MainMenuActivity from the stack

        startActivity(intent);
    }

    /* onClick listener for all buttons and some sruff */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.addWorkOrderBtn:
                // Opens WorkorderCreation on top of this screen; onResume reloads the list when
                // the user comes back.
                Intent intent = new Intent(UserHomeActivity.this, WorkorderCreation.class);
                startActivity(intent);
                break;
            case R.id.logoutBtn:
                logout();
                break;
            default:
                break;
        }
    }

}
