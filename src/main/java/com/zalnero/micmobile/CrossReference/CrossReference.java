/*
 * Searches a remote service for the app's part numbers that match a competitor part number, and
 * shows the matches in a table. Login and password arrive in the launching intent and are kept in
 * fields. They are forwarded to every screen opened from here and sent with every request.
 * Pressing Enter in the search box starts TheTask, which POSTs the action and part number off the
 * UI thread. Its result returns on the UI thread and either opens a catalog URL or becomes a
 * three-column table that replaces the scroll view's contents. Buttons and a popup menu open other
 * screens, reset this one, or fetch catalog URLs through the same task.
 */
package com.zalnero.micmobile.CrossReference;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.PopupMenu;

import com.zalnero.micmobile.Cart.Cart;
import com.zalnero.micmobile.Login.Login;
import com.zalnero.micmobile.LookUp.ListViewAndroidExample;
import com.zalnero.micmobile.PartSearch.PartSearch;
import com.zalnero.micmobile.R;
import com.zalnero.micmobile.utils.AppConstants;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Locale;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The listeners and the inner TheTask share the credential and view fields, all of which are set
 * in onCreate, so nothing here works before onCreate has run.
 */
public class CrossReference extends AppCompatActivity {

    /**
     * Read from the launching intent's extras, then trimmed and passed on to each screen opened
     * from here, and sent untrimmed with every POST in TheTask.
     */
    private String login;
    private String password;

    /**
     * Shown while the screen has no results, hidden when a search starts, and shown again by the
     * reset button or menu item.
     */
    private TextView cross_reference_caution;
    private ScrollView cross_reference_scroll_view;
    private EditText cross_reference_search_box;
    private Button look_up;
    private Button part_search;
    private Button cross_reference;
    /**
     * Always this same activity; TheTask uses it as the Context for the views and the toast it
     * builds.
     */
    Activity activity;
    ImageView main_header_popup;

