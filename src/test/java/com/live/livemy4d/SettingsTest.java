/*
 * Drives the settings tab with taps at screen positions and checks each menu option: the support
 * mail, the favourite numbers list and its scrolling, phone registration, and the dream dictionary
 * search. The tests assert on view fields, on the local database through query, and on the request
 * log and device records the backend keeps. openOption and enter wrap the two steps most tests
 * repeat: reach an option from the menu, then answer its input dialog.
 */
package com.live.livemy4d;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import host.Host;

import org.junit.Test;

public class SettingsTest extends AppTest {

    /** Opens the settings tab and the menu's option 1..5. */
    static void openOption(int option) {
        tapTab(4);
        // Menu rows are 45 apart from 50, and the tap lands 20 into the row, so option 3 is tapped
        // at y = 50 + 45 * 2 + 20 = 160.
        Host.tap(Host.px(160), Host.px(50 + 45 * (option - 1) + 20));
        // Guards the row arithmetic above, so a changed layout fails here rather than in a later
        // step.
        assertEquals(option, Host.view.subMode);
    }

    static void enter(String dialogMessage, String text) {
        // The dialog is found by its message, and the text goes into the activity's input field
        // before the positive button is pressed.
        AlertDialog dialog = alert(dialogMessage);
        Host.activity.inputField.setText(text);
        click(dialog, DialogInterface.BUTTON_POSITIVE);
    }

    @Test
    public void menuOpensItsOptionsAndBackOrLiveLeaveIt() throws Exception {
        Live4DView view = start();
        tapTab(4);
        assertEquals(4, view.mode);
        assertEquals(0, view.subMode);
        // y 30 lies above the first option row, which begins at 50, so the tap must leave subMode
        // at 0.
        Host.tap(Host.px(160), Host.px(30));
        assertEquals(0, view.subMode);
        openOption(2);
        // Back from an open option leaves the settings tab itself, setting mode to 0, not just
        // subMode.
        Host.activity.onBackPressed();
        assertEquals(0, view.mode);
        openOption(5);
        tapTab(0);
        assertEquals(0, view.mode);
    }

