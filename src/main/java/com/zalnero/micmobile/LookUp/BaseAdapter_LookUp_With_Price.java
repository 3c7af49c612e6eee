/*
 * Extends the Look Up adapter for priced rows. getView first lets the base bind the label, notice
 * and check box, then fills the price line and shows the add-to-cart button. The button starts
 * TheTask with the row's part number. TheTask posts addToCart through Login.post with the
 * constructor's login and password and reports the outcome in a toast.
 */
package com.zalnero.micmobile.LookUp;

import android.app.Activity;
import android.os.AsyncTask;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.zalnero.micmobile.Login.Login;
import com.zalnero.micmobile.R;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * The priced parts list: each row adds the prices that were set and a button that puts the part
 * in the user's cart on the server.
 */
public class BaseAdapter_LookUp_With_Price extends BaseAdapter_LookUp {

    private String login;
    private String password;

    public BaseAdapter_LookUp_With_Price(Activity activity, ArrayList<row_object> list_of_element, String login, String password) {
        super(activity, list_of_element);
        this.login = login;
        this.password = password;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row_view = super.getView(position, convertView, parent);
        // The element is final so the click listener can capture the row it was bound with.
        final row_object element = list_of_element.get(position);

        // For example Price 5.49, List Price 8.49, Available No, stock 0, cost 3.40 and list 8.49
        // give "Price: 5.49  List Price: 8.49  Available: No  Stock: 0  Cost: 3.40  List: 8.49".
        StringBuilder prices = new StringBuilder("Price: " + element.getPrice()
                + "  List Price: " + element.getList_Price() + "  Available: " + element.getAvailable());
        // The optional values are shown only when the server sent them.
        if (!element.getstock_qty().equals(""))
            prices.append("  Stock: ").append(element.getstock_qty());
        if (!element.getcostprice().equals(""))
            prices.append("  Cost: ").append(element.getcostprice());
        if (!element.getlistprice().equals(""))
            prices.append("  List: ").append(element.getlistprice());
        TextView row_price = (TextView) row_view.findViewById(R.id.row_price);
        row_price.setText(prices.toString());
        // The price view and button are made visible on every bind; the base adapter never touches
        // them.
        row_price.setVisibility(View.VISIBLE);

        Button add_to_cart = (Button) row_view.findViewById(R.id.row_add_to_cart);
        add_to_cart.setVisibility(View.VISIBLE);
        add_to_cart.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                new TheTask(element.getpart_number()).execute();
            }
        });
        return row_view;
    }

    /**
     * Adds one part to the user's cart.
     */
    class TheTask extends AsyncTask<Void, Void, String> {

        String partNumber;

        public TheTask(String partNumber) {
            this.partNumber = partNumber;
        }

        @Override
        protected String doInBackground(Void... params) {
            return Login.post("action", "addToCart", "partNumber", partNumber, "username", login, "password", password);
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            try {
                // The server answers with the cart as it now stands.
                new JSONObject(result).getJSONArray("items");
                Toast.makeText(activity, partNumber + " added to the cart", Toast.LENGTH_LONG).show();
            } catch (JSONException e) {
                Toast.makeText(activity, "Could not add " + partNumber + " to the cart", Toast.LENGTH_LONG).show();
            }
        }
    }
}
