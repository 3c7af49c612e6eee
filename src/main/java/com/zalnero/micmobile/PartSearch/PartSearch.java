/*
 * Looks up one part number, typed into the search box or passed in by the launching screen, and
 * shows its specifications, its vehicle applications and its picture. Each lookup is a TheTask run
 * that posts a form to the server; its onPostExecute either fills a view or starts follow-up
 * tasks. A getPart reply supplies the part and product code, which then drive separate
 * getPartImage, getPartInfo and getApplications requests. The login and password extras are kept
 * in fields, posted with every request and forwarded to each screen opened from the buttons or the
 * popup menu, while two tab buttons switch between the specs and applications panes.
 */
package com.zalnero.micmobile.PartSearch;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.PopupMenu;

import com.zalnero.micmobile.Cart.Cart;
import com.zalnero.micmobile.CrossReference.CrossReference;
import com.zalnero.micmobile.Login.Login;
import com.zalnero.micmobile.LookUp.ListViewAndroidExample;
import com.zalnero.micmobile.R;
import com.zalnero.micmobile.utils.AppConstants;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Locale;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Views are looked up once in onCreate and then shared by the listeners and by TheTask, which as
 * an inner class reads fields such as login, password and activity directly.
 */
public class PartSearch extends AppCompatActivity {

    private Button look_up;

    private Button cross_reference;

    private Button part_search;
    /**
     * Credentials from the launching intent: trimmed when forwarded to other screens, sent as they
     * are in each request body.
     */
    private String login;
    private String password;

    /**
     * Optional part number passed in by another screen; when present, onCreate starts the lookup
     * at once instead of waiting for the search box.
     */
    private String part_number;

    /**
     * part_search_list shows the grouped applications and part_search_spec_list the
     * description/value spec rows; onPostExecute replaces each one's adapter wholesale.
     */
    ListView part_search_list;
    ListView part_search_spec_list;

    ImageView main_header_popup;

    private ImageView part_search_image;

    private Button part_search_specs;
    private Button part_search_applications;

    private RelativeLayout content_specs;
    private RelativeLayout content_applications;

    private EditText part_search_box;

    private RelativeLayout header;

    /**
     * adapter backs the applications list and adapter_specs the specs list; each reply builds a
     * new adapter rather than updating the old one.
     */
    PartSearch_BaseAdapter adapter;
    PartSearch_Horizontal_Adapter adapter_inline;
    PartSearch_BaseAdapter_Fix_Spec adapter_specs;

