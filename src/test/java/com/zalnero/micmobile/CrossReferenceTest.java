/*
 * Robolectric tests for the CrossReference screen, built on ServerTest's helpers. A search fills a
 * table of matches and a second search replaces that table. The reset button clears the screen,
 * and a refused catalogue request ends in a toast.
 */
package com.zalnero.micmobile;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.zalnero.micmobile.CrossReference.CrossReference;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class CrossReferenceTest extends ServerTest {

    /**
     * Appends each cell's text followed by "|", so the cells PH3600, PF1001 and FRAM give
     * "PH3600|PF1001|FRAM|".
     */
    static String cells(TableRow row) {
        StringBuilder cells = new StringBuilder();
        for (int i = 0; i < row.getChildCount(); i++) cells.append(((TextView) row.getChildAt(i)).getText()).append("|");
        return cells.toString();
    }

    @Test
    public void aCompetitorsNumberGivesATableOfItsMatchesAndTheButtonResets() {
        CrossReference screen = open(CrossReference.class, "dealer", "secret");
        ScrollView results = (ScrollView) screen.findViewById(R.id.cross_reference_scroll_view);
        EditText box = (EditText) screen.findViewById(R.id.cross_reference_search_box);
        // The search is typed in lowercase while the rows read back show PH3600, so the match does
        // not depend on case.
        box.setText("ph3600");
        pressEnter(box);
        await(() -> results.getChildCount() == 1);
        TableLayout table = (TableLayout) results.getChildAt(0);
        assertEquals(3, table.getChildCount());
        assertEquals(" Competitor # | Mighty Part # | Competitor |", cells((TableRow) table.getChildAt(0)));
        assertEquals("PH3600|PF1001|FRAM|", cells((TableRow) table.getChildAt(1)));
        assertEquals("PH3600|PF1001|SUPERTECH|", cells((TableRow) table.getChildAt(2)));

        box.setText("NOMATCH");
        pressEnter(box);
        // The child count stays at one after a second search, so the wait is for a different table
        // object.
        await(() -> results.getChildAt(0) != table);
        // One row means only the header is left when nothing matches.
        assertEquals(1, ((TableLayout) results.getChildAt(0)).getChildCount());

        screen.findViewById(R.id.cross_reference).performClick();
        assertEquals(0, results.getChildCount());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.cross_reference_caution).getVisibility());
        assertEquals("", box.getText().toString());

        // a catalogue that the server refuses is not opened, and the screen says so
        CrossReference refused = open(CrossReference.class, "dealer", "changed");
        shadowOf(refused.getApplication()).checkActivities(true);
        menu(refused, "TSA Catalog");
        await(() -> "The request failed. Please try again.".equals(ShadowToast.getTextOfLatestToast()));
    }
}
