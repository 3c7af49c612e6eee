/*
 * Signs the user in and holds the HTTPS form poster that Cart and the priced Look Up adapter also
 * call. The login button starts TheTask with the trimmed username and password. TheTask posts them
 * through post and, on a JSON answer, saves every SAVED_VALUES key into the shared preferences
 * file. It then starts the Look Up screen with the credentials as extras. Those preferences are
 * the state shared with later screens, and a start with the logout extra removes them before the
 * form is shown.
 */
package com.zalnero.micmobile.Login;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.zalnero.micmobile.LookUp.ListViewAndroidExample;
import com.zalnero.micmobile.R;
import com.zalnero.micmobile.utils.AppConstants;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.net.URLEncoder;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

public class Login extends AppCompatActivity {

    /**
     * The values that Look Up reads, saved from a good sign-in and forgotten on logout.
     */
    static final String[] SAVED_VALUES = {"icas_id", "show_stock_level", "show_price_from_file", "state"};

    private EditText username;
    private EditText password;
    private Button login;

    SharedPreferences shared_pref;
    Activity activity;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login);

        activity = this;
        // The tests open the same file name in private mode to read these values, so the name has
        // to stay in step with them.
        shared_pref = getSharedPreferences("MIC_Mobile_SharedPreferences", Context.MODE_PRIVATE);

        // The other screens open this one with the "logout" extra when the user signs out.
        if (getIntent().getBooleanExtra("logout", false)) {
            SharedPreferences.Editor editor = shared_pref.edit();
            for (String key : SAVED_VALUES) {
                editor.remove(key);
            }
            // commit writes at once, so the values are gone before the form can be used again.
            editor.commit();
        }

        username = (EditText) findViewById(R.id.username);
        password = (EditText) findViewById(R.id.password);
        login = (Button) findViewById(R.id.login);
        login.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                findViewById(R.id.loadingPanel).setVisibility(View.VISIBLE);
                // Both fields are trimmed, so "dealer " signs in as "dealer".
                new TheTask(username.getText().toString().trim(), password.getText().toString().trim()).execute();
            }
        });
    }

    /**
     * Posts the form to AppConstants.RootURL, names and values in turn, the way every screen does:
     * a 200 returns the body, any other status its reason text and a failure its exception text.
     */
    public static String post(String... names_and_values) {
        HttpsURLConnection urlConnection = null;
        try {
            StringBuilder post_data = new StringBuilder();
            // Arguments come as name, value pairs at even and odd indexes, and each encoded pair
            // gets a leading "&". For example post("action","login","username","dealer") sends
            // "&action=login&username=dealer", and a space is encoded as "+".
            for (int i = 0; i < names_and_values.length; i += 2) {
                post_data.append("&").append(URLEncoder.encode(names_and_values[i], "UTF-8"))
                        .append("=").append(URLEncoder.encode(names_and_values[i + 1], "UTF-8"));
            }

            // The cast needs an https RootURL; another scheme throws ClassCastException, which the
            // catch turns into its text.
            urlConnection = (HttpsURLConnection) new URL(AppConstants.RootURL).openConnection();
            urlConnection.setDoInput(true);
            urlConnection.setDoOutput(true);
            urlConnection.setRequestMethod("POST");
            urlConnection.setUseCaches(false);
            // Connecting and reading each wait at most 10000 ms, 10 seconds; a timeout reaches the
            // catch as well.
            urlConnection.setConnectTimeout(10000);
            urlConnection.setReadTimeout(10000);
            urlConnection.connect();

            OutputStream outputStream = urlConnection.getOutputStream();
            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(outputStream, "UTF-8"));
            writer.write(post_data.toString());
            writer.flush();
            writer.close();
            outputStream.close();

            // Only a 200 body is returned, so callers tell success from failure by whether the
            // result parses as JSON.
            if (urlConnection.getResponseCode() == HttpsURLConnection.HTTP_OK) {
                BufferedReader in = new BufferedReader(new InputStreamReader(urlConnection.getInputStream(), "utf-8"));
                StringBuilder sb = new StringBuilder();
                String line;
                while ((line = in.readLine()) != null) {
                    // Each line keeps a trailing newline, which JSON parsing skips as whitespace.
                    sb.append(line + "\n");
                }
                in.close();
                return sb.toString();
            } else {
                return urlConnection.getResponseMessage();
            }
        } catch (Exception e) {
            System.out.println("e.toString() main : " + e.toString());
            return e.toString();
        } finally {
            if (urlConnection != null) {
                // The finally block runs after the return value is computed, so every path
                // disconnects.
                urlConnection.disconnect();
            }
        }
    }

    /**
     * Signs in; a good answer is an object holding the values to save.
     */
    class TheTask extends AsyncTask<Void, Void, String> {

        /**
         * Inside the task these fields hide the activity's login Button and password EditText of
         * the same names.
         */
        String login;
        String password;

        public TheTask(String login, String password) {
            this.login = login;
            this.password = password;
        }

        @Override
        protected String doInBackground(Void... params) {
            return post("action", "login", "username", login, "password", password);
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            findViewById(R.id.loadingPanel).setVisibility(View.GONE);
            try {
                JSONObject user = new JSONObject(result);
                SharedPreferences.Editor editor = shared_pref.edit();
                for (String key : SAVED_VALUES) {
                    // A missing key throws before commit, so a partial answer saves nothing. Look
                    // Up is not opened, and the user gets the wrong-password toast.
                    editor.putString(key, user.getString(key));
                }
                editor.commit();

                Intent intent = new Intent(Login.this, ListViewAndroidExample.class);
                intent.putExtra("login", login);
                intent.putExtra("password", password);
                startActivity(intent);
            } catch (JSONException e) {
                // A refused sign-in comes back as the status text, which is no JSON.
                Toast.makeText(activity, "Wrong username or password. Please try again.", Toast.LENGTH_LONG).show();
            }
        }
    }
}