    /**
     * Only wires up views and listeners; no request is made until the user presses Enter or picks
     * a catalog menu item.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.cross_reference);

        Intent i = getIntent();
        login = i.getStringExtra("login");
        password = i.getStringExtra("password");

        activity = this;

        cross_reference_caution = (TextView) findViewById(R.id.cross_reference_caution);
        cross_reference_scroll_view = (ScrollView) findViewById(R.id.cross_reference_scroll_view);
        cross_reference_search_box = (EditText) findViewById(R.id.cross_reference_search_box);
        // Returning true for the Enter key-down consumes it, so the box does not also receive it;
        // all other keys, and Enter's key-up, return false and reach the box as usual.
        cross_reference_search_box.setOnKeyListener(new View.OnKeyListener() {
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // If the event is a key-down event on the "enter" button
                if ((event.getAction() == KeyEvent.ACTION_DOWN) &&
                        (keyCode == KeyEvent.KEYCODE_ENTER)) {
                    // Perform action on key press
                    cross_reference_caution.setVisibility(View.GONE);
                    // The panel shown here stays up until onPostExecute hides it, whether the
                    // request succeeds or fails.
                    findViewById(R.id.loadingPanel).setVisibility(View.VISIBLE);
                    // The part number is sent as typed; TheTask upper-cases it with Locale.ROOT
                    // before encoding, so "ab-12" is posted as "AB-12". Each Enter press starts a
                    // separate task.
                    TheTask task = new TheTask("{action:getCrossReference}", cross_reference_search_box.getText().toString());
                    task.execute();

                    return true;
                }
                return false;
            }
        });
        // The hint is blanked while the box has focus and set back to "search box" when focus
        // leaves.
        cross_reference_search_box.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View searchView, boolean hasFocus) {
                if(hasFocus) {
                    cross_reference_search_box.setHint("");
                } else {
                    cross_reference_search_box.setHint("search box");
                }
            }
        });

        // Opens the look-up screen with trimmed credentials, the same as the popup's "Look Up"
        // item.
        look_up = (Button) findViewById(R.id.look_up);
        look_up.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                //start another activity
                Intent i = new Intent(CrossReference.this, ListViewAndroidExample.class);
                i.putExtra("login", login.trim());
                i.putExtra("password", password.trim());
                startActivity(i);
            }
        });

        part_search = (Button) findViewById(R.id.part_search);
        part_search.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                //start another activity
                Intent i = new Intent(CrossReference.this, PartSearch.class);
                i.putExtra("login", login.trim());
                i.putExtra("password", password.trim());
                startActivity(i);
            }
        });

        // Clears the results, shows the caution text again and empties the box, without sending a
        // request.
        cross_reference = (Button) findViewById(R.id.cross_reference);
        cross_reference.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // reset the cross reference screen
                cross_reference_scroll_view.removeAllViews();
                cross_reference_caution.setVisibility(View.VISIBLE);
                cross_reference_search_box.setText("");
            }
        });

        main_header_popup = (ImageView) findViewById(R.id.main_header_popup);
        main_header_popup.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Menu items are matched by their displayed title text, so a title changed in the
                // menu resource no longer reaches its branch here.
                PopupMenu popup = new PopupMenu(CrossReference.this, main_header_popup);
                //Inflating the Popup using xml file
                popup.getMenuInflater().inflate(R.menu.popup_menu, popup.getMenu());

                //registering popup with OnMenuItemClickListener
                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    public boolean onMenuItemClick(MenuItem item) {
                        if(item.getTitle().equals("Look Up")) {
                            Intent i = new Intent(CrossReference.this, ListViewAndroidExample.class);
                            i.putExtra("login", login.trim());
                            i.putExtra("password", password.trim());
                            startActivity(i);
                        } else if(item.getTitle().equals("Part Search")) {
                            Intent i = new Intent(CrossReference.this, PartSearch.class);
                            i.putExtra("login", login.trim());
                            i.putExtra("password", password.trim());
                            startActivity(i);
                        } else if(item.getTitle().equals("Cross Reference")) {
                            cross_reference_scroll_view.removeAllViews();
                            cross_reference_caution.setVisibility(View.VISIBLE);
                            cross_reference_search_box.setText("");
                        } else if(item.getTitle().equals("Cart")) {
                            Intent i = new Intent(CrossReference.this, Cart.class);
                            i.putExtra("login", login.trim());
                            i.putExtra("password", password.trim());
                            startActivity(i);
                        } else if(item.getTitle().equals("Mighty Catalog")) {
                            // The one-argument constructor leaves the part number empty, so the
                            // catalog request still posts a competitorPartNumber field with no
                            // value.
                            TheTask task = new TheTask("{action:getMighty_Catalog_URL}");
                            task.execute();
                        } else if(item.getTitle().equals("TSA Catalog")) {
                            TheTask task = new TheTask("{action:getTSA_Catalog_URL}");
                            task.execute();
                        } else if(item.getTitle().equals("Battery Catalog")) {
                            TheTask task = new TheTask("{action:getBattery_Catalog_URL}");
                            task.execute();
                        } else if(item.getTitle().equals("ATF Guide")) {
                            TheTask task = new TheTask("{action:getATF_Catalog_URL}");
                            task.execute();
                        } else if(item.getTitle().equals("MIC HD")) {
                            // Opened straight in a viewer from a fixed constant; no request is
                            // sent.
                            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(AppConstants.MICHDRootURL));
                            startActivity(i);
                        } else if(item.getTitle().equals("Logout")) {
                            // NEW_TASK with CLEAR_TOP brings Login to the front and, if it is
                            // already in the stack, removes the activities above it; logout=true
                            // goes with it, and finish() closes this screen.
                            Intent i = new Intent(CrossReference.this, Login.class);
                            i.putExtra("logout", true);
                            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            startActivity(i);
                            finish();
                        }

                        // Every click counts as handled, including a title that matches no branch.
                        return true;
                    }
                });

                popup.show(); //showing popup menu
            }
        }); //closing the setOnClickListener method
    }

    /**
     * Asks for a garbage collection once the screen is destroyed; the VM treats this only as a
     * hint.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        Runtime.getRuntime().gc();
    }

    /**
     * An inner class, so it reads login, password and the views of the enclosing activity.
     * doInBackground POSTs off the UI thread and always returns a string: the body, a status
     * message or an exception's text. onPostExecute uses params_row to decide how to read that
     * string.
     */
    class TheTask extends AsyncTask<Void, Void, String> {

