/*
 * Drives the live tab (mode 0): refresh requests and the spoken queue of new numbers, the
 * draw-date filter, resends and timeouts, column taps, sharing, favourites, the retry dialog,
 * notices and the ad banner. Request counts are taken as a delta from a baseline read after
 * start(), since launching already sends requests.
 */
package com.live.livemy4d;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.SoundPool;
import android.view.View;
import android.widget.FrameLayout;

import host.Host;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;

import progress.LoadingDialog;

import r0.i_2;

public class LiveTest extends AppTest {
    static final String FALLBACK = "cwidget.example/json_4dmy/api_4dmy_jlive.asp";

    @Test
    public void refreshQueuesTheNewNumberAndSpeaksItDigitByDigit() throws Exception {
        Live4DView view = start();
        Host.run(1000);
        int fallbacks = requests(FALLBACK);
        // The cells are cloned so the snapshot keeps the numbers from before the refresh.
        String[][] shown = {view.numberSlip.columns[0].cells.clone(), view.numberSlip.columns[1].cells.clone(), view.numberSlip.columns[2].cells.clone()};
        tapTab(0);
        assertTrue(Host.runUntil(() -> view.highlightedIndex >= 0, 10000));
        assertEquals(fallbacks + 1, requests(FALLBACK));
        // highlightedIndex packs column * 100 + row, so 205 would mean column 2, row 5.
        int column = view.highlightedIndex / 100;
        int row = view.highlightedIndex % 100;
        // The highlighted cell was "----" before, so it is the number the refresh just filled.
        assertEquals("----", shown[column][row]);
        String number = view.numberSlip.columns[column].cells[row];
        assertTrue(number, LiveBoard.isNumber(number));
        SoundPool pool = view.board.soundPlayer.pool;
        // SOUNDS 0 to 9 are the digit sounds. Waiting for the last digit's sound means the whole
        // number has been spoken.
        int last = LiveBoard.SOUNDS[number.charAt(3) - '0'];
        assertTrue(Host.runUntil(() -> shadowOf(pool).wasResourcePlayed(last), 15000));
        // The label sound before the digits depends on the row: rows 0 to 2 use SOUNDS[10] to
        // [12], rows 3 to 15 use [13], and later rows use [14]. For example, row 1 gives 11 and
        // row 7 gives 13.
        assertTrue(shadowOf(pool).wasResourcePlayed(LiveBoard.SOUNDS[row < 3 ? 10 + row : row < 16 ? 13 : 14]));
        for (int i = 0; i < 4; i++) {
            assertTrue(shadowOf(pool).wasResourcePlayed(LiveBoard.SOUNDS[number.charAt(i) - '0']));
        }
        assertEquals(1, view.numberSlip.columns[column].hits[row]);
    }

    @Test
    public void onlyNumbersArrivingInTheSameDrawAreQueued() throws Exception {
        LiveBoard.NumberSlip slip = start().numberSlip;
        // The first column holds three numbers and an empty string, the second holds none, and the
        // third holds one, all for 20261212.
        String draw = "{\"result\":{\"draw4d\":[{\"date\":\"20261212\",\"n\":[\"9796\",\"1615\",\"4270\",\"\"]},{\"date\":\"20261212\",\"n\":[]},{\"date\":\"20261212\",\"n\":[\"1111\"]}]}}";
        slip.parseData("{\"result\":{\"draw4d\":[{\"date\":\"20261212\",\"n\":[]},{\"date\":\"20261212\",\"n\":[]},{\"date\":\"20261212\",\"n\":[]}]}}");
        slip.pendingData = "";
        slip.parseData(draw);
        // Starting from an all-empty draw on the same date, only filled cells are queued as column
        // * 100 + row: rows 0 to 2 of column 0 and row 0 of column 2. The empty string is skipped.
        assertEquals("0;1;2;200;", slip.pendingData);
        slip.parseData(draw);
        // Parsing the same draw again queues nothing, because those numbers are already on the
        // slip.
        assertEquals("0;1;2;200;", slip.pendingData);
        slip.pendingData = "";
        // A draw for another date queues nothing but moves drawDate to 20261209, and "<empty/>"
        // then leaves drawDate as it was.
        slip.parseData(draw.replace("20261212", "20261209"));
        assertEquals("", slip.pendingData);
        slip.parseData("<empty/>");
        assertEquals("20261209", slip.drawDate);
    }

