/*
 * Drives the PartSearch screen under Robolectric against the HTTPS server on localhost:8443 that
 * ServerTest starts. Each test opens the screen with the "dealer" login, types a part number and
 * presses Enter through search, then blocks in await until the results posted from the background
 * have reached the views. rows turns a list into "text1 | text2" strings so that whole rows can be
 * compared in order. The spec and application lists, the image, the tabs and the header are all
 * read by view id from the one screen field.
 */
package com.zalnero.micmobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.zalnero.micmobile.PartSearch.PartSearch;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class PartSearchTest extends ServerTest {

    PartSearch screen;

    /**
     * Walks the adapter's rows and joins what LookUpTest.text gives for text1 and text2 with " |
     * ". The adapter is checked on every pass, so a list with no adapter gives an empty list
     * instead of throwing.
     */
    static List<String> rows(ListView list) {
        List<String> rows = new ArrayList<String>();
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            // A null convertView makes the adapter build a fresh row, so no row of the screen is
            // reused.
            View row = list.getAdapter().getView(i, null, list);
            rows.add(LookUpTest.text(row, android.R.id.text1) + " | " + LookUpTest.text(row, android.R.id.text2));
        }
        return rows;
    }

    ListView specs() {
        return (ListView) screen.findViewById(R.id.part_search_spec_list);
    }

    ListView applications() {
        return (ListView) screen.findViewById(R.id.part_search_list);
    }

    /**
     * Only types the text and sends Enter, without waiting; callers must await the results
     * themselves.
     */
    void search(String part_number) {
        EditText box = (EditText) screen.findViewById(R.id.part_search_box);
        box.setText(part_number);
        pressEnter(box);
    }

    @Test
    public void aSearchedPartShowsItsImageSpecsAndApplicationsInYearRanges() {
        screen = open(PartSearch.class, "dealer", "secret");
        search("pf1001");
        // Waits for the image as well as both lists, because each one is filled separately, and an
        // assertion made before then would see a null adapter or drawable.
        await(() -> specs().getAdapter() != null && applications().getAdapter() != null
                && ((ImageView) screen.findViewById(R.id.part_search_image)).getDrawable() != null);
        assertEquals(Arrays.asList("Description | Value", "Thread Size | 3/4-16", "Height | 3.9 in", "Gasket OD | 2.8 in"), rows(specs()));
        // The F-150 fits in 2010 and 2011 with the same quantity, 1, so those two rows show as one
        // "2010 - 2011" range, while the Jetta, fitting one year only, shows "2010".
        assertEquals(Arrays.asList("FORD   F-150   2010 - 2011 | 1", "VOLKSWAGEN   JETTA   2010 | 1"), rows(applications()));

        search("nosuchpart");
        // An unknown part gives no rows to check, only a toast; the test fails if that text
        // doesn't show within await's 15 seconds.
        await(() -> "No information available".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void openedWithAPartNumberItHidesItsHeaderAndSearches() {
        // The part_number extra makes the screen run its search on its own, so this test never
        // calls search.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PartSearch.class)
                .putExtra("login", "dealer").putExtra("password", "secret").putExtra("part_number", "BT2001");
        screen = Robolectric.buildActivity(PartSearch.class, intent).setup().get();
        // The header is checked straight after setup, before any result arrives.
        assertEquals(View.GONE, screen.findViewById(R.id.header).getVisibility());
        await(() -> specs().getAdapter() != null && applications().getAdapter() != null);
        assertEquals(Arrays.asList("Description | Value", "Cold Cranking Amps | 750"), rows(specs()));
        assertEquals(Arrays.asList("CHEVROLET   SILVERADO-1500   2012 | 1", "FORD   F-150   2010 | 1"), rows(applications()));
        // the part has no image
        assertNull(((ImageView) screen.findViewById(R.id.part_search_image)).getDrawable());

        menu(screen, "Part Search");
        assertEquals(View.VISIBLE, screen.findViewById(R.id.header).getVisibility());
    }

    @Test
    public void tabsSwitchPanelsAndPartSearchClearsTheScreen() {
        screen = open(PartSearch.class, "dealer", "secret");
        View content_specs = screen.findViewById(R.id.content_specs);
        View content_applications = screen.findViewById(R.id.content_applications);
        // Both tabs are clicked in turn, so each panel is seen both shown and gone.
        screen.findViewById(R.id.part_search_applications).performClick();
        assertEquals(View.GONE, content_specs.getVisibility());
        assertEquals(View.VISIBLE, content_applications.getVisibility());
        screen.findViewById(R.id.part_search_specs).performClick();
        assertEquals(View.VISIBLE, content_specs.getVisibility());
        assertEquals(View.GONE, content_applications.getVisibility());

        search("WB3001");
        await(() -> specs().getAdapter() != null && applications().getAdapter() != null);
        // The clear is checked at once, without await, so it must happen on the click itself.
        screen.findViewById(R.id.part_search).performClick();
        assertNull(specs().getAdapter());
        assertNull(applications().getAdapter());
        assertEquals("", ((EditText) screen.findViewById(R.id.part_search_box)).getText().toString());
    }
}