        /**
         * Posted as the "params" field, and compared in onPostExecute to choose between URL
         * handling and table building.
         */
        String params_row;
        String competitorPartNumber;

        public TheTask(String params_row) {
            this.params_row = params_row;
            this.competitorPartNumber = "";
        }

        public TheTask(String params_row, String competitorPartNumber) {
            this.params_row = params_row;
            this.competitorPartNumber = competitorPartNumber;
        }

        @Override
        protected String doInBackground(Void... arg0) {

            HttpsURLConnection urlConnection = null;

            try {
                // Both timeouts are 10 seconds, so a stalled server ends in an exception whose
                // text becomes the task's result.
                urlConnection = (HttpsURLConnection) new URL(AppConstants.RootURL).openConnection();
                urlConnection.setDoInput(true);
                urlConnection.setDoOutput(true);
                urlConnection.setRequestMethod("POST");
                urlConnection.setUseCaches(false);
                urlConnection.setConnectTimeout(10000);
                urlConnection.setReadTimeout(10000);
                urlConnection.connect();

                OutputStream outputStream = urlConnection.getOutputStream();
                BufferedWriter bufferedWriter = new BufferedWriter(new OutputStreamWriter(outputStream, "UTF-8"));
                // Each name and value is URL-encoded in UTF-8 and the pairs are joined with '&';
                // for example, "{action:getCrossReference}" is sent as
                // "%7Baction%3AgetCrossReference%7D".
                String post_data = "&"
                        + URLEncoder.encode("params", "UTF-8") + "=" + URLEncoder.encode(this.params_row, "UTF-8")
                        + "&" + URLEncoder.encode("competitorPartNumber", "UTF-8") + "=" + URLEncoder.encode(this.competitorPartNumber.toUpperCase(Locale.ROOT), "UTF-8")
                        + "&" + URLEncoder.encode("username", "UTF-8") + "=" + URLEncoder.encode(login, "UTF-8")
                        + "&" + URLEncoder.encode("password", "UTF-8") + "=" + URLEncoder.encode(password, "UTF-8");
                bufferedWriter.write(post_data);
                bufferedWriter.flush();
                // Closing the writer flushes the body; getResponseCode below then reads the
                // server's reply.
                bufferedWriter.close();
                outputStream.close();

                //handle response back
                int responseCode = urlConnection.getResponseCode();

                //display what returns the POST request
                StringBuilder sb = new StringBuilder();

                // On 200 the body is read line by line and each line gets "\n", so the text always
                // ends in a newline; onPostExecute trims it before parsing a catalog URL.
                if (responseCode == HttpsURLConnection.HTTP_OK) {
                    BufferedReader in = new BufferedReader(
                            new InputStreamReader(
                                    urlConnection.getInputStream(), "utf-8"));
                    String line;

                    while ((line = in.readLine()) != null) {
                        sb.append(line + "\n");
                    }

                    in.close();

                    return sb.toString();

                } else {

                    // For any other status the reason text is returned, such as "Not Found" for
                    // 404. onPostExecute then treats it as non-JSON, or as a URL for catalog
                    // actions.
                    return urlConnection.getResponseMessage();
                }
            } catch (Exception e) {
                // Timeouts, network errors and failed casts all end here and return their text
                // instead of throwing.
                System.out.println("e.toString() main : " + e.toString());
                return e.toString();
            } finally {
                // A return in this catch overrides whatever the try or catch above returned. That
                // happens when disconnect itself throws, for example when openConnection or the
                // cast failed and urlConnection is still null.
                try {

                    urlConnection.disconnect();
                } catch (Exception e) {
                    System.out.println("urlConnection.disconnect(); : " + e.toString());
                    return e.toString();
                }
            }
        }

