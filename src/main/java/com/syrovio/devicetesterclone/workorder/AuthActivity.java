package com.syrovio.devicetesterclone.workorder;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.syrovio.devicetesterclone.R;
import com.syrovio.devicetesterclone.workorder.api.AuthAPI;

import java.io.IOException;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class AuthActivity extends AppCompatActivity implements View.OnClickListener {

    EditText username;
    EditText password;
    SharedPreferences sharedPreferences; // Storing user token for further requests
    public static final String SHARED_PREFS = "sharedPrefs"; // Shared preferences
    public static final String TOKEN = "token"; // Token named item
    Button loginButton;
    String token;
    private static final String TAG = "Artronic";
    private AuthAPI authAPI;
    TextView textView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_auth);

        /* Hidding the keyboard initially when the activity starts */
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        textView = findViewById(R.id.testText);
        username = findViewById(R.id.inputUsername);
        password = findViewById(R.id.inputPassword);
        loginButton = findViewById(R.id.loginBtn);

        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(getString(R.string.api_url)) // Setting the base URL for the API
                .addConverterFactory(GsonConverterFactory.create()) // Reorganize Response JSON it GSON
                .build();

        authAPI = retrofit.create(AuthAPI.class); // Setting the authAPI object as AuthAPI.java class - preview AuthAPI.java

        // Try catch to check if there is already stored token in the phone
        // If it exists check if it is valid, if valid redirect to the user's home activity
        try {
            // Check if the token already exists in storage
            sharedPreferences = getSharedPreferences(SHARED_PREFS, MODE_PRIVATE);

            token = sharedPreferences.getString(TOKEN, ""); // Set the token from storage to the String variable

            assert token != null;
            if (token.length() > 0) {
                isAuthorized(token);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        /* End of checking part */
        
        loginButton.setOnClickListener(this); // Setting listener to the loginButton object
    }

    private void login() {
        final String[] token = new String[1];
        LoginRequest loginRequest = new LoginRequest(String.valueOf(username.getText()), String.valueOf(password.getText()));

        Call<ResponseBody> call = authAPI.login(loginRequest);

        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if(!response.isSuccessful()) {
                    Log.d(TAG, "onResponse: Error " + response.code());
                    Toast.makeText(AuthActivity.this, response.message(), Toast.LENGTH_SHORT).show();
                    return;
                }

                try {
                    assert response.body() != null;
                    token[0] = response.body().string(); // Set the token retrieved from login API
                } catch (IOException e) {
                    e.printStackTrace();
                }

                if (token[0] != null && !token[0].equals("")) {
                    SharedPreferences.Editor editor = sharedPreferences.edit(); // Initializing the edit mode of SP
                    editor.putString(TOKEN, token[0].replace("\"", "")); // Set values and remove quotemarks
                    editor.apply(); // Apply edited values

                    Intent intent = new Intent(AuthActivity.this, UserHomeActivity.class); // Creating intent to the next activity
                    startActivity(intent); // Navigate to the next activity - UserHomeActivity
                } else {
                    Log.d(TAG, "onResponse: Something went wrong");
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                Log.d(TAG, "onFailure: greska\n" + t.getCause() + "\n" + t.getMessage());
                Toast.makeText(AuthActivity.this, t.getMessage(), Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void isAuthorized(String token) {
        String bearer = "Bearer " + token;

        Call<ResponseBody> call = authAPI.check(bearer.trim());

        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if (!response.isSuccessful()) {
                    Log.d(TAG, "onResponse: Error " + response.code());
                    Toast.makeText(AuthActivity.this, response.message(), Toast.LENGTH_SHORT).show();
                    return;
                }

                if(response.code() == 200) {
                    Intent intent = new Intent(AuthActivity.this, UserHomeActivity.class); // Creating intent to the next activity
                    startActivity(intent); // Navigate to the next activity - UserHomeActivity
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                Log.d(TAG, "onFailure: err " + t.getMessage() + " " + t.getCause());
                Toast.makeText(AuthActivity.this, t.getMessage(), Toast.LENGTH_SHORT).show();
            }
        });
    }

    // ONLICK thingies
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.loginBtn:
                login();
                break;
            default:
                break;
        }
    }
}