    @Test
    public void supportMailSendsTheDeviceDetails() throws Exception {
        start();
        openOption(1);
        Host.tap(Host.px(160), Host.px(190));
        Intent chooser = shadowOf(Host.activity.getApplication()).getNextStartedActivity();
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("support@mail.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        // For a device that has not registered, Renew Date and Mobile Number are expected empty,
        // and the device id appears on both id lines.
        assertEquals("App version MY: 1.0\nRenew Date: \nMobile Number: \nDevice ID: " + Host.ANDROID_ID + "\nDevice ID2: " + Host.ANDROID_ID
                + "\n(Device ID will be needed for inquiries)\n-----------------------\n", mail.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void favouritesTakeFourDigitsMarkTheSlipAndAreRemoved() throws Exception {
        Live4DView view = start();
        openOption(3);
        Host.tap(Host.px(160), Host.px(60));
        enter("Favorite Numbers will have a different display color on the results page. Red = exact match, Blue = numbers match.", "427");
        // A three-digit entry is refused, so nothing is stored.
        assertEquals("", query("SELECT xValue FROM user_rdcd2"));
        Host.tap(Host.px(160), Host.px(60));
        enter("Favorite Numbers will have a different display color on the results page. Red = exact match, Blue = numbers match.", "4270");
        // Favourites are kept as one string with a bar before each number, so a single entry reads
        // "|4270".
        assertEquals("|4270", query("SELECT xValue FROM user_rdcd2"));
        assertEquals("4270", view.board.favoriteNumbers.get(0).number);
        // The list always ends with an "Add..." row after the saved numbers.
        assertEquals("Add...", view.board.favoriteNumbers.get(1).number);
        // The slip cell at [0][2] must count one favourite hit while 4270 is saved, and drop back
        // to 0 once it is removed.
        assertEquals(1, view.numberSlip.favoriteHits[0][2]);
        // Tapping the first row again removes 4270, leaving only the "Add..." row.
        Host.tap(Host.px(160), Host.px(60));
        assertEquals("", query("SELECT xValue FROM user_rdcd2"));
        assertEquals(1, view.board.favoriteNumbers.size());
        assertEquals(0, view.numberSlip.favoriteHits[0][2]);
    }

    @Test
    public void longFavouriteListScrollsWithinItsBounds() throws Exception {
        start();
        // Twelve numbers are written straight into storage, and the app is started again so it
        // loads them, enough for the list to scroll.
        Live4DActivity.saveXValue("|1000|1001|1002|1003|1004|1005|1006|1007|1008|1009|1010|1011");
        Live4DView view = start();
        openOption(3);
        LiveBoard board = view.board;
        // The list opens at analysisMax. The first drag must move it below that, and two further
        // drags must stop exactly at subScrollMin instead of passing it.
        assertEquals(board.analysisMax, board.subScrollPos);
        Host.drag(Host.px(160), Host.px(350), Host.px(100));
        Host.run(1000);
        assertTrue(board.subScrollPos < board.analysisMax);
        Host.drag(Host.px(160), Host.px(360), Host.px(40));
        Host.drag(Host.px(160), Host.px(360), Host.px(40));
        Host.run(1000);
        assertEquals(board.subScrollMin, board.subScrollPos);
    }

    @Test
    public void phoneRegistrationStoresALongNumberOnly() throws Exception {
        Live4DView view = start();
        openOption(4);
        Host.tap(Host.px(160), Host.px(110));
        // busy turns on as soon as the registration row is tapped and must be off again once the
        // confirmation alert appears.
        assertTrue(view.board.busy);
        enter("Set your Phone Number to Register (Ex: 60101234567 or 0101234567)", "0123456789");
        assertNotNull(alert("Number: 0123456789\nRegistered 0123456789 for live alerts"));
        assertFalse(view.board.busy);
        // A ten-digit number counts as long: it is stored behind the "M1" id that the backend
        // gives the first device, and it is kept on the device record.
        assertEquals("M1|0123456789", query("SELECT yValue FROM user_rdcd2"));
        assertEquals("0123456789", backend.device(Host.ANDROID_ID).mob);

        Host.tap(Host.px(160), Host.px(110));
        enter("Set your Phone Number to Register (Ex: 60101234567 or 0101234567)", "123");
        // A three-digit number is too short. The test waits up to 5000 for busy to clear, then
        // expects the stored value gone and no matching alert.
        assertTrue(Host.runUntil(() -> !view.board.busy, 5000));
        assertEquals("", query("SELECT yValue FROM user_rdcd2"));
        assertNull(alert("Number: 123\nNumber 123 is not valid; live alerts cleared"));
    }

    @Test
    public void dreamDictionarySearchesByNumberOrWord() throws Exception {
        Live4DView view = start();
        openOption(5);
        Host.tap(Host.px(80), Host.px(56));
        enter("Enter a 4D number", "12");
        // A two-digit number starts no search: after 300 of run time no dream request has been
        // logged.
        Host.run(300);
        assertEquals(0, requests("/dream?"));
        Host.tap(Host.px(80), Host.px(56));
        enter("Enter a 4D number", "0012");
        // A four-digit number gives one row, the number and its word joined by three spaces.
        assertTrue(Host.runUntil(() -> view.dreamList.items.size() == 1 && view.dreamList.items.get(0).text.equals("0012   snake"), 5000));
        Host.tap(Host.px(240), Host.px(56));
        enter("Enter your dream keyword", "snake");
        // The keyword search returns two rows, the second being 0312, and the subtitle echoes the
        // keyword.
        assertTrue(Host.runUntil(() -> view.dreamList.items.size() == 2, 5000));
        assertEquals("0312   snake", view.dreamList.items.get(1).text);
        assertEquals("Search: snake", view.board.dreamSubtitle);
        Host.tap(Host.px(240), Host.px(56));
        enter("Enter your dream keyword", "zebra");
        // A word without matches shows the single noDreamsText row and sends exactly one request.
        assertTrue(Host.runUntil(() -> view.dreamList.items.get(0).text.equals(LiveBoard.noDreamsText), 5000));
        assertEquals(1, requests("/dream?w=zebra"));
    }
}