        @Override
        protected void onPostExecute(String result) {

            super.onPostExecute(result);

            // Hidden before anything else, so success and every caught failure both clear it;
            // catalog tasks never showed it, and hiding it again has no effect.
            findViewById(R.id.loadingPanel).setVisibility(View.GONE);

            try {

                // Catalog actions get back a bare URL, not JSON, so it is opened straight in a
                // viewer. A blank result opens nothing, and an error text that no viewer opens
                // lands in the catch below.
                if(params_row.equals("{action:getMighty_Catalog_URL}") || params_row.equals("{action:getTSA_Catalog_URL}") || params_row.equals("{action:getBattery_Catalog_URL}") || params_row.equals("{action:getATF_Catalog_URL}")) {
                    if(!result.trim().equals("")) {
                        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(result.trim()));
                        startActivity(i);
                    }
                } else {
                    // Expects {"parts":[{"c":..,"p":..,"n":..}, ...]}. A non-JSON result, such as
                    // the status text or exception text from doInBackground, or any missing key
                    // lands in the catch below, and the table on screen stays as it was while a
                    // message says that the request failed.
                    JSONObject jsonObject = new JSONObject(result.toString());
                    JSONArray jsonArray = jsonObject.getJSONArray("parts");

                    // 1) Create the header row

                    TableLayout tableLayout = new TableLayout(activity);

                    // The header's three labels follow the same column order as the data rows: c,
                    // p, n. Centering is applied only on API 17 and later, where setTextAlignment
                    // exists, and older devices keep the default alignment.
                    TableRow tableRow = new TableRow(activity);

                    TextView c = new TextView(activity);
                    c.setText(" Competitor # ");
                    c.setTextColor(Color.BLACK);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                        c.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
                    }
                    tableRow.addView(c);

                    TextView p = new TextView(activity);
                    p.setText(" Mighty Part # ");
                    p.setTextColor(Color.BLACK);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                        p.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
                    }
                    tableRow.addView(p);

                    TextView n = new TextView(activity);
                    n.setText(" Competitor ");
                    n.setTextColor(Color.BLACK);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                        n.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
                    }
                    tableRow.addView(n);

                    tableLayout.addView(tableRow);

                    // 2) Populate it
                    final int PARTS_COUNT = jsonArray.length();

                    for (int i = 0; i < PARTS_COUNT; i++) {
                        JSONObject obj = jsonArray.getJSONObject(i);

                        TableRow row = new TableRow(activity);

                        TextView col1 = new TextView(activity);
                        col1.setText(obj.getString("c").toString());
                        col1.setTextColor(Color.BLACK);
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                            col1.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
                        }
                        row.addView(col1);

                        TextView col2 = new TextView(activity);
                        col2.setText(obj.getString("p").toString());
                        col2.setTextColor(Color.BLACK);
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                            col2.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
                        }
                        row.addView(col2);

                        TextView col3 = new TextView(activity);
                        col3.setText(obj.getString("n").toString());
                        col3.setTextColor(Color.BLACK);
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                            col3.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
                        }
                        row.addView(col3);

                        // i counts data rows only, so the first, third and fifth results (i = 0,
                        // 2, 4) are grey and the header row is never shaded.
                        if(i % 2 == 0) {
                            // shade every other row grey
                            row.setBackgroundColor(Color.parseColor("#C0C0C0"));
                        }

                        tableLayout.addView(row);
                    }
                    // The old table is removed only after the new one is fully built, so an error
                    // partway through leaves the previous results in place. A ScrollView takes a
                    // single direct child, so removeAllViews must come before addView.
                    cross_reference_scroll_view.removeAllViews();
                    cross_reference_scroll_view.addView(tableLayout);
                }
            } catch (JSONException | ActivityNotFoundException e) {
                e.printStackTrace();
                System.out.println("ERROR onPostExecute " + e.toString());
                Toast.makeText(activity, "The request failed. Please try again.", Toast.LENGTH_LONG).show();
            }
        }
    }
}
