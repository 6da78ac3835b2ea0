/*
 * Checks the money box tab (2) and the analysis tab (3) by sampling pixels from rendered frames,
 * reading sounds played on the board's SoundPool, and reading the list contents. Ball positions
 * are given in design pixels on a grid: columns x = 12, 47, 82 and 117, rows y = 12, 42, 72 and
 * 102.
 */
package com.live.livemy4d;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.media.SoundPool;

import host.Host;

import org.junit.Test;

public class MoneyBoxTest extends AppTest {

    /**
     * The sample point sits 3 px right of and 12 px below a ball's design origin, scaled by
     * Host.px. It counts as a ball only when the pixel is exactly the opaque ARGB value
     * 0xffff9800.
     */
    static boolean ballAt(Bitmap frame, int designX, int designY) {
        return frame.getPixel(Host.px(designX + 3), Host.px(designY + 12)) == 0xffff9800;
    }

    @Test
    public void dateTableIsDrawnSavedAndItsDreamNumbersPlaceBalls() throws Exception {
        Live4DView view = start();
        tapTab(2);
        // The table for 20261213, the day after "today", has no dreams and is stored in
        // moneybox_save under the empty date key with an "mbox" payload.
        assertTrue(Host.runUntil(() -> "20261213".equals(view.tableView.tag), 5000));
        assertTrue(view.tableView.dreams.isEmpty());
        assertTrue(query("SELECT resultString FROM moneybox_save WHERE resultDate = ''").contains("\"mbox\""));

        SoundPool pool = view.board.soundPlayer.pool;
        // The played sounds are cleared so the digit checks below only see sounds from this date's
        // draw.
        shadowOf(pool).clearPlayed();
        tapItem(view.mainList, "20261209");
        assertTrue(Host.runUntil(() -> "20261209".equals(view.tableView.tag), 5000));
        assertEquals("[1423, 3241]", view.tableView.dreamNumbers.toString());
        assertEquals("[9049, 5725]", view.tableView.dreams.toString());
        Bitmap[] frame = new Bitmap[1];
        // The frame is kept so the three other positions are checked on the same frame that first
        // showed the ball at (117, 72).
        assertTrue(Host.runUntil(() -> ballAt(frame[0] = Host.screen().frame(), 117, 72), 10000));
        assertTrue(ballAt(frame[0], 12, 12) && ballAt(frame[0], 47, 102) && ballAt(frame[0], 82, 42));
        assertTrue(shadowOf(pool).wasResourcePlayed(R.raw.sound_digit9));
        assertTrue(shadowOf(pool).wasResourcePlayed(R.raw.sound_digit0));
        assertTrue(shadowOf(pool).wasResourcePlayed(R.raw.sound_digit4));
    }

    @Test
    public void currentTableTapRunsOneDrawAndInfoTapExplains() throws Exception {
        Live4DView view = start();
        tapTab(2);
        assertTrue(Host.runUntil(() -> "20261213".equals(view.tableView.tag), 5000));
        SoundPool pool = view.board.soundPlayer.pool;
        shadowOf(pool).clearPlayed();
        // A tap on the current table runs one draw. It is done once any ball shows in the x = 117
        // column.
        Host.tap(Host.px(60), Host.px(60));
        assertTrue(Host.runUntil(() -> {
            Bitmap frame = Host.screen().frame();
            for (int x : new int[] {12, 47, 82, 117}) {
                for (int y : new int[] {12, 42, 72, 102}) {
                    if (x == 117 && ballAt(frame, x, y)) {
                        return true;
                    }
                }
            }
            return false;
        }, 10000));
        int sounds = 0;
        for (int digit = 0; digit < 10; digit++) {
            sounds += shadowOf(pool).getResourcePlaybacks(LiveBoard.SOUNDS[digit]).size();
        }
        // Exactly four digit sounds across SOUNDS 0 to 9 means one spoken four-digit number.
        assertEquals(4, sounds);
        // The top-right corner tap shows the errorMessage alert.
        Host.tap(Live4DActivity.screenWidth - Host.px(10), Host.px(10));
        assertNotNull(alert(LiveBoard.errorMessage));
    }

    @Test
    public void analysisTakesOnlyFourDigitsAndListsEveryHit() throws Exception {
        Live4DView view = start();
        tapTab(3);
        assertEquals(3, view.mode);
        Host.activity.inputField.setText("730");
        click(alert(LiveBoard.analyzeMessage), DialogInterface.BUTTON_POSITIVE);
        Host.run(300);
        // A three-digit entry is rejected without any analyze request. The tap at (160, 20) opens
        // the input again.
        assertEquals(0, requests("analyze?"));
        Host.tap(Host.px(160), Host.px(20));
        Host.activity.inputField.setText("7305");
        click(alert(LiveBoard.analyzeMessage), DialogInterface.BUTTON_POSITIVE);
        assertEquals("7305", view.board.statusText);
        assertTrue(Host.runUntil(() -> view.analysisList.items.size() == 2, 5000));
        assertEquals(1, requests("analyze?n=7305&b=1"));
        // Each hit row reads date, column and prize name, separated by three spaces, newest first.
        assertEquals("09 Dec 26   Column 2   Special", view.analysisList.items.get(0).text);
        assertEquals("02 Dec 26   Column 3   Consolation", view.analysisList.items.get(1).text);
    }
}
