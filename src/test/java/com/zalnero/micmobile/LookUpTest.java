/*
 * Robolectric tests that drive the app from sign-in through the Look Up screen, using ServerTest's
 * helpers. Robolectric records started screens without launching them. So each test takes the
 * intent the current screen started, checks its extras and builds the next activity from it. The
 * shared state is the screen and list fields that openAs sets, plus the preferences file that
 * Login writes. Most checks wait on list rows or the latest toast, because the screens load
 * through AsyncTasks.
 */
package com.zalnero.micmobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.zalnero.micmobile.Cart.Cart;
import com.zalnero.micmobile.Login.Login;
import com.zalnero.micmobile.LookUp.BaseAdapter_LookUp_With_Price;
import com.zalnero.micmobile.LookUp.ListViewAndroidExample;
import com.zalnero.micmobile.PartSearch.PartSearch;
import com.zalnero.micmobile.utils.AppConstants;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class LookUpTest extends ServerTest {

    /**
     * Set by openAs; every helper below reads the current screen and its list.
     */
    ListViewAndroidExample screen;
    ListView list;

    /** Signs in through Login and opens the Look Up screen that it starts. */
    void openAs(String username, String password) {
        Login login = Robolectric.buildActivity(Login.class).setup().get();
        ((EditText) login.findViewById(R.id.username)).setText(username);
        ((EditText) login.findViewById(R.id.password)).setText(password);
        login.findViewById(R.id.login).performClick();
        screen = Robolectric.buildActivity(ListViewAndroidExample.class, awaitStarted(login)).setup().get();
        list = (ListView) screen.findViewById(R.id.listView1);
        // Only once the year rows have arrived is the screen ready for browsing.
        awaitRows("2010", "2011", "2012");
    }

    List<String> rows() {
        List<String> rows = new ArrayList<String>();
        // No adapter yet gives an empty list instead of an exception, so the check can run before
        // the first load.
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) rows.add(label(list, i));
        return rows;
    }

    void awaitRows(String... labels) {
        // The labels must match in count and in order, not merely be present.
        await(() -> rows().equals(Arrays.asList(labels)));
    }

    void tap(String label) {
        // Call this only after an awaitRows that includes the label, since rows() reads whatever
        // the list shows at that moment.
        click(list, rows().indexOf(label));
    }

    void browseToFordProducts() {
        tap("2010");
        awaitRows("FORD", "VOLKSWAGEN");
        tap("FORD");
        // F-150 is the only model of that year and make: that level is passed through
        awaitRows("Oil Filters", "Batteries", "Wiper Blades");
    }

    /**
     * The full path is 2010, FORD, the passed-through F-150, Oil Filters and 4.6L V8, ending at
     * the parts PF1001 and PF1002.
     */
    void browseToFordParts() {
        browseToFordProducts();
        tap("Oil Filters");
        awaitRows("4.6L V8", "5.4L V8");
        tap("4.6L V8");
        awaitRows("PF1001", "PF1002");
    }

    void awaitToast(String text) {
        await(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    static Intent awaitStarted(Activity activity) {
        // Peeking leaves the intent in place while waiting; getNextStartedActivity then removes
        // it, so the next call sees the following start.
        await(() -> shadowOf(activity).peekNextStartedActivity() != null);
        return shadowOf(activity).getNextStartedActivity();
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static SharedPreferences preferences() {
        // Same file name and mode as Login uses, so the test reads exactly what sign-in saved.
        return RuntimeEnvironment.getApplication().getSharedPreferences("MIC_Mobile_SharedPreferences", Context.MODE_PRIVATE);
    }

    @Test
    public void signInSavesTheUsersValuesAndOpensLookUp() {
        Login login = Robolectric.buildActivity(Login.class).setup().get();
        ((EditText) login.findViewById(R.id.username)).setText("counter");
        ((EditText) login.findViewById(R.id.password)).setText("wrong");
        login.findViewById(R.id.login).performClick();
        // A refused sign-in must both show the toast and start nothing.
        awaitToast("Wrong username or password. Please try again.");
        assertNull(shadowOf(login).peekNextStartedActivity());

        ((EditText) login.findViewById(R.id.username)).setText("dealer");
        ((EditText) login.findViewById(R.id.password)).setText("secret");
        login.findViewById(R.id.login).performClick();
        Intent look_up = awaitStarted(login);
        assertEquals(ListViewAndroidExample.class.getName(), look_up.getComponent().getClassName());
        assertEquals("dealer", look_up.getStringExtra("login"));
        assertEquals("secret", look_up.getStringExtra("password"));
        // These four keys are Login's SAVED_VALUES, as answered for this user.
        assertEquals("IC1001", preferences().getString("icas_id", null));
        assertEquals("t", preferences().getString("show_stock_level", null));
        assertEquals("t", preferences().getString("show_price_from_file", null));
        assertEquals("CA", preferences().getString("state", null));
    }

    @Test
    public void logoutFromTheMenuForgetsTheSavedValues() {
        openAs("dealer", "secret");
        menu(screen, "Logout");
        Intent login = shadowOf(screen).getNextStartedActivity();
        assertEquals(Login.class.getName(), login.getComponent().getClassName());
        assertTrue(screen.isFinishing());

        // Building Login from the menu's own intent runs its onCreate with that intent's extras,
        // which is where Login removes the saved values.
        Robolectric.buildActivity(Login.class, login).setup();
        assertNull(preferences().getString("icas_id", null));
        assertNull(preferences().getString("state", null));
    }

    @Test
    public void browsingFromYearsToAPartOpensPartSearchOnIt() {
        openAs("dealer", "secret");
        browseToFordParts();
        // Each back button carries the choice made at its level, including the passed-through
        // model F-150.
        assertEquals("2010", text(screen, R.id.back_button_year));
        assertEquals("FORD", text(screen, R.id.back_button_make));
        assertEquals("F-150", text(screen, R.id.back_button_model));
        assertEquals("4.6L V8", text(screen, R.id.back_button_app_for_engine));

        tap("PF1002");
        Intent part_search = awaitStarted(screen);
        assertEquals(PartSearch.class.getName(), part_search.getComponent().getClassName());
        // The part tapped, not the first one, is handed to PartSearch.
        assertEquals("PF1002", part_search.getStringExtra("part_number"));
    }

    @Test
    public void backButtonReturnsToTheLevelAboveAndLabelsAreCutPastTenCharacters() {
        openAs("dealer", "secret");
        browseToFordProducts();

        screen.findViewById(R.id.back_button_make).performClick();
        awaitRows("FORD", "VOLKSWAGEN");
        assertEquals("2010", text(screen, R.id.back_button_year));
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.back_button_make).getVisibility());

        // JETTA, its one product, its one engine and its one part are each passed through
        tap("VOLKSWAGEN");
        Intent part_search = awaitStarted(screen);
        assertEquals("PF1001", part_search.getStringExtra("part_number"));
        assertEquals("VOLKSWAGEN", text(screen, R.id.back_button_make));
        // Labels longer than ten characters keep their first ten and get "...". "Oil Filters" has
        // eleven and shows as "Oil Filter...", while "VOLKSWAGEN" has exactly ten and stays whole.
        assertEquals("Oil Filter...", text(screen, R.id.back_button_product));

        // a model with a space: LAND CRUISER, its one product, position and part passed through
        menu(screen, "Look Up");
        awaitRows("2010", "2011", "2012");
        tap("2011");
        awaitRows("FORD", "TOYOTA");
        tap("TOYOTA");
        assertEquals("WB3002", awaitStarted(screen).getStringExtra("part_number"));
        assertEquals("LAND CRUIS...", text(screen, R.id.back_button_model));
        assertEquals("Wiper Blad...", text(screen, R.id.back_button_product));
        // "Rear" has four characters and is shown as it is; LAND CRUISER and Wiper Blades, twelve
        // each, are cut.
        assertEquals("Rear", text(screen, R.id.back_button_app_for_engine));
    }

    @Test
    public void getPriceShowsTheCheckedPartsWithTheirPrices() {
        openAs("dealer", "secret");
        browseToFordParts();
        screen.findViewById(R.id.mic_get_price).performClick();
        // Get Price before select mode has been entered asks for a long press instead of posting.
        awaitToast("Please first use long press at part list to enter select mode.");

        priceTheSecondPart();
        // Only the checked part stays in the list once it is priced.
        assertEquals(Arrays.asList("PF1002"), rows());
        // A view built fresh from the adapter shows the price line that the priced adapter
        // composes.
        String prices = text(list.getAdapter().getView(0, null, list), R.id.row_price);
        assertEquals("Price: 5.49  List Price: 8.49  Available: No  Stock: 0  Cost: 3.40  List: 8.49", prices);

        // tapped before any list has loaded, it asks for a selection too
        ShadowPausedAsyncTask.overrideExecutor(task -> { });
        ListViewAndroidExample unloaded = Robolectric.buildActivity(ListViewAndroidExample.class, screen.getIntent()).setup().get();
        unloaded.findViewById(R.id.mic_get_price).performClick();
        // No wait is needed: the toast is shown during the click itself.
        assertEquals("Please first use long press at part list to enter select mode.", ShadowToast.getTextOfLatestToast());
    }

    void priceTheSecondPart() {
        // Calling the long-click listener directly enters select mode, which the visible check box
        // below confirms.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        // Position 1 is PF1002; passing a null convertView gives a fresh view bound to that row.
        CheckBox checkbox = (CheckBox) list.getAdapter().getView(1, null, list).findViewById(R.id.row_checkbox);
        assertEquals(View.VISIBLE, checkbox.getVisibility());
        // The click sets the row_object's checked flag through the listener, so the mark outlives
        // this discarded view.
        checkbox.performClick();
        screen.findViewById(R.id.mic_get_price).performClick();
        // The priced adapter replacing the list shows that the Get Price answer has arrived.
        await(() -> list.getAdapter() instanceof BaseAdapter_LookUp_With_Price);
    }

    @Test
    public void aPricedPartAddedToTheCartIsListedInCart() {
        openAs("dealer", "secret");
        browseToFordParts();
        priceTheSecondPart();
        // After pricing, row 0 is PF1002, the only part left.
        list.getAdapter().getView(0, null, list).findViewById(R.id.row_add_to_cart).performClick();
        awaitToast("PF1002 added to the cart");

        screen.findViewById(R.id.mic_cart).performClick();
        // Robolectric does not launch the Cart intent, so the test builds Cart from it.
        Cart cart = Robolectric.buildActivity(Cart.class, shadowOf(screen).getNextStartedActivity()).setup().get();
        ListView cart_list = (ListView) cart.findViewById(R.id.cart_list);
        await(() -> cart_list.getAdapter() != null);
        assertEquals(1, cart_list.getAdapter().getCount());
        // The quantity is not fixed by this test, so only the part and label prefix are checked.
        assertTrue(label(cart_list, 0).startsWith("PF1002   Qty: "));
    }

    static String text(View view, int id) {
        // Used for list row views, where the Activity overload does not apply.
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    @Test
    public void getPriceNeedsPricingRights() {
        // counter signs in without pricing rights, so Get Price is refused before any list is
        // browsed.
        openAs("counter", "counter1");
        screen.findViewById(R.id.mic_get_price).performClick();
        awaitToast("Contact your Mighty Representative or Tech Central Administrator to enable this feature.");
    }

    void scan(int result, Intent data) {
        screen.findViewById(R.id.scanner).performClick();
        // The scanner button must start an activity for result with the SCAN action, which the
        // test then answers itself.
        ShadowActivity.IntentForResult scan = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals("com.google.zxing.client.android.SCAN", scan.intent.getAction());
        // receiveResult hands the result code and data back to the screen as if the scanner had
        // returned.
        shadowOf(screen).receiveResult(scan.intent, result, data);
    }

    @Test
    public void aScannedVinOpensItsProductsAndPicksItsEngine() {
        openAs("dealer", "secret");
        scan(Activity.RESULT_CANCELED, null);
        awaitToast("You cancelled the scanning");
        // SCAN_RESULT carries the scanned text, here a VIN the server does not know.
        scan(Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "NOSUCHVIN"));
        awaitToast("There is no vehicle listed with the given VIN number. Please try again.");

        scan(Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "1FTFW1E80AFA00001"));
        // A known VIN skips years, makes and models and opens the product list with those three
        // buttons filled.
        awaitRows("Oil Filters", "Batteries", "Wiper Blades");
        assertEquals("2010", text(screen, R.id.back_button_year));
        assertEquals("FORD", text(screen, R.id.back_button_make));
        assertEquals("F-150", text(screen, R.id.back_button_model));
        tap("Oil Filters");
        awaitRows("PF1001", "PF1002");
        // The engine is picked only after a product is chosen, which skips the engine level and
        // lists the parts.
        assertEquals("4.6L V8", text(screen, R.id.back_button_app_for_engine));

        // a decoded model with a space still gets its model button
        scan(Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "JTMHY7AJ0B4000006"));
        awaitRows("Wiper Blades");
        assertEquals("LAND CRUIS...", text(screen, R.id.back_button_model));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.back_button_model).getVisibility());
    }

    @Test
    public void aLicencePlateOpensItsProductsAndPicksItsEngine() {
        // the saved state of this user is TX
        openAs("counter", "counter1");
        screen.findViewById(R.id.decode_license_plate).performClick();
        View popup = shadowOf(screen.getApplication()).getLatestPopupWindow().getContentView();
        assertEquals("TX", ((Spinner) popup.findViewById(R.id.license_plate_search_state_box)).getSelectedItem());
        ((EditText) popup.findViewById(R.id.license_plate_search_box)).setText("XYZ789");
        popup.findViewById(R.id.license_plate_search).performClick();
        awaitRows("Oil Filters", "Batteries", "Wiper Blades");
        // The toast names the vehicle found for the plate.
        assertEquals("Year: 2010 Make: FORD Model: F-150", ShadowToast.getTextOfLatestToast());

        // the plate's engine, 5.4L V8, has one oil filter: it opens at once
        tap("Oil Filters");
        assertEquals("PF1001", awaitStarted(screen).getStringExtra("part_number"));
    }

    @Test
    public void micPlusOpensTheApplicationsPageForUsersWithMotorAccess() {
        openAs("dealer", "secret");
        // MIC Plus before a year is chosen only asks for a year.
        screen.findViewById(R.id.mic_plus).performClick();
        awaitToast("Please choose year");
        browseToFordProducts();
        screen.findViewById(R.id.mic_plus).performClick();
        // From the product level, MIC Plus first lists the engines, then the products for the
        // chosen engine.
        awaitRows("4.6L V8", "5.4L V8");
        tap("5.4L V8");
        awaitRows("Oil Filters", "Batteries", "Wiper Blades");
        tap("Batteries");
        Intent page = awaitStarted(screen);
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        // The page address is RootURL plus "docs/mic_plus", with year, make, model, the engine's
        // code and the product's code as query parameters.
        assertEquals(AppConstants.RootURL + "docs/mic_plus?year=2010&make=FORD&model=F-150&engine=E2002&productCode=BAT", page.getDataString());

        openAs("counter", "counter1");
        // For counter, tapping 2012 lands straight on the products because every level in between
        // is passed through.
        tap("2012");
        awaitRows("Oil Filters", "Batteries", "Wiper Blades");
        screen.findViewById(R.id.mic_plus).performClick();
        awaitToast("See your Mighty Representative to enable this feature.");
    }

    @Test
    public void cartCataloguesAndMicHdOpenFromTheScreen() {
        openAs("dealer", "secret");
        screen.findViewById(R.id.mic_cart).performClick();
        Intent cart = shadowOf(screen).getNextStartedActivity();
        assertEquals(Cart.class.getName(), cart.getComponent().getClassName());
        // The Cart screen receives the login as an extra, which it sends with its getCart request.
        assertEquals("dealer", cart.getStringExtra("login"));

        menu(screen, "Battery Catalog");
        assertEquals(AppConstants.RootURL + "docs/battery_catalog", awaitStarted(screen).getDataString());
        menu(screen, "MIC HD");
        assertEquals(AppConstants.MICHDRootURL, awaitStarted(screen).getDataString());

        // one that the server refuses, like the years before it, is not opened, and the screen says so
        int toasts = ShadowToast.shownToastCount();
        ListViewAndroidExample refused = Robolectric.buildActivity(ListViewAndroidExample.class,
                new Intent(screen.getIntent()).putExtra("password", "changed")).setup().get();
        shadowOf(refused.getApplication()).checkActivities(true);
        menu(refused, "ATF Guide");
        await(() -> ShadowToast.shownToastCount() == toasts + 2);
        assertEquals("The request failed. Please try again.", ShadowToast.getTextOfLatestToast());
    }
}
