/*
 * Starts the app and checks that exactly one request to the alpha host is logged, that loading has
 * finished, and that the latest draw fills the slip's date, header and first cells and is saved in
 * day_result.
 */
package com.live.livemy4d;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest extends AppTest {

    @Test
    public void startShowsAndSavesTheLatestDraw() throws Exception {
        Live4DView view = start();
        assertEquals(1, requests("GET https://alpha"));
        assertFalse(view.loading);
        assertEquals("20261212", view.numberSlip.drawDate);
        // The header shows the eight-digit drawDate as day, short month name and two-digit year.
        assertEquals("12 Dec 26", view.numberSlip.headerText);
        assertEquals("9796", view.numberSlip.columns[0].cells[0]);
        assertEquals("4374", view.numberSlip.columns[2].cells[0]);
        String saved = query("SELECT resultString FROM day_result WHERE resultDate = '20261212'");
        assertTrue(saved, saved.contains("9796") && saved.contains("4374"));
    }
}
