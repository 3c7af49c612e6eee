/*
 * Shows the signed-in user's cart. onCreate reads the login and password extras from the starting
 * intent, shows the loading panel and starts TheTask. TheTask posts a getCart request through
 * Login.post off the main thread. Back on the main thread it hides the panel and turns each
 * returned item into one list row.
 */
package com.zalnero.micmobile.Cart;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.zalnero.micmobile.Login.Login;
import com.zalnero.micmobile.R;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Cart extends AppCompatActivity {

    private String login;
    private String password;

    ListView cart_list;
    Activity activity;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.cart);

        // The credentials are kept in fields because TheTask reads them later, in doInBackground.
        Intent i = getIntent();
        login = i.getStringExtra("login");
        password = i.getStringExtra("password");

        activity = this;
        cart_list = (ListView) findViewById(R.id.cart_list);

        findViewById(R.id.loadingPanel).setVisibility(View.VISIBLE);
        new TheTask().execute();
    }

    /**
     * Fetches the user's cart: {"items":[{"part":..,"qty":..}, ...]}.
     */
    class TheTask extends AsyncTask<Void, Void, String> {

        @Override
        protected String doInBackground(Void... params) {
            return Login.post("action", "getCart", "username", login, "password", password);
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            findViewById(R.id.loadingPanel).setVisibility(View.GONE);
            try {
                // A non-200 reason text or an exception text from Login.post is not JSON, so it
                // lands in the catch: the panel is already hidden and the list gets no adapter.
                JSONArray items = new JSONObject(result).getJSONArray("items");
                ArrayList<String> rows = new ArrayList<String>();
                for (int i = 0; i < items.length(); i++) {
                    JSONObject item = items.getJSONObject(i);
                    // For example the item {"part":"PF1002","qty":"2"} becomes the row "PF1002
                    // Qty: 2".
                    rows.add(item.getString("part") + "   Qty: " + item.getString("qty"));
                }
                cart_list.setAdapter(new ArrayAdapter<String>(activity, android.R.layout.simple_list_item_1, rows));
                // An empty items array still sets an empty adapter before the toast is added.
                if (rows.isEmpty()) {
                    Toast.makeText(activity, "Your cart is empty", Toast.LENGTH_LONG).show();
                }
            } catch (JSONException e) {
                e.printStackTrace();
                System.out.println("ERROR onPostExecute " + e.toString());
            }
        }
    }
}
