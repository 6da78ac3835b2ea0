/*
 * Exercises the history tab (mode 1) against the backend and the local database. The date list
 * comes back newest first and is also stored in day_result and moneybox_save. The list scrolls
 * between historyMax and mainListMinOffset. A tapped date fetches that day's draw and stores it,
 * and once the backend is stopped the stored draw is shown instead.
 */
package com.live.livemy4d;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.database.sqlite.SQLiteDatabase;

import host.Host;

import org.junit.Test;

public class HistoryTest extends AppTest {

    @Test
    public void dateListIsTheLocalTableNewestFirstAndScrolls() throws Exception {
        Live4DView view = start();
        tapTab(1);
        assertEquals(1, view.mode);
        assertTrue(Host.runUntil(() -> view.mainList.items.size() == 6, 5000));
        // With the backend's "today" set to 20261212, the list asks for the window 20261113 to
        // 20261213, and exactly two such requests are expected by the time six rows are listed.
        assertEquals(2, requests("datelist?d=20261113&t=20261213&typ=jDateList"));
        // A row's value keeps the raw yyyyMMdd key while its text is the short form, so 20261209
        // reads "09 Dec 26".
        assertEquals("20261212", view.mainList.items.get(0).value);
        assertEquals("09 Dec 26", view.mainList.items.get(1).text);
        assertEquals("29 Nov 26", view.mainList.items.get(5).text);
        // Each listed date is written to both tables with "<empty/>" before any draw for it is
        // fetched.
        assertEquals("<empty/>", query("SELECT resultString FROM day_result WHERE resultDate = '20261209'"));
        assertEquals("<empty/>", query("SELECT resultString FROM moneybox_save WHERE resultDate = '20261129'"));

        // This opens the file read-write next to the app's connection and adds the 20 dates
        // 20261010 to 20261029, so the next list must hold 6 + 20 = 26 rows, which it can only get
        // by reading the local table.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(Host.DATABASE.getPath(), null, SQLiteDatabase.OPEN_READWRITE);
        for (int day = 10; day < 30; day++) {
            db.execSQL("INSERT INTO day_result (resultDate, resultString) VALUES (?, '<empty/>')", new Object[] {"202610" + day});
        }
        db.close();
        tapTab(1);
        assertTrue(Host.runUntil(() -> view.mainList.items.size() == 26 && view.slideFrames < 0, 5000));
        tapTab(1);
        Host.run(500);
        int top = view.mainList.offset;
        // After a further tap on the same tab, the list rests at its top bound historyMax.
        assertEquals(view.board.historyMax, top);
        // An upward drag of 300 design px must scroll more than 150 px, yet never below
        // mainListMinOffset.
        Host.drag(Host.px(160), Host.px(360), Host.px(60));
        Host.run(1500);
        assertTrue(view.mainList.offset < top - Host.px(150));
        assertTrue(view.mainList.offset >= view.mainListMinOffset);
        // Four more drags of 320 px each overshoot the bottom, so the offset must clamp exactly at
        // mainListMinOffset.
        for (int i = 0; i < 4; i++) {
            Host.drag(Host.px(160), Host.px(360), Host.px(40));
        }
        Host.run(1500);
        assertEquals(view.mainListMinOffset, view.mainList.offset);
        Host.drag(Host.px(160), Host.px(40), Host.px(360));
        Host.run(1500);
        assertTrue(view.mainList.offset > view.mainListMinOffset);

        // A row whose value is "x" plus a date makes the tap ask for the month before that date,
        // so x20261101 gives the window 20261001 to 20261213.
        view.mainList.loadList("{\"result\":{\"datelist\":[{\"date\":\"x20261101\"}]}}", 0);
        Host.run(100);
        tapItem(view.mainList, "x20261101");
        assertTrue(Host.runUntil(() -> requests("datelist?d=20261001&t=20261213") == 1, 5000));
    }

    @Test
    public void tappedDateShowsThatDrawAndSavesIt() throws Exception {
        Live4DView view = start();
        tapTab(1);
        assertTrue(Host.runUntil(() -> view.mainList.items.size() == 6, 5000));
        tapItem(view.mainList, "20261209");
        assertEquals(1, view.listState);
        // Right after the tap the slide has started but not ended, so slideFrames lies between 1
        // and 14.
        assertTrue(view.slideFrames > 0 && view.slideFrames < 15);
        assertTrue(Host.runUntil(() -> "20261209".equals(view.numberSlip.drawDate), 5000));
        assertEquals("09 Dec 26", view.numberSlip.headerText);
        // The fetched draw replaces "<empty/>" in day_result and carries a "draw4d" key.
        assertTrue(query("SELECT resultString FROM day_result WHERE resultDate = '20261209'").contains("\"draw4d\""));

        // The cell is changed only in memory, so the re-tap must still send a second history
        // request, and the cell reads "0000" once loading ends.
        view.numberSlip.columns[0].cells[0] = "0000";
        tapTab(1);
        Host.runUntil(() -> view.slideFrames < 0, 2000);
        tapItem(view.mainList, "20261209");
        assertTrue(Host.runUntil(() -> requests("history?d=20261209") == 2 && !view.loadingVisible, 5000));
        assertEquals("0000", view.numberSlip.columns[0].cells[0]);
    }

    @Test
    public void offlineTheSavedDrawIsReadFromTheDatabase() throws Exception {
        Live4DView view = start();
        tapTab(1);
        assertTrue(Host.runUntil(() -> view.mainList.items.size() == 6, 5000));
        tapItem(view.mainList, "20261209");
        assertTrue(Host.runUntil(() -> "20261209".equals(view.numberSlip.drawDate) && !view.loadingVisible, 5000));
        // This keeps the first cell of 20261209. Since 20261206 shows a different one, finding it
        // again after the backend stops proves the read came from day_result.
        String first = view.numberSlip.columns[0].cells[0];
        tapTab(1);
        Host.runUntil(() -> view.slideFrames < 0 && !view.loadingVisible, 3000);
        tapItem(view.mainList, "20261206");
        assertTrue(Host.runUntil(() -> "20261206".equals(view.numberSlip.drawDate) && !view.loadingVisible, 5000));
        assertNotEquals(first, view.numberSlip.columns[0].cells[0]);

        backend.stop();
        tapTab(1);
        Host.runUntil(() -> view.slideFrames < 0, 2000);
        tapItem(view.mainList, "20261209");
        assertTrue(Host.runUntil(() -> "20261209".equals(view.numberSlip.drawDate), 5000));
        assertEquals(first, view.numberSlip.columns[0].cells[0]);
        assertTrue(view.showResult);
    }
}
