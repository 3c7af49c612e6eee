/*
 * A smoke test that opens each screen of the app once and asserts that the views the other tests
 * use are there. Login is built without extras, and the others go through ServerTest.open with the
 * "dealer" credentials.
 */
package com.zalnero.micmobile;

import static org.junit.Assert.assertNotNull;

import android.app.Activity;

import com.zalnero.micmobile.Cart.Cart;
import com.zalnero.micmobile.CrossReference.CrossReference;
import com.zalnero.micmobile.Login.Login;
import com.zalnero.micmobile.LookUp.ListViewAndroidExample;
import com.zalnero.micmobile.PartSearch.PartSearch;

import org.junit.Test;
import org.robolectric.Robolectric;

public class ScreensTest extends ServerTest {

    @Test
    public void everyScreenOpensWithItsViews() {
        // Built directly and not through open, so Login starts with no login or password extras.
        Activity login = Robolectric.buildActivity(Login.class).setup().get();
        assertNotNull(login.findViewById(R.id.username));
        assertNotNull(login.findViewById(R.id.password));
        assertNotNull(login.findViewById(R.id.login));

        Activity look_up = open(ListViewAndroidExample.class, "dealer", "secret");
        // Every id in the array must resolve, or assertNotNull names no id in its failure.
        for (int id : new int[]{R.id.listView1, R.id.scanner, R.id.decode_license_plate, R.id.mic_plus, R.id.mic_get_price, R.id.mic_cart, R.id.back_button_year}) {
            assertNotNull(look_up.findViewById(id));
        }
        Activity part_search = open(PartSearch.class, "dealer", "secret");
        for (int id : new int[]{R.id.part_search_box, R.id.part_search_image, R.id.part_search_spec_list, R.id.part_search_list, R.id.part_search_specs, R.id.part_search_applications}) {
            assertNotNull(part_search.findViewById(id));
        }
        Activity cross_reference = open(CrossReference.class, "dealer", "secret");
        assertNotNull(cross_reference.findViewById(R.id.cross_reference_search_box));
        assertNotNull(cross_reference.findViewById(R.id.cross_reference_scroll_view));
        Activity cart = open(Cart.class, "dealer", "secret");
        assertNotNull(cart.findViewById(R.id.cart_list));
    }
}