    /**
     * Used as the Toast context inside TheTask, where 'this' is the task and not the activity.
     */
    Activity activity;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.part_search);

        // login and password are dereferenced by the navigation handlers and passed to URLEncoder
        // in every request, so the launching screen must supply both; part_number may be missing
        // and is checked further down.
        Intent extras_from_previous_activity_intent = getIntent();
        login = extras_from_previous_activity_intent.getStringExtra("login");
        password = extras_from_previous_activity_intent.getStringExtra("password");
        part_number = extras_from_previous_activity_intent.getStringExtra("part_number");

        part_search_list = (ListView) findViewById(R.id.part_search_list);
        part_search_spec_list = (ListView) findViewById(R.id.part_search_spec_list);

        activity = this;

        part_search_image = (ImageView) findViewById(R.id.part_search_image);


        // search box
        part_search_box = (EditText) findViewById(R.id.part_search_box);
        // Enter starts a lookup. Checking ACTION_DOWN keeps one press from firing twice (down and
        // up), returning true consumes the key, and returning false for every other key leaves
        // normal typing alone.
        part_search_box.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                    // If the event is a key-down event on the "enter" button
                    if ((event.getAction() == KeyEvent.ACTION_DOWN) &&
                            (keyCode == KeyEvent.KEYCODE_ENTER)) {

                        findViewById(R.id.loadingPanel).setVisibility(View.VISIBLE);
                        // Clears the previous part's picture so it is not shown while the new
                        // reply is pending.
                        part_search_image.setImageDrawable(null);

                        // Input is trimmed and upper-cased with Locale.ROOT so the result does not
                        // vary with the device language, e.g. ' ab12 ' becomes 'AB12'.
                        new TheTask("getPart", part_search_box.getText().toString().trim().toUpperCase(Locale.ROOT)).execute();

                        return true;
                    }

                return false;
            }
        });

        // Drops the placeholder text while the field has focus and restores it when focus leaves.
        part_search_box.setOnFocusChangeListener(new View.OnFocusChangeListener()
        {
            @Override
            public void onFocusChange(View v, boolean hasFocus)
            {
                if(hasFocus)
                {
                    part_search_box.setHint("");
                }
                else
                {

                    part_search_box.setHint("search box");
                }
            }
        });

        look_up = (Button) findViewById(R.id.look_up);
        look_up.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(PartSearch.this, ListViewAndroidExample.class);
                // The other screens get the same credentials, trimmed, so they can make their own
                // requests.
                intent.putExtra("login", login.trim());
                intent.putExtra("password", password.trim());
                startActivity(intent);

            }
        });

        cross_reference = (Button) findViewById(R.id.cross_reference);
        // open cross reference
        cross_reference.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(PartSearch.this, CrossReference.class);
                intent.putExtra("login", login.trim());
                intent.putExtra("password", password.trim());
                startActivity(intent);

            }
        });

        part_search = (Button) findViewById(R.id.part_search);
        // Resets the screen for a new search: both lists lose their adapters, the picture is
        // blanked and the box emptied; no request is sent.
        part_search.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                part_search_list.setAdapter(null);
                part_search_spec_list.setAdapter(null);
                part_search_image.setImageResource(android.R.color.transparent);
                part_search_box.setText("");
            }
        });

        // Specs and Applications
        content_specs = (RelativeLayout) findViewById(R.id.content_specs);
        content_applications = (RelativeLayout) findViewById(R.id.content_applications);

        part_search_specs = (Button) findViewById(R.id.part_search_specs);
        // Shows the specs pane and hides applications with GONE, so it takes no layout space, then
        // swaps the two button backgrounds so the active tab carries the highlight drawable.
        part_search_specs.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                content_specs.setVisibility(View.VISIBLE);
                content_applications.setVisibility(View.GONE);

                // setBackground exists only from API 16 (JELLY_BEAN), so older devices fall back
                // to setBackgroundDrawable.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
                {
                    part_search_specs.setBackgroundDrawable(getResources().getDrawable(R.drawable.button_specs_applications_background_color));
                    part_search_applications.setBackgroundDrawable(getResources().getDrawable(R.drawable.button_specs_applications));
                }
                else
                {
                    part_search_specs.setBackground(getResources().getDrawable(R.drawable.button_specs_applications_background_color));
                    part_search_applications.setBackground(getResources().getDrawable(R.drawable.button_specs_applications));
                }
            }
        });

        part_search_applications = (Button) findViewById(R.id.part_search_applications);
        // Mirror of the specs tab: the applications pane becomes visible and its button gets the
        // highlight drawable.
        part_search_applications.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                content_specs.setVisibility(View.GONE);
                content_applications.setVisibility(View.VISIBLE);

                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
                {
                    part_search_specs.setBackgroundDrawable(getResources().getDrawable(R.drawable.button_specs_applications));
                    part_search_applications.setBackgroundDrawable(getResources().getDrawable(R.drawable.button_specs_applications_background_color));
                }
                else
                {
                    part_search_specs.setBackgroundDrawable(getResources().getDrawable(R.drawable.button_specs_applications));
                    part_search_applications.setBackgroundDrawable(getResources().getDrawable(R.drawable.button_specs_applications_background_color));
                }
            }
        });

        // pop up menu
        main_header_popup = (ImageView) findViewById(R.id.main_header_popup);
        // A new PopupMenu is built from R.menu.popup_menu on every tap of the header icon.
        main_header_popup.setOnClickListener(new View.OnClickListener() {
            //When a popup is clicked
            @Override
            public void onClick(View v) {
                PopupMenu popup = new PopupMenu(PartSearch.this, main_header_popup);
                //Inflating the Popup using xml file
                popup.getMenuInflater().inflate(R.menu.popup_menu, popup.getMenu());

                //registering popup with OnMenuItemClickListener
                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    public boolean onMenuItemClick(MenuItem item) {
                        // Items are told apart by their visible title, so these strings must match
                        // the menu resource text exactly; a title matching none of them does
                        // nothing, yet the return true below still reports it as handled.
                        if (item.getTitle().equals("Look Up"))
                        {
                            Intent intent = new Intent(PartSearch.this, ListViewAndroidExample.class);
                            intent.putExtra("login", login.trim());
                            intent.putExtra("password", password.trim());
                            startActivity(intent);
                        }
                        else if (item.getTitle().equals("Part Search"))
                        {
                            // Shows the header again, which is hidden when a part number was
                            // passed in, and clears the picture and box but leaves both lists
                            // filled.
                            header = (RelativeLayout) findViewById(R.id.header);
                            header.setVisibility(View.VISIBLE);

                            part_search_image.setImageResource(android.R.color.transparent);
                            part_search_box.setText("");
                        }
                        else if (item.getTitle().equals("Cross Reference"))
                        {
                            Intent intent = new Intent(PartSearch.this, CrossReference.class);
                            intent.putExtra("login", login.trim());
                            intent.putExtra("password", password.trim());
                            startActivity(intent);
                        }
                        else if (item.getTitle().equals("Cart"))
                        {
                            Intent intent = new Intent(PartSearch.this, Cart.class);
                            intent.putExtra("login", login.trim());
                            intent.putExtra("password", password.trim());
                            startActivity(intent);
                        }
                        else if (item.getTitle().equals("Mighty Catalog"))
                        {
                            // Catalog items open no screen directly: the task asks the server for
                            // the catalog address, and onPostExecute opens whatever address comes
                            // back.
                            new TheTask("{action:getMighty_Catalog_URL}").execute();
                        }
                        else if (item.getTitle().equals("TSA Catalog"))
                        {
                            new TheTask("{action:getTSA_Catalog_URL}").execute();
                        }
                        else if (item.getTitle().equals("Battery Catalog"))
                        {
                            new TheTask("{action:getBattery_Catalog_URL}").execute();
                        }
                        else if (item.getTitle().equals("ATF Guide"))
                        {
                            new TheTask("{action:getATF_Catalog_URL}").execute();
                        }
                        else if (item.getTitle().equals("MIC HD"))
                        {
                            // Opens the fixed address from AppConstants in whichever app handles
                            // ACTION_VIEW.
                            Intent viewIntent =
                                    new Intent(Intent.ACTION_VIEW,
                                            Uri.parse(AppConstants.MICHDRootURL));
                            startActivity(viewIntent);
                        }
                        else if (item.getTitle().equals("Logout"))
                        {
                            // Goes back to Login with the logout flag; CLEAR_TOP removes
                            // activities above an existing Login in the task, and finish() removes
                            // this one.
                            Intent intent = new Intent(PartSearch.this, Login.class);
                            intent.putExtra("logout", true);
                            // Closing all the Activities
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                                    Intent.FLAG_ACTIVITY_CLEAR_TOP);

                            startActivity(intent);
                            finish();
                        }
                        return true;
                    }
                });

                //displaying the popup
                popup.show();
            }
        });

        // Only a non-null, non-empty part number from the intent triggers an immediate lookup; the
        // header holding the search box is hidden because the part is already chosen, and the
        // specs tab button gets the highlight background.
        if (part_number != null && !part_number.equals(null) && !part_number.isEmpty() )
        {
            header = (RelativeLayout) findViewById(R.id.header);
            header.setVisibility(View.GONE);

            //loading panel
            findViewById(R.id.loadingPanel).setVisibility(View.VISIBLE);
            new TheTask("getPart", part_number.trim().toUpperCase(Locale.ROOT)).execute();


            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
            {
                part_search_specs.setBackgroundDrawable(getResources().getDrawable(R.drawable.button_specs_applications_background_color));
                part_search_applications.setBackgroundDrawable(getResources().getDrawable(R.drawable.button_specs_applications));
            }
            else
            {
                part_search_specs.setBackground(getResources().getDrawable(R.drawable.button_specs_applications_background_color));
                part_search_applications.setBackground(getResources().getDrawable(R.drawable.button_specs_applications));
            }
        }

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Only a hint to the runtime to collect garbage once the screen is torn down; the VM may
        // ignore it.
        Runtime.getRuntime().gc();
    }


    /**
     * Decodes an image stream and scales it to a square bitmap, 250x250 below 420 dpi and 500x500
     * otherwise, whatever the source aspect ratio. The 32 KB buffer and mark let the first,
     * bounds-only decode be rewound by reset() before the real decode; if that pass reads past the
     * mark, reset throws and the IOException surfaces as a RuntimeException.
     */
    protected Bitmap createScaledBitmapFromStream(InputStream stream) {

        BufferedInputStream bufferedInputStream = new BufferedInputStream(stream, 32768);
        try {
            Bitmap decodedBitmap;
            Bitmap scaledBitmap;

            BitmapFactory.Options opts = new BitmapFactory.Options();
            // RGB_565 stores 2 bytes per pixel instead of 4 and has no alpha, halving memory for
            // the full-size decode.
            opts.inPreferredConfig = Bitmap.Config.RGB_565;
            BitmapFactory.Options opts_m = new BitmapFactory.Options();
            opts_m.inJustDecodeBounds = true;

            bufferedInputStream.mark(32 * 1024);

            BitmapFactory.decodeStream(bufferedInputStream, null, opts_m);
            bufferedInputStream.reset();

            // A sample size of 1 decodes at full resolution; the only size reduction comes from
            // createScaledBitmap afterwards.
            opts.inSampleSize = 1;
            decodedBitmap = BitmapFactory.decodeStream(bufferedInputStream, null, opts);

            DisplayMetrics metrics = getApplicationContext().getResources().getDisplayMetrics();
            int iDensity = metrics.densityDpi;

            // For example, a 480 dpi screen gets 500x500 and a 320 dpi screen 250x250.
            if (iDensity < DisplayMetrics.DENSITY_420)
            {
                scaledBitmap = Bitmap.createScaledBitmap(decodedBitmap, 250, 250, true);
            }
            else
            {
                scaledBitmap = Bitmap.createScaledBitmap(decodedBitmap, 500, 500, true);
            }

            return scaledBitmap;
        } catch (IOException e) {
            throw new RuntimeException(e);
        } finally {
            // The stream is closed whether decoding succeeds or fails, and an error on close is
            // ignored.
            try {
                bufferedInputStream.close();
            } catch (IOException e) {
            }
        }
    }

    /**
     * Each instance makes one request. action decides both what is posted and how onPostExecute
     * treats the reply; partNumber and productCode default to empty strings so URLEncoder is never
     * handed null for requests that don't use them.
     */
    class TheTask extends AsyncTask<Void, Void, String>
    {
        String action;
        String partNumber;
        String productCode;

        /**
         * Used for the catalog actions, whose whole request is the action string itself.
         */
        public TheTask(String action)
        {
            this.action = action;
            partNumber = "";
            productCode = "";
        }

        /**
         * Used for getPart, where only the typed or passed-in part number is known.
         */
        public TheTask(String action, String partNumber)
        {
            this.action = action;
            this.partNumber = partNumber;
            productCode = "";
        }

        /**
         * Used for the follow-up requests, which carry the part_no and prodcode taken from the
         * getPart reply.
         */
        public TheTask(String action, String partNumber, String productCode)
        {
            this.action = action;
            this.partNumber = partNumber;
            this.productCode = productCode;
        }


        /**
         * Runs off the UI thread and returns a string in every path: the response body, the HTTP
         * status message when the code is not 200, or the exception text on failure. onPostExecute
         * can only tell these apart by failing to parse them, which is why all its parsing sits
         * inside one catch.
         */
        @Override
        protected String doInBackground(Void... params) {
            HttpsURLConnection urlConnection = null;
            try {

                urlConnection = (HttpsURLConnection) new URL(AppConstants.RootURL).openConnection();
                urlConnection.setDoInput(true);
                urlConnection.setDoOutput(true);
                urlConnection.setRequestMethod("POST");
                urlConnection.setUseCaches(false);
                // Ten-second limits on connecting and reading, so an unresponsive server ends in a
                // timeout exception whose text is returned.
                urlConnection.setConnectTimeout(10000);
                urlConnection.setReadTimeout(10000);
                urlConnection.connect();

                //write
                OutputStream os = urlConnection.getOutputStream();
                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
                StringBuilder builder = new StringBuilder();

                // Catalog actions are sent as a single 'params' field holding the brace-wrapped
                // action; every other action sends separate action, partNumber and productCode
                // fields.
                if (action.equals("{action:getMighty_Catalog_URL}") || action.equals("{action:getTSA_Catalog_URL}") || action.equals("{action:getBattery_Catalog_URL}") || action.equals("{action:getATF_Catalog_URL}"))
                {
                    // Each pair is URL-encoded and prefixed with '&', so the body starts with '&',
                    // e.g. '&action=getPart&partNumber=AB12&productCode=&username=...'.
                    builder.append("&").append(URLEncoder.encode("params", "UTF-8")).append("=").append(URLEncoder.encode(action, "UTF-8"));
                }
                else
                {
                    builder.append("&").append(URLEncoder.encode("action", "UTF-8")).append("=").append(URLEncoder.encode(action, "UTF-8"));
                    builder.append("&").append(URLEncoder.encode("partNumber", "UTF-8")).append("=").append(URLEncoder.encode(partNumber, "UTF-8"));
                    builder.append("&").append(URLEncoder.encode("productCode", "UTF-8")).append("=").append(URLEncoder.encode(productCode, "UTF-8"));

                }

                // Credentials go with every request, whichever branch built the rest of the body.
                builder.append("&").append(URLEncoder.encode("username", "UTF-8")).append("=").append(URLEncoder.encode(login, "UTF-8"));
                builder.append("&").append(URLEncoder.encode("password", "UTF-8")).append("=").append(URLEncoder.encode(password, "UTF-8"));

                // The body has to be written in full and the stream closed before getResponseCode,
                // which sends the request and waits for the reply.
                writer.write(builder.toString());
                writer.flush();
                writer.close();
                os.close();

                if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {

                    //read
                    BufferedReader reader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream(), "utf-8"));
                    StringBuilder out = new StringBuilder();
                    String line;
                    // readLine strips line endings, so each line is re-terminated with '\n'; the
                    // result therefore always ends in a newline, which the callers trim.
                    while ((line = reader.readLine()) != null) {
                        out.append(line + "\n");
                    }
                    reader.close();

                    return out.toString();

                } else {
                    // A non-200 reply returns its status text, e.g. 'Not Found', in place of a
                    // body.
                    return urlConnection.getResponseMessage();
                }
            } catch (Exception e) {
                System.out.println("e.toString() main : " + e.toString());

                return e.toString();
            } finally {
                // Disconnecting here releases the connection on success and on failure alike.
                try {
                    urlConnection.disconnect();
                } catch (Exception e) {
                    System.out.println("urlConnection.disconnect(); : " + e.toString());

                    return e.toString();
                }
            }
        }

        @Override
        protected void onPostExecute(String result)
        {
            super.onPostExecute(result);

            // Hidden for every reply, including the follow-up ones that never showed it.
            findViewById(R.id.loadingPanel).setVisibility(View.GONE);

            try
            {
                if (action.equals("getPart")) {
                    // An empty body or an empty JSON array means no match once line breaks are
                    // dropped and the text trimmed, so the reader's '[]\n' counts as empty.
                    if (result.toString().trim().replace("\n","").replace("\r","").equals("") || result.toString().trim().replace("\n","").replace("\r","").equals("[]"))
                    {
                        Toast.makeText(activity, "No information available", Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        // Only the first match is used: its part_no, upper-cased, and its prodcode
                        // drive three independent requests whose replies may arrive in any order,
                        // each one filling its own view.
                        JSONArray jsonArray = new JSONArray(result.toString());

                        //getPartImage
                        JSONObject jsonObject = jsonArray.getJSONObject(0);
                        new TheTask("getPartImage", jsonObject.getString("part_no").toUpperCase(Locale.ROOT), jsonObject.getString("prodcode")).execute();

                        // getPartInfo
                        new TheTask("getPartInfo", jsonObject.getString("part_no").toUpperCase(Locale.ROOT), jsonObject.getString("prodcode")).execute();

                        // getApplications
                        new TheTask("getApplications", jsonObject.getString("part_no").toUpperCase(Locale.ROOT), jsonObject.getString("prodcode")).execute();
                    }

                } else if (action.equals("{action:getMighty_Catalog_URL}") || action.equals("{action:getTSA_Catalog_URL}") || action.equals("{action:getBattery_Catalog_URL}") || action.equals("{action:getATF_Catalog_URL}")) {
                    // The trimmed reply is taken as the catalog address; an empty reply opens
                    // nothing.
                    if (!result.trim().equals("")) {
                        Intent viewIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(result.trim()));
                        startActivity(viewIntent);
                    }
                } else if (action.equals("getPartImage")) {
                    if (!result.toString().equals("")) {

                        // A reply containing 'filenotfound' in any case, such as the text of a
                        // FileNotFoundException returned by doInBackground, means no image and
                        // leaves the cleared picture in place.
                        if (!result.toString().trim().toLowerCase().contains("filenotfound")) {

                            JSONObject jsonObject = new JSONObject(result.toString());

                            JSONArray images = jsonObject.getJSONArray("images");

                            // Only the first URL in "images" is shown. It is fetched off the UI
                            // thread, which may not use the network, and shown back on it.
                            final URL newurl = new URL(images.get(0).toString());

                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        // Any failure while fetching or decoding is only printed,
                                        // so the picture stays blank.
                                        final Drawable image = Drawable.createFromStream((InputStream) newurl.getContent(), "URL");
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                part_search_image.setImageDrawable(image);
                                            }
                                        });
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }).start();

                        }
                    }
                } else if (action.equals("getPartInfo")) {
                    // Each 'specs' row gives a name under 'n' and a value under 'd'; the
                    // 'Description'/'Value' pair inserted first labels the columns, so a part with
                    // 3 specs shows 4 rows.
                    JSONObject jsonObject = new JSONObject(result.toString());
                    JSONArray specs = jsonObject.getJSONArray("specs");

                    ArrayList<String> product_info_desc = new ArrayList<String>();
                    ArrayList<String> product_info_value = new ArrayList<String>();

                    product_info_desc.add("Description");
                    product_info_value.add("Value");

                    for (int i = 0; i < specs.length(); i++) {
                        JSONObject row = specs.getJSONObject(i);
                        product_info_desc.add(row.getString("n").toString());
                        product_info_value.add(row.getString("d").toString());
                    }

                    adapter_specs = new PartSearch_BaseAdapter_Fix_Spec(PartSearch.this, product_info_desc, product_info_value);
                    part_search_spec_list.setAdapter(adapter_specs);

                } else if (action.equals("getApplications"))
                {
                    // applications section
                    JSONObject jsonObject = new JSONObject(result.toString());
                    // Consecutive rows sharing mk, ml and pq are collapsed into one line 'mk   ml
                    // years' with pq as its value; a change in any of the three closes the current
                    // group, and a year change inside a group only moves yr_end.
                    JSONArray applications = jsonObject.getJSONArray("applications");

                    ArrayList<String> product_info = new ArrayList<String>();
                    ArrayList<String> product_info_value = new ArrayList<String>();

                    String mk = "", ml = "", pq = "";
                    String yr_begin = "", yr_end = "";
                    boolean is_first_record = true;
                    // Worked example with rows (mk,ml,pq,yr) = (A,X,1,2000), (A,X,1,2001),
                    // (A,X,1,2003), (A,Y,2,2004): the first seeds A/X/1 with 2000 as both begin
                    // and end, the next two only move yr_end to 2003, and the fourth has a new ml,
                    // so 'A   X   2000 - 2003' with value 1 is emitted and A/Y/2 starts at 2004.
                    // The flush after the loop then emits 'A   Y   2004' with value 2.
                    for (int i = 0; i < applications.length(); i++)
                    {
                        JSONObject row = applications.getJSONObject(i);

                        if (is_first_record)
                        {
                            mk = row.getString("mk").toString();
                            ml = row.getString("ml").toString();
                            pq = row.getString("pq").toString();
                            yr_end = row.getString("yr").toString();
                            yr_begin = row.getString("yr").toString();

                            is_first_record = false;
                        }
                        else
                        {
                            // make changed: close the current group
                            if ((!mk.equals(row.getString("mk").toString())))
                            {
                                String yr_range = "";
                                if (yr_begin.trim().equals(yr_end.trim())) // case yr_begin = yr_end => ex: 2000
                                    yr_range = yr_end.trim();
                                else // case yr_begin != yr_end => ex: 2000 - 2005
                                    yr_range = yr_begin.trim() + " - " + yr_end.trim();


                                product_info.add(mk.trim() + "   " + ml.trim() + "   " + yr_range);
                                product_info_value.add(pq.trim());

                                // A new mk restarts every tracked value from this row.
                                mk = row.getString("mk").toString();
                                ml = row.getString("ml").toString();
                                pq = row.getString("pq").toString();
                                yr_end = row.getString("yr").toString();
                                yr_begin = row.getString("yr").toString();
                            } // model changed: close the current group
                            else if ((!ml.equals(row.getString("ml").toString())))
                            {
                                String yr_range = "";
                                if (yr_begin.trim().equals(yr_end.trim())) // case yr_begin = yr_end => ex: 2000
                                    yr_range = yr_end.trim();
                                else // case yr_begin != yr_end => ex: 2000 - 2005
                                    yr_range = yr_begin.trim() + " - " + yr_end.trim();


                                product_info.add(mk.trim() + "   " + ml.trim() + "   " + yr_range);
                                product_info_value.add(pq.trim());

                                // mk is unchanged here, so only ml, pq and the years restart.
                                ml = row.getString("ml").toString();
                                pq = row.getString("pq").toString();
                                yr_end = row.getString("yr").toString();
                                yr_begin = row.getString("yr").toString();
                            } // quantity changed: close the current group
                            else if ((!pq.equals(row.getString("pq").toString())))
                            {
                                String yr_range = "";
                                if (yr_begin.trim().equals(yr_end.trim())) // case yr_begin = yr_end => ex: 2000
                                    yr_range = yr_end.trim();
                                else // case yr_begin != yr_end => ex: 2000 - 2005
                                    yr_range = yr_begin.trim() + " - " + yr_end.trim();


                                product_info.add(mk.trim() + "   " + ml.trim() + "   " + yr_range);
                                product_info_value.add(pq.trim());

                                // mk and ml are unchanged here, so only pq and the years restart.
                                pq = row.getString("pq").toString();
                                yr_end = row.getString("yr").toString();
                                yr_begin = row.getString("yr").toString();
                            }
                            else if ((!yr_end.equals(row.getString("yr").toString())))
                            {
                                yr_end = row.getString("yr").toString();
                            }
                        }
                    }

                    // Flushes the last open group, which the loop never closes; with no rows mk
                    // stays empty, nothing is added and the list ends up empty.
                    if (!mk.isEmpty())
                    {
                        String yr_range = "";
                        if (yr_begin.trim().equals(yr_end.trim())) // case yr_begin = yr_end => ex: 2000
                            yr_range = yr_end.trim();
                        else // case yr_begin != yr_end => ex: 2000 - 2005
                            yr_range = yr_begin.trim() + " - " + yr_end.trim();


                        product_info.add(mk.trim() + "   " + ml.trim() + "   " + yr_range);
                        product_info_value.add(pq.trim());
                    }

                    adapter = new PartSearch_BaseAdapter(PartSearch.this, product_info, product_info_value);
                    part_search_list.setAdapter(adapter);

                }
            } catch (Exception e) {
                // Any parse failure ends here with one generic toast and no retry: non-JSON text
                // that doInBackground returned for an HTTP error or exception, or a missing key.
                e.printStackTrace();
                System.out.println("ERROR onPostExecute " + e.toString());
                Toast.makeText(activity, "The request failed. Please try again.", Toast.LENGTH_LONG).show();
            }


        }

    }

}