    @Test
    public void periodicRefreshAndBackAskForLiveAgain() throws Exception {
        Live4DView view = start();
        Host.run(1000);
        int fallbacks = requests(FALLBACK);
        // Forcing idleCounter to 1 must yield exactly one more live request within 5 s. Going back
        // from history must return to mode 0 and send another.
        view.idleCounter = 1;
        assertTrue(Host.runUntil(() -> requests(FALLBACK) == fallbacks + 1, 5000));
        tapTab(1);
        assertEquals(1, view.mode);
        Host.activity.onBackPressed();
        assertEquals(0, view.mode);
        assertTrue(Host.runUntil(() -> requests(FALLBACK) == fallbacks + 2, 5000));
    }

    @Test
    public void comingBackSendsThePendingRequestAgain() throws Exception {
        Live4DView view = start();
        Host.run(500);
        int fallbacks = requests(FALLBACK);
        view.idleCounter = 1;
        assertTrue(Host.runUntil(() -> requests(FALLBACK) == fallbacks + 1, 5000));
        assertEquals("live", view.pendingRequest);
        // The spinner must be gone first. Only then does the full pause, stop, restart, start and
        // resume cycle have to resend the still pending "live" request and set pauseRequested.
        assertTrue(Host.runUntil(() -> ShadowDialog.getShownDialogs().stream().noneMatch(dialog -> dialog instanceof LoadingDialog && dialog.isShowing()), 5000));
        Host.controller.pause().stop().restart().start().resume();
        assertTrue(Host.runUntil(() -> requests(FALLBACK) == fallbacks + 2, 5000));
        assertTrue(view.pauseRequested);
    }

    @Test
    public void columnTapShowsOneColumnAndASecondTapAllThree() throws Exception {
        Live4DView view = start();
        // The tap lands 50 px right of column 1's boundary. A first tap gives tabIndex 2 and a
        // second restores 0.
        int middle = view.numberSlip.columns[1].boundary + Host.px(50);
        Host.tap(middle, Host.px(200));
        assertEquals(2, view.board.tabIndex);
        Host.tap(middle, Host.px(200));
        assertEquals(0, view.board.tabIndex);
    }

    @Test
    public void shareSendsTheDateAndEveryColumn() throws Exception {
        Live4DView view = start();
        // The top-right corner opens the share prompt. The chooser wraps the send intent, and its
        // EXTRA_TEXT must equal buildShareText().
        Host.tap(Live4DActivity.screenWidth - Host.px(20), Host.px(15));
        click(alert("Send results via:"), DialogInterface.BUTTON_POSITIVE);
        Intent chooser = shadowOf(Host.activity.getApplication()).getNextStartedActivity();
        String text = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text, text.startsWith("Live 4D results 12 Dec 26") && text.contains("9796") && text.contains("4374") && text.contains("Consolation:"));
        assertEquals(view.numberSlip.buildShareText(), text);
    }

    @Test
    public void storedFavouriteInTheResultIsMarkedAndAlertedOnce() throws Exception {
        start();
        // The first start creates the database. Once the value "|9796|0724" is stored, the second
        // start must mark 9796 in the first cell (1) and the third cell (2) of column 0.
        Live4DActivity.saveXValue("|9796|0724");
        Live4DView view = start();
        assertEquals(1, view.numberSlip.favoriteHits[0][0]);
        assertEquals(2, view.numberSlip.favoriteHits[0][2]);
        assertEquals(0, view.numberSlip.favoriteHits[0][1]);
        alert("9796 1st (column 1)").dismiss();
        tapTab(0);
        assertTrue(Host.runUntil(() -> view.highlightedIndex >= 0, 5000));
        // After the first alert is dismissed, a refresh must not raise it again. alert() returns
        // null when nothing shows within 5 s.
        assertNull(alert("9796 1st (column 1)"));
    }

    @Test
    public void noFeedShowsRetryAndRetryFetchesIt() throws Exception {
        // With no backend at launch the retry alert shows. Its positive button refetches once the
        // backend is back, and its negative button kills the process.
        backend.stop();
        Host.launch();
        AlertDialog retry = alert(LiveBoard.retryMessage);
        backend = Host.startBackend();
        click(retry, DialogInterface.BUTTON_POSITIVE);
        assertTrue(Host.runUntil(Host::started, 10000));
        Host.activity.showRetryDialog();
        click(alert(LiveBoard.retryMessage), DialogInterface.BUTTON_NEGATIVE);
        assertTrue(ShadowProcess.wasKilled(Host.activity.processId));
    }

    @Test
    public void unansweredRequestIsSentAgainThenTimesOut() throws Exception {
        Live4DView view = start();
        Host.run(500);
        tapTab(0);
        // This waits until a live request is pending and requestDelay is negative. Setting
        // requestDelay to 2 must then resend it once.
        assertTrue(Host.runUntil(() -> "live".equals(view.pendingRequest) && view.requestDelay < 0, 5000));
        int fallbacks = requests(FALLBACK);
        view.requestDelay = 2;
        assertTrue(Host.runUntil(() -> requests(FALLBACK) == fallbacks + 1, 3000));
        backend.stop();
        tapTab(0);
        // With the backend stopped, the last draw (20261212) stays shown. A forced delay first
        // marks requestRetried, and a further one ends in the retry alert.
        assertTrue(view.showResult || Host.runUntil(() -> view.showResult, 5000));
        assertEquals("20261212", view.numberSlip.drawDate);
        view.requestDelay = 2;
        assertTrue(Host.runUntil(() -> view.requestRetried, 3000));
        Host.run(100);
        view.requestDelay = 2;
        assertNotNull(alert(LiveBoard.retryMessage));
    }

    @Test
    public void popupAndNewAnnouncementAreShownAndTheKeyKept() throws Exception {
        backend.set("popStr", "Draw starts at 7pm");
        start();
        assertNotNull(alert("Draw starts at 7pm"));
        // aValue takes the announcement key: 2 after the popup start and 3 after the announcement
        // with key 3. A third start with the same key must show no alert.
        assertEquals("2", query("SELECT aValue FROM user_rdcd2"));
        backend.set("popStr", "");
        backend.set("annouceKey", "3");
        backend.set("annouceMsg", "New plans");
        start();
        click(alert("New plans"), DialogInterface.BUTTON_NEUTRAL);
        assertEquals("http://news.feed.example/notice", shadowOf(Host.activity.getApplication()).getNextStartedActivity().getDataString());
        assertEquals("3", query("SELECT aValue FROM user_rdcd2"));
        start();
        assertNull(alert("New plans"));
    }

    @Test
    public void adSettingPutsTheBannerAtTheBottomAndNoneWithout() throws Exception {
        start();
        FrameLayout layout = Host.activity.findViewById(R.id.layoutAd);
        assertEquals(1, layout.getChildCount());
        i_2 banner = (i_2) layout.getChildAt(0);
        assertEquals("test-banner-unit", banner.getAdUnitId());
        assertEquals(View.VISIBLE, banner.getVisibility());
        // With adsAndroid empty, the next start leaves layoutAd without a child and adView null.
        backend.set("adsAndroid", "");
        start();
        assertEquals(0, ((FrameLayout) Host.activity.findViewById(R.id.layoutAd)).getChildCount());
        assertNull(Host.activity.adView);
    }
}
