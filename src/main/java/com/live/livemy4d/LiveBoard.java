/*
 * Holds the board of a 4D results app and draws most of it. initBoard scales each image from the
 * 320 x 480 design by Live4DActivity.baseScaleX and sets every position. The view then calls the
 * draw and tap methods, and the activity fills the inner types from JSON answers. NumberSlip keeps
 * three Columns of 26 numbers and queues the numbers that newly arrive in pendingData for the view
 * to reveal. ScrollList, DrawTable and the settings pages also parse an answer first and draw it
 * later. The inner types size themselves with px, and scale starts at 1, so initBoard must run
 * before any of them is built.
 */
package com.live.livemy4d;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.media.SoundPool;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.ProductDetails;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The board that Live4DView draws and the activity fills: its images, paints and positions, laid
 * out on a 320 x 480 design and scaled to the screen, the result slip, the lists, the money box
 * table, the settings pages and the sound player.
 */
public class LiveBoard {

    public static String okLabel = "OK";
    public static String messageTitle = "Live 4D";
    public static String errorTitle = "Money Box";
    public static String errorMessage = "Each dream number picks one row in every column of the table; the digits picked make its 4D number.";
    public static String analyzeTitle = "Number Analysis";
    public static String analyzeMessage = "Enter a 4D number";
    public static String retryTitle = "No Connection";
    public static String retryMessage = "The results could not be loaded.";
    public static String retryLabel = "Retry";
    public static String exitLabel = "Exit";
    public static String noDreamsText = "No dream numbers";

    // The pieces that onCreate joins into the billing key; they hold no key here. onCreate drops
    // the first 6 characters of stringPadded.
    static String stringHead = "", stringPadded = "------", stringBody = "", stringMiddle = "", stringEnd = "", stringTail = "";
    /**
     * Stays empty until onCreate joins the pieces. BillingConfig.billingKey reads it only once,
     * when that class is first loaded, so a use of BillingConfig before the join keeps the empty
     * value.
     */
    static String combinedString = "";

    /**
     * Set by initIconBitmap; static, so one splash serves every board.
     */
    public static Bitmap splashImage;
    public static Bitmap.Config bitmapConfig = Bitmap.Config.ARGB_8888;
    /**
     * Subtracted in initBoard's topBarY, so it must be set before initBoard runs.
     */
    public static int insetPadding;
    public static boolean defaultDeviceId;
    public static boolean tab4Enabled = true;
    public static boolean optionsDisabled = false;

    /**
     * Static, so every board and the activity see the same billing state.
     */
    public static boolean billingConnected;
    public static BillingClient billingClient;
    public static List<ProductDetails> productDetailsList;
    // Plans 0, 1 and 2, the order of Live4DActivity.planIndex; the product query renames them.
    public static String[] productLabels = {"12 Months", "3 Months", "1 Month"};
    /**
     * Index for index the same plans as productLabels.
     */
    public static String[] productIds = {"12mu", "3mu", "1mu"};
    public static String yearTitle = "", yearPrice = "", yearDescription = "";
    public static String quarterTitle = "", quarterPrice = "", quarterDescription = "";
    public static String monthTitle = "", monthPrice = "", monthDescription = "";

    /**
     * label spreads these five words over each footer image, one equal slot per tab.
     */
    static final String[] TAB_WORDS = {"Live", "History", "M-Box", "Analyze", "Settings"};
    /**
     * Row i is drawn at design y 50 + 45 i, and a tap on it opens subMode i + 1.
     */
    static final String[] MENU_WORDS = {"Support Mail", "Plans", "Favourite Numbers", "Phone Registration", "Dream Dictionary"};
    /**
     * A marker entry kept in favoriteNumbers. favoriteList leaves it out, and the favourites page
     * draws it green with no Remove.
     */
    static final String ADD_ENTRY = "Add...";
    // Sound ids 0..9 speak a digit, 10..14 the prize group.
    static final int[] SOUNDS = {R.raw.sound_digit0, R.raw.sound_digit1, R.raw.sound_digit2, R.raw.sound_digit3, R.raw.sound_digit4,
            R.raw.sound_digit5, R.raw.sound_digit6, R.raw.sound_digit7, R.raw.sound_digit8, R.raw.sound_digit9,
            R.raw.sound_first, R.raw.sound_second, R.raw.sound_third, R.raw.sound_special, R.raw.sound_consolation};
    // Length of the clips in res/raw: a queued sound starts when the one before it has ended.
    static final int CLIP_MILLIS = 300;

    final Live4DActivity activity;
    float scale = 1;
    /**
     * Stays null on a board built with primary false, so callers must check it first.
     */
    public SoundPlayer soundPlayer;

    public int tabIndex = 0;
    public boolean liveOn = true;
    public boolean busy = false;
    public boolean popupEnabled = true;
    /**
     * Raised by parseData when a parse queues at least one new number; nothing in this class
     * lowers it.
     */
    public boolean hasNumbers = false;
    public boolean pendingSelect = false;
    /**
     * Raised by markFavorites on a new exact hit; nothing in this class clears it.
     */
    public boolean favoriteHit = false;
    /**
     * In the dream page's subtitle, dreamNumber wins over dreamWord when it is not empty.
     */
    public String dreamNumber = "", dreamWord = "";
    /**
     * Also names the number in the analysis list's "was not drawn" row.
     */
    public String statusText = "";
    public String dreamTitle = "Dream Dictionary", dreamSubtitle = "";
    /**
     * Includes the ADD_ENTRY row. tapOption3 maps a tapped row to an index of this list.
     */
    public ArrayList<FavoriteNumber> favoriteNumbers = new ArrayList<FavoriteNumber>();
    public int countdown = 0;
    public int adWidth = 0;

    /**
     * The five full-screen images are stretched to the exact screen size; the rest are
     * design-sized and scaled.
     */
    public Bitmap background, backgroundTab1, backgroundTab2, backgroundTab3, tabOverlay, pausedImage;
    public Bitmap header1, header2, header3, topBar, sideButton;
    public Bitmap bar2, bar3, mboxHeader, dreamHeader, settingsBackground;
    public Bitmap statusIcon, failedIcon, waitingIcon, badgeIcon, ballImage, loadingImage;
    public Bitmap footer, footerMode0, footerMode1, footerMode2, footerMode3, footerMode4;
    /**
     * rowTextPaint and rowPaint are shared by drawRow and ScrollList. Each user sets the colour or
     * alignment it needs, and ScrollList restores the alignment afterwards.
     */
    public Paint dimPaint, headerPaint, statusPaint, messagePaint, tablePaint, loadingPaint;
    Paint numberPaint, prizePaint, labelPaint, rowPaint, rowTextPaint, markPaint;

    public int header1X, header1Y, header2X, header2Y, header3X, header3Y;
    public int topBarY, sideBarX, bottomY, footerMargin;
    public int statusIconX, statusIconY, statusX;
    public int loadingX, loadingY, loadingTextX, loadingTextY;
    public int dreamTitleX, dreamTitleY, dreamSubtitleX, dreamSubtitleY;
    public int infoLeft, infoTop, infoEdge;
    /**
     * Starting tops in pixels. analysisMax is also where the favourites page starts, and dreamMax
     * is where the dream list starts.
     */
    public int historyMax, mboxMax, analysisMax, dreamMax, numberMax;
    /**
     * For the favourites page. subScrollMax is the content height: four favourites at scale 1.5
     * take 4 × 54 = 216, so subScrollMin is topBarY - 216.
     */
    public int subScrollPos, subScrollMin, subScrollMax;
    public int listOffsetY, rowHeight;

    /**
     * Does no layout; initBoard must follow once the screen size and scale are known.
     */
    public LiveBoard(Live4DActivity activity, boolean primary) {
        this.activity = activity;
        // Only the board that is drawn plays sounds; the second one keeps the previous page's tab.
        if (primary) {
            soundPlayer = new SoundPlayer(activity);
        }
    }

    /** Makes the splash: the app icon drawn over the whole given size. */
    public static void initIconBitmap(int width, int height, Drawable icon, Bitmap.Config config) {
        splashImage = Bitmap.createBitmap(width, height, config);
        icon.setBounds(0, 0, width, height);
        icon.draw(new Canvas(splashImage));
    }

    /**
     * Converts a design coordinate to pixels, cutting any fraction: at scale 1.5, px(27) is 40,
     * from 40.5.
     */
    int px(float design) {
        return (int) (design * scale);
    }

    /** A drawable of res/drawable at the given size in pixels, as a bitmap that can be drawn on. */
    Bitmap image(int resId, int width, int height) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Keeps the decode at the file's own pixel size rather than stretching it for screen
        // density. The drawBitmap below then stretches it once, filtered, to width x height.
        options.inScaled = false;
        Bitmap source = BitmapFactory.decodeResource(activity.getResources(), resId, options);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        new Canvas(bitmap).drawBitmap(source, null, new Rect(0, 0, width, height), new Paint(Paint.FILTER_BITMAP_FLAG));
        return bitmap;
    }

    /** A design-sized drawable scaled to the screen. */
    Bitmap image(int resId) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Reads only the size, not the pixels, so outWidth and outHeight are the design size. A
        // 100 x 40 image at scale 1.5 becomes 150 x 60.
        options.inJustDecodeBounds = true;
        options.inScaled = false;
        BitmapFactory.decodeResource(activity.getResources(), resId, options);
        return image(resId, px(options.outWidth), px(options.outHeight));
    }

    /** Writes words on a control's image, spread evenly across it. */
    Bitmap label(Bitmap bitmap, String... words) {
        Canvas canvas = new Canvas(bitmap);
        Paint paint = paint(Color.WHITE, 13, Paint.Align.CENTER, true);
        // Empty strings keep their slot, which is how bar2 puts "Info" in the last fifth. On a
        // 320-pixel bar each slot is 64 wide, so "Info" is centred at 288.
        int width = bitmap.getWidth() / words.length;
        for (int i = 0; i < words.length; i++) {
            canvas.drawText(words[i], width * i + width / 2, bitmap.getHeight() / 2 + px(5), paint);
        }
        return bitmap;
    }

    /**
     * designSize is in design units and is scaled here like every other measure.
     */
    Paint paint(int color, float designSize, Paint.Align align, boolean bold) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(color);
        paint.setTextSize(designSize * scale);
        paint.setTextAlign(align);
        if (bold) {
            paint.setTypeface(Typeface.DEFAULT_BOLD);
        }
        return paint;
    }

    /**
     * Needs Live4DActivity's screen size and baseScaleX, and insetPadding, to be set before it is
     * called.
     */
    public void initBoard() {
        // Set first, because every px and image call below depends on it.
        scale = Live4DActivity.baseScaleX;
        Resources res = activity.getResources();
        int width = Live4DActivity.screenWidth;
        int height = Live4DActivity.screenHeight;

        background = image(R.drawable.board_background, width, height);
        backgroundTab1 = image(R.drawable.board_background_tab1, width, height);
        backgroundTab2 = image(R.drawable.board_background_tab2, width, height);
        backgroundTab3 = image(R.drawable.board_background_tab3, width, height);
        pausedImage = image(R.drawable.board_paused, width, height);
        tabOverlay = image(R.drawable.board_tab_overlay);
        header1 = image(R.drawable.board_header1);
        header2 = image(R.drawable.board_header2);
        header3 = image(R.drawable.board_header3);
        topBar = image(R.drawable.board_top_bar);
        // Each label is written into the bitmap once here, not on each frame.
        sideButton = label(image(R.drawable.board_share_button), "Share");
        bar2 = label(image(R.drawable.board_bar2), "", "", "", "", "Info");
        mboxHeader = label(image(R.drawable.board_mbox_header), "", "", "", "", "Info");
        bar3 = label(image(R.drawable.board_bar3), "Number", "", "");
        dreamHeader = image(R.drawable.board_dream_header);
        settingsBackground = label(image(R.drawable.board_settings), "Settings");
        statusIcon = image(R.drawable.board_status);
        failedIcon = image(R.drawable.board_status_failed);
        waitingIcon = image(R.drawable.board_status_waiting);
        badgeIcon = image(R.drawable.board_status_badge);
        ballImage = image(R.drawable.board_ball);
        loadingImage = image(R.drawable.board_loading);
        footerMode0 = label(image(R.drawable.board_footer0), TAB_WORDS);
        footerMode1 = label(image(R.drawable.board_footer1), TAB_WORDS);
        footerMode2 = label(image(R.drawable.board_footer2), TAB_WORDS);
        footerMode3 = label(image(R.drawable.board_footer3), TAB_WORDS);
        footerMode4 = label(image(R.drawable.board_footer4), TAB_WORDS);
        // The board starts on the first footer; the other four are kept so the footer can be
        // swapped without redrawing.
        footer = footerMode0;
        // The dream page's two buttons sit in the lower band of its header.
        Canvas dreamButtons = new Canvas(dreamHeader);
        Paint buttonPaint = paint(Color.WHITE, 13, Paint.Align.CENTER, true);
        // x 80 and x 240 are the centres of the two halves of the 320 design width. tapOption5
        // splits taps at 160, in the band from y 42 to 70.
        dreamButtons.drawText("By Number", px(80), px(60), buttonPaint);
        dreamButtons.drawText("By Keyword", px(240), px(60), buttonPaint);

        dimPaint = new Paint();
        // Only the alpha is set: 90 of 255, about 35 % opaque.
        dimPaint.setAlpha(90);
        headerPaint = paint(Color.WHITE, 16, Paint.Align.CENTER, true);
        statusPaint = paint(Color.WHITE, 15, Paint.Align.CENTER, true);
        messagePaint = paint(Color.LTGRAY, 13, Paint.Align.LEFT, false);
        tablePaint = paint(Color.WHITE, 18, Paint.Align.CENTER, true);
        loadingPaint = paint(Color.WHITE, 16, Paint.Align.LEFT, true);
        numberPaint = paint(Color.WHITE, 13, Paint.Align.CENTER, false);
        prizePaint = paint(Color.WHITE, 15, Paint.Align.CENTER, true);
        labelPaint = paint(Color.rgb(170, 190, 210), 10, Paint.Align.LEFT, false);
        rowPaint = new Paint();
        rowTextPaint = paint(Color.WHITE, 14, Paint.Align.LEFT, false);
        markPaint = new Paint();

        header1X = px(2);
        header2X = px(108);
        header3X = px(214);
        header1Y = header2Y = header3Y = px(32);
        sideBarX = px(260);
        statusIconX = statusIconY = px(7);
        bottomY = px(370);
        // The ad banner, 50 dp high, sits under the tab bar.
        footerMargin = Math.round(50 * res.getDisplayMetrics().density);
        // The lowest y that content may reach, above the inset, the tab bar, the banner and 5 more
        // pixels. For example, a height of 1920, inset 0, footer 90 and margin 138 give 1687. The
        // list and favourites minimums are measured from it.
        topBarY = height - insetPadding - footer.getHeight() - footerMargin - 5;
        loadingX = (width - loadingImage.getWidth()) / 2;
        loadingY = px(200);
        loadingTextX = loadingX + px(30);
        loadingTextY = loadingY + px(26);
        statusX = px(160);
        numberMax = px(27);
        historyMax = px(10);
        mboxMax = px(175);
        analysisMax = px(45);
        dreamMax = px(75);
        listOffsetY = px(20);
        rowHeight = px(30);
        infoLeft = px(256);
        infoTop = px(30);
        infoEdge = px(150);
        dreamTitleX = dreamSubtitleX = px(160);
        dreamTitleY = px(17);
        dreamSubtitleY = px(35);
        // The favourites page opens with its first row at analysisMax.
        subScrollPos = analysisMax;
    }

    /** Recounts the favourites page after the list changed and marks the numbers on the slip. */
    public void refreshFavorites() {
        // Each row takes px(36), 32 drawn and 4 of gap, the same step that drawOption3 and
        // tapOption3 use.
        subScrollMax = favoriteNumbers.size() * px(36);
        subScrollMin = topBarY - subScrollMax;
        Live4DView view = Live4DActivity.mainView;
        // Before the first slip exists, only the scroll bounds change.
        if (view.numberSlip != null) {
            view.numberSlip.markFavorites();
        }
    }

    /**
     * Works on a copy of favoriteNumbers and drops the Add entry, so only real numbers are matched
     * or saved.
     */
    List<String> favoriteList() {
        List<String> numbers = new ArrayList<String>();
        for (FavoriteNumber favorite : new ArrayList<FavoriteNumber>(favoriteNumbers)) {
            if (!ADD_ENTRY.equals(favorite.number)) {
                numbers.add(favorite.number);
            }
        }
        return numbers;
    }

    /**
     * Fills the row from design x 10 to 310 and writes its text at x 20, with the baseline just
     * below the middle.
     */
    void drawRow(Canvas canvas, int top, int height, String text, int color) {
        rowPaint.setColor(color);
        canvas.drawRect(px(10), top, px(310), top + height, rowPaint);
        canvas.drawText(text, px(20), top + height / 2 + px(5), rowTextPaint);
    }

    /** Settings menu: one row per option, tapped in tapOption0. */
    public void drawMenu(Canvas canvas) {
        for (int i = 0; i < MENU_WORDS.length; i++) {
            drawRow(canvas, px(50 + 45 * i), px(40), MENU_WORDS[i], Color.rgb(30, 60, 92));
        }
    }

    public void tapOption0(int y) {
        // Rows start at design y 50, one every 45. At scale 1, a tap at y 148 gives (148 - 50) /
        // 45 = 2, the favourites row. The 5-unit gap under each 40-high row counts as part of the
        // row above it.
        int option = (y - px(50)) / px(45);
        // The y < px(50) test is needed because integer division rounds toward zero. A tap at y 30
        // gives -20 / 45 = 0 and would otherwise open the first option.
        if (y < px(50) || option >= MENU_WORDS.length) {
            return;
        }
        Live4DView view = Live4DActivity.mainView;
        // subMode 1 to 5 picks the page: support, plans, favourites, phone or dreams.
        view.subMode = option + 1;
        // Opening the favourites page recounts its bounds and returns it to its top.
        if (view.subMode == 3) {
            refreshFavorites();
            subScrollPos = analysisMax;
        } else if (view.subMode == 5) {
            view.dreamList.offset = dreamMax;
        }
    }

    /** Support page: the details the support mail sends, and its button. */
    public void drawOption1(Canvas canvas) {
        // Drawn at design y 70, 92, 114 and 136, above the button at 170.
        String[] lines = {"App version: " + Live4DActivity.appVersion, "Renew date: " + Live4DActivity.renewDate,
                "Mobile number: " + Live4DActivity.phoneNumber, "Device ID: " + Live4DActivity.deviceId};
        for (int i = 0; i < lines.length; i++) {
            canvas.drawText(lines[i], px(20), px(70 + 22 * i), rowTextPaint);
        }
        drawRow(canvas, px(170), px(40), "Send Support Mail", Color.rgb(46, 125, 50));
    }

    public void tapOption1(Context context, int y) {
        // The same band that drawOption1's button fills: y 170 to 210.
        if (y >= px(170) && y < px(210)) {
            Live4DActivity.sendMail(context);
        }
    }

    /** Plans page: one row per plan; a tap buys it in PurchaseActivity. */
    public void drawOption2(Canvas canvas) {
        for (int i = 0; i < productLabels.length; i++) {
            drawRow(canvas, px(50 + 50 * i), px(44), productLabels[i], Color.rgb(21, 101, 192));
        }
    }

    public void tapOption2(int y) {
        // Rows sit 50 apart from y 50. The plan's row is also its index in productIds and
        // productLabels, and it is stored in planIndex before PurchaseActivity starts.
        int plan = (y - px(50)) / px(50);
        if (y >= px(50) && plan < productLabels.length) {
            Live4DActivity.planIndex = plan;
            activity.startActivity(new Intent(activity, PurchaseActivity.class));
        }
    }

    /** Favourites page: the stored numbers, scrolled by subScrollPos, and a last "Add..." row. */
    public void drawOption3(Canvas canvas) {
        // Draws from a copy of the list, so the loop works on a fixed snapshot of the rows.
        List<FavoriteNumber> rows = new ArrayList<FavoriteNumber>(favoriteNumbers);
        for (int i = 0; i < rows.size(); i++) {
            String number = rows.get(i).number;
            int top = subScrollPos + px(36) * i;
            drawRow(canvas, top, px(32), number, ADD_ENTRY.equals(number) ? Color.rgb(46, 125, 50) : Color.rgb(30, 60, 92));
            if (!ADD_ENTRY.equals(number)) {
                // Every real number gets a Remove at design x 240; the Add row gets none.
                canvas.drawText("Remove", px(240), top + px(21), rowTextPaint);
            }
        }
    }

    public void tapOption3(int y) {
        // Maps a tap to a list index. At scale 1 with subScrollPos 45, y 120 gives (120 - 45) / 36
        // = 2.
        int index = (y - subScrollPos) / px(36);
        // Taps above the first row are rejected first, for the same rounding-toward-zero reason as
        // in tapOption0.
        if (y < subScrollPos || index >= favoriteNumbers.size()) {
            return;
        }
        // The Add row opens the entry dialog instead of being removed.
        if (ADD_ENTRY.equals(favoriteNumbers.get(index).number)) {
            activity.showFavoriteDialog();
            return;
        }
        favoriteNumbers.remove(index);
        // The saved value puts '|' before each remaining number. Keeping 1234 and 5678 saves
        // "|1234|5678".
        StringBuilder rest = new StringBuilder();
        for (String number : favoriteList()) {
            rest.append('|').append(number);
        }
        Live4DActivity.saveXValue(rest.toString());
        // Recounts the page and re-marks the slip so the removed number loses its colour.
        refreshFavorites();
    }

    /** Phone registration page: the registered number and the button that asks for one. */
    public void drawOption4(Canvas canvas) {
        String number = Live4DActivity.hasPhone ? Live4DActivity.phoneNumber : "No number registered";
        canvas.drawText("Phone number: " + number, px(20), px(70), rowTextPaint);
        drawRow(canvas, px(90), px(40), "Register Number", Color.rgb(46, 125, 50));
    }

    public void tapOption4(int y) {
        if (y >= px(90) && y < px(130)) {
            // busy is set before the dialog opens; nothing in this class clears it.
            busy = true;
            activity.showPhoneDialog();
        }
    }

    /** Dream page: the header's left button searches by number, the right one by keyword. */
    public void tapOption5(int x, int y) {
        // The band of the header holding the two button texts, which are drawn at y 60.
        if (y >= px(42) && y < px(70)) {
            if (x < px(160)) {
                activity.showDreamNumberDialog();
            } else {
                activity.showDreamKeywordDialog();
            }
        }
    }

    /** An answer's "result" object, or the answer itself where it was saved without it. */
    static JSONObject answer(String data) throws JSONException {
        JSONObject json = new JSONObject(data);
        return json.optJSONObject("result") != null ? json.getJSONObject("result") : json;
    }

    /**
     * Rows 0 to 2 are the three prizes, 3 to 15 the 13 specials and 16 upward the consolations.
     * Row 15 is Special, and row 16 is Consolation.
     */
    static String prizeName(int row) {
        if (row < 3) {
            return new String[] {"1st", "2nd", "3rd"}[row];
        }
        return row < 16 ? "Special" : "Consolation";
    }

    /**
     * The length test comes first, so most other cells skip the regex. The placeholder "----"
     * fails it.
     */
    static boolean isNumber(String cell) {
        return cell.length() == 4 && cell.matches("\\d{4}");
    }

    /**
     * 4321 and 1234 both give "1234", which is how markFavorites spots the same digits in another
     * order.
     */
    static String sortedDigits(String number) {
        char[] digits = number.toCharArray();
        Arrays.sort(digits);
        return new String(digits);
    }

    /** A stored favourite number, or the last "Add..." entry of the favourites list. */
    public class FavoriteNumber {
        public final String number;

        public FavoriteNumber(String number) {
            this.number = number;
        }
    }

    /** One operator's 26 numbers: rows 0..2 the prizes, 3..15 special, 16..25 consolation. */
    public class Column {
        /**
         * Fills rows not drawn yet, and parseData puts it in place of any cell that is not four
         * digits.
         */
        static final String PLACEHOLDER = "----";
        public String[] cells = new String[26];
        /**
         * 1 marks a revealed cell that draw colours green and refresh scrolls to. parseData clears
         * it on a new draw, and reset clears it too.
         */
        public int[] hits = new int[26];
        /**
         * Column index × 100, added to a row to give one number for any cell. Column 2, row 5 is
         * 205, and drawHighlight splits it back with / 100 and % 100.
         */
        public int startIndex;
        /**
         * Left edge of the column's third of the width: column 1 at scale 1 is px(106.67), which
         * is 106.
         */
        public int boundary;
        public int span;
        /**
         * Added to every cellY, so a change here moves the whole column up or down.
         */
        public int scroll = 0;

        Column(int index) {
            startIndex = index * 100;
            boundary = px(index * 320 / 3f);
            span = px(360);
            Arrays.fill(cells, PLACEHOLDER);
        }

        Column(Column other) {
            // The arrays are cloned, so the copy's cells and hits change apart from the
            // original's.
            cells = other.cells.clone();
            hits = other.hits.clone();
            startIndex = other.startIndex;
            boundary = other.boundary;
            span = other.span;
            scroll = other.scroll;
        }

        /**
         * Prizes are centred at boundary + 60. Specials go in sub-columns of 7 rows and
         * consolations in sub-columns of 5. Row 12 gives (12 - 3) / 7 = 1, so x is boundary + 80;
         * row 20 gives (20 - 16) / 5 = 0, so x is boundary + 30.
         */
        int cellX(int row) {
            if (row < 3) {
                return boundary + px(60);
            }
            int sub = row < 16 ? (row - 3) / 7 : (row - 16) / 5;
            return boundary + px(30 + 50 * sub);
        }

        /**
         * Prizes sit at 74, 94 and 114. Row 12 is at 153 + 16 × ((12 - 3) % 7 = 2) = 185, and row
         * 20 at 289 + 16 × 4 = 353, before scroll is added.
         */
        int cellY(int row) {
            if (row < 3) {
                return px(74 + 20 * row) + scroll;
            }
            if (row < 16) {
                return px(153 + 16 * ((row - 3) % 7)) + scroll;
            }
            return px(289 + 16 * ((row - 16) % 5)) + scroll;
        }

        /** Scrolls the column so that its newest hit is in view. */
        public void refresh() {
            // Scans from row 25 down, so only the highest-numbered hit row is brought into view.
            for (int row = 25; row >= 0; row--) {
                if (hits[row] == 1) {
                    // Below bottomY, the column scrolls up until the cell is px(16) above it. At
                    // scale 1, a hit at y 400 with bottomY 370 moves scroll by -46, putting the
                    // cell at 354.
                    if (cellY(row) > bottomY) {
                        scroll -= cellY(row) - bottomY + px(16);
                    } else if (cellY(row) < px(70)) {
                        scroll += px(70) - cellY(row);
                    }
                    // Stops at the first hit found, whether or not it scrolled.
                    return;
                }
            }
        }
    }

    /** The three columns of one draw, as the live and history pages show them. */
    public class NumberSlip {
        public Column[] columns = new Column[3];
        public String headerText = "";
        public String drawDate = "";
        /**
         * A ';'-separated queue of cell numbers (startIndex + row), for example "3;104;".
         */
        public String pendingData = "";
        public String[] pendingParts = new String[0];
        /**
         * True until the first successful parse, so the first result is shown whole and queues
         * nothing.
         */
        public boolean refreshFlag = true;
        public boolean hasFavorites = false;
        /**
         * Per cell: 0 for no favourite, 1 for an exact favourite, 2 for a favourite's digits in
         * another order.
         */
        public int[][] favoriteHits = new int[3][26];
        public String[][] numberLabels = new String[3][26];

        /** A new, empty slip for the given list state; its first parse is a full refresh. */
        public NumberSlip(int listState) {
            for (int i = 0; i < 3; i++) {
                columns[i] = new Column(i);
            }
        }

        /**
         * Columns are copied in depth, but favoriteHits and numberLabels are the original's own
         * arrays. pendingData starts empty and refreshFlag starts true in the copy.
         */
        public NumberSlip(NumberSlip other) {
            for (int i = 0; i < 3; i++) {
                columns[i] = new Column(other.columns[i]);
            }
            headerText = other.headerText;
            drawDate = other.drawDate;
            favoriteHits = other.favoriteHits;
            numberLabels = other.numberLabels;
        }

        /**
         * Reads a "draw4d" result, whole or as saved without its "result" wrapper. Numbers that
         * arrived since the last parse of the same draw are queued in pendingData, unless
         * refreshFlag asks for a plain refresh. The draw's date becomes the view's lastDate, the
         * date shown. "<empty/>" and other text without a draw change nothing.
         */
        public void parseData(String data) {
            if (data == null || !data.contains("draw4d")) {
                return;
            }
            try {
                JSONArray draws = answer(data).getJSONArray("draw4d");
                if (draws.length() == 0) {
                    return;
                }
                // The first draw object's date stands for all three columns.
                String date = draws.getJSONObject(0).optString("date");
                boolean sameDraw = date.equals(drawDate);
                StringBuilder arrived = new StringBuilder();
                // Reads at most three draw objects. Fewer leaves the remaining columns as they
                // were.
                for (int c = 0; c < 3 && c < draws.length(); c++) {
                    JSONArray numbers = draws.getJSONObject(c).getJSONArray("n");
                    Column column = columns[c];
                    for (int row = 0; row < 26; row++) {
                        // optString gives "" for a missing row, which isNumber rejects, so the row
                        // becomes the placeholder.
                        String cell = numbers.optString(row);
                        if (!isNumber(cell)) {
                            cell = Column.PLACEHOLDER;
                        }
                        // A new date clears the highlights, but nothing is queued for it.
                        if (!sameDraw) {
                            column.hits[row] = 0;
                        } else if (!refreshFlag && !isNumber(column.cells[row]) && isNumber(cell)) {
                            arrived.append(column.startIndex + row).append(';');
                        }
                        column.cells[row] = cell;
                        // For example, "5678 Special (column 2)".
                        numberLabels[c][row] = cell + " " + prizeName(row) + " (column " + (c + 1) + ")";
                    }
                }
                drawDate = date;
                Live4DActivity.mainView.lastDate = date;
                headerText = Live4DActivity.formatDisplayDate(date);
                // A refresh empties the queue; otherwise the new indexes are added to what is
                // still queued, so "3;" plus "104;" gives "3;104;".
                pendingData = refreshFlag ? "" : pendingData + arrived;
                // split drops the trailing empty piece, so "3;104;" gives {"3", "104"}.
                pendingParts = pendingData.split(";");
                if (arrived.length() > 0) {
                    hasNumbers = true;
                }
                refreshFlag = false;
                // Runs after the cells change, so a favourite that was just drawn is marked at
                // once.
                markFavorites();
            } catch (Exception e) {
                // A failure is dropped. Rows already read keep their new values, while drawDate
                // and the queue stay as before.
                e.toString();
            }
        }

        /**
         * Marks the stored favourites in the slip: 1 where a number is drawn exactly, 2 where its
         * digits are drawn in another order. A new exact hit raises the board's favoriteHit.
         */
        void markFavorites() {
            List<String> favorites = favoriteList();
            hasFavorites = !favorites.isEmpty();
            int[][] marks = new int[3][26];
            for (int c = 0; c < 3; c++) {
                for (int row = 0; row < 26; row++) {
                    String cell = columns[c].cells[row];
                    for (String favorite : favorites) {
                        // An exact match always wins. If 4321 and 1234 are both favourites and the
                        // cell is 1234, the cell is first marked 2 and then 1.
                        if (cell.equals(favorite)) {
                            marks[c][row] = 1;
                        } else if (marks[c][row] == 0 && isNumber(cell) && sortedDigits(cell).equals(sortedDigits(favorite))) {
                            marks[c][row] = 2;
                        }
                    }
                    // Compared with the previous marks, so a cell already marked 1 does not raise
                    // favoriteHit again.
                    if (marks[c][row] == 1 && favoriteHits[c][row] != 1) {
                        favoriteHit = true;
                    }
                }
            }
            // A new array replaces the old one, and any slip that shared the old array keeps it.
            favoriteHits = marks;
        }

        /** Clears what the slip shows of the last result: its highlights, queue and scrolling. */
        public void reset() {
            // The cells and favourite marks stay; only the reveal state goes.
            pendingData = "";
            pendingParts = new String[0];
            for (Column column : columns) {
                Arrays.fill(column.hits, 0);
                column.scroll = 0;
            }
        }

        public void draw(Canvas canvas, int highlighted) {
            for (int c = 0; c < 3; c++) {
                Column column = columns[c];
                canvas.drawText("Special", column.boundary + px(6), px(136) + column.scroll, labelPaint);
                canvas.drawText("Consolation", column.boundary + px(6), px(272) + column.scroll, labelPaint);
                for (int row = 0; row < 26; row++) {
                    // The cell under reveal is skipped here and drawn by drawHighlight instead.
                    if (column.startIndex + row == highlighted) {
                        continue;
                    }
                    Paint paint = row < 3 ? prizePaint : numberPaint;
                    // The order sets precedence: red for an exact favourite, then blue for a
                    // favourite's digits reordered, green for a revealed hit and gray for a
                    // placeholder.
                    int color = Color.WHITE;
                    if (favoriteHits[c][row] == 1) {
                        color = Color.rgb(255, 82, 82);
                    } else if (favoriteHits[c][row] == 2) {
                        color = Color.rgb(100, 181, 246);
                    } else if (column.hits[row] == 1) {
                        color = Color.rgb(105, 240, 174);
                    } else if (!isNumber(column.cells[row])) {
                        color = Color.GRAY;
                    }
                    // The two paints are shared, so each cell sets its colour just before it is
                    // drawn.
                    paint.setColor(color);
                    if (row < 3) {
                        canvas.drawText(prizeName(row), column.boundary + px(6), column.cellY(row), labelPaint);
                    }
                    canvas.drawText(column.cells[row], column.cellX(row), column.cellY(row), paint);
                }
            }
        }

        public void drawShifted(Canvas canvas, int highlighted, int dx) {
            canvas.save();
            // Moves the whole slip dx pixels sideways; restore undoes the shift for the next
            // drawing.
            canvas.translate(dx, 0);
            draw(canvas, highlighted);
            canvas.restore();
        }

        /** The number being revealed: a marked cell with the digits shown so far. */
        public void drawHighlight(Canvas canvas, int index) {
            // Splits the cell number: 205 is column 2, row 5.
            Column column = columns[index / 100];
            int row = index % 100;
            int x = column.cellX(row);
            int y = column.cellY(row);
            markPaint.setColor(Color.rgb(255, 235, 59));
            // A yellow box 48 design units wide, centred on the cell, from 14 above the baseline
            // to 4 below it.
            canvas.drawRect(x - px(24), y - px(14), x + px(24), y + px(4), markPaint);
            Paint paint = row < 3 ? prizePaint : numberPaint;
            paint.setColor(Color.BLACK);
            // Black on yellow, showing the view's shownDigitsCursor rather than the cell's full
            // number.
            canvas.drawText(Live4DActivity.mainView.shownDigitsCursor, x, y, paint);
        }

        /** The draw date and every column's numbers, as the share dialog sends them. */
        public String buildShareText() {
            StringBuilder text = new StringBuilder("Live 4D results " + headerText);
            for (int c = 0; c < 3; c++) {
                Column column = columns[c];
                text.append("\nColumn ").append(c + 1).append(": 1st ").append(column.cells[0])
                        .append(", 2nd ").append(column.cells[1]).append(", 3rd ").append(column.cells[2])
                        .append("\nSpecial:");
                // Specials from row 3, with the consolation heading put in before row 16.
                for (int row = 3; row < 26; row++) {
                    if (row == 16) {
                        text.append("\nConsolation:");
                    }
                    text.append(' ').append(column.cells[row]);
                }
            }
            return text.toString();
        }
    }

    /** A row of a list; the view moves y with the list's offset and textY with it. */
    public class ListItem {
        /**
         * baseY is the row's fixed place in the list, and y is where the view last moved it.
         */
        public int y, baseY, textY;
        public final String text, value;

        ListItem(int baseY, String text, String value) {
            this.baseY = baseY;
            this.y = baseY;
            this.text = text;
            this.value = value;
        }

        ListItem(ListItem other) {
            this(other.baseY, other.text, other.value);
            // The copy keeps the moved y and textY, not only baseY.
            y = other.y;
            textY = other.textY;
        }
    }

    /** A scrolled list: the draw dates, the analysis of a number or the dream dictionary's entries. */
    public class ScrollList {
        public List<ListItem> items = new ArrayList<ListItem>();
        public int offset = 0;
        /**
         * The total height of the rows, not a screen position.
         */
        public int contentTop = 0;
        /**
         * The lowest offset, which scrolls the last row down to topBarY.
         */
        public int minOffset = 0;
        public int padding;
        public int scrollState;

        public ScrollList(int scrollState) {
            this.scrollState = scrollState;
            padding = px(10);
        }

        public ScrollList(ScrollList other) {
            for (ListItem item : other.items) {
                items.add(new ListItem(item));
            }
            offset = other.offset;
            contentTop = other.contentTop;
            minOffset = other.minOffset;
            padding = other.padding;
            scrollState = other.scrollState;
        }

        void setItems(List<ListItem> rows) {
            // 20 rows with a rowHeight of 45 give contentTop 900 and minOffset topBarY - 900.
            contentTop = rows.size() * rowHeight;
            minOffset = topBarY - contentTop;
            // Replaces the list instead of changing the old one, so a copy made earlier keeps its
            // rows.
            items = rows;
        }

        /** kind 0: the "datelist" of draw dates; kind 1: the "analyze" hits of a number. */
        public void loadList(String data, int kind) {
            List<ListItem> rows = new ArrayList<ListItem>();
            try {
                if (kind == 0) {
                    JSONArray dates = answer(data).getJSONArray("datelist");
                    for (int i = 0; i < dates.length(); i++) {
                        String date = dates.getJSONObject(i).optString("date");
                        // An entry beginning "x" links to the list of that date.
                        String text = date.startsWith("x") ? "More: " + Live4DActivity.formatDisplayDate(date.substring(1)) : Live4DActivity.formatDisplayDate(date);
                        // Each row's baseY is its index × rowHeight, so the third row is at 2 ×
                        // rowHeight.
                        rows.add(new ListItem(rows.size() * rowHeight, text, date));
                    }
                } else {
                    JSONArray hits = answer(data).getJSONArray("analyze");
                    for (int i = 0; i < hits.length(); i++) {
                        JSONObject hit = hits.getJSONObject(i);
                        // "col" counts from 0, so 1 is added for display.
                        String text = Live4DActivity.formatDisplayDate(hit.optString("date")) + "   Column " + (hit.optInt("col") + 1) + "   " + hit.optString("prize");
                        rows.add(new ListItem(rows.size() * rowHeight, text, hit.optString("date")));
                    }
                    if (rows.isEmpty()) {
                        // Its value is empty, so itemAt gives "" for it, the same as for no row.
                        rows.add(new ListItem(0, statusText + " was not drawn", ""));
                    }
                }
            } catch (Exception e) {
                // Rows read before a failure are kept, and setItems still runs, so a bad answer
                // leaves a short or empty list.
                e.toString();
            }
            setItems(rows);
        }

        /** The "dream" entries found for the number or word searched, or noDreamsText. */
        public void loadDreamList(String data, int kind) {
            List<ListItem> rows = new ArrayList<ListItem>();
            try {
                JSONArray dreams = answer(data).getJSONArray("dream");
                for (int i = 0; i < dreams.length(); i++) {
                    JSONObject dream = dreams.getJSONObject(i);
                    rows.add(new ListItem(rows.size() * rowHeight, dream.optString("num") + "   " + dream.optString("word"), dream.optString("num")));
                }
            } catch (Exception e) {
                e.toString();
            }
            // The placeholder row also appears when the answer fails to parse.
            if (rows.isEmpty()) {
                rows.add(new ListItem(0, noDreamsText, ""));
            }
            dreamSubtitle = "Search: " + (dreamNumber.length() > 0 ? dreamNumber : dreamWord);
            setItems(rows);
        }

        /** The value of the row under y, or "" where there is none. */
        public String itemAt(int y) {
            for (ListItem item : items) {
                // Uses the moved y and returns the first row that covers the point.
                if (y >= item.y && y < item.y + rowHeight) {
                    return item.value;
                }
            }
            return "";
        }

        public void draw(Canvas canvas, int mode) {
            drawShifted(canvas, mode, 0, false);
        }

        /** frozen draws a snapshot's rows where its own offset puts them. */
        public void drawShifted(Canvas canvas, int mode, int dx, boolean frozen) {
            List<ListItem> rows = items;
            // Modes 1 and 2 centre the text at design x 160; other modes start it at x 20.
            rowTextPaint.setTextAlign(mode == 1 || mode == 2 ? Paint.Align.CENTER : Paint.Align.LEFT);
            int textX = mode == 1 || mode == 2 ? px(160) : px(20);
            for (int i = 0; i < rows.size(); i++) {
                ListItem item = rows.get(i);
                // frozen uses baseY + offset, while a live list uses y as the view last moved it.
                int y = frozen ? item.baseY + offset : item.y;
                rowPaint.setColor(i % 2 == 0 ? Color.rgb(26, 42, 58) : Color.rgb(34, 54, 74));
                // The box is one pixel shorter than the row, which leaves a line between the
                // alternating shades.
                canvas.drawRect(dx, y, dx + px(320), y + rowHeight - 1, rowPaint);
                canvas.drawText(item.text, dx + textX, y + listOffsetY, rowTextPaint);
            }
            // Restores the alignment that drawRow relies on.
            rowTextPaint.setTextAlign(Paint.Align.LEFT);
        }
    }

    /**
     * The money box: a 4 x 4 table of digits (cells[column][row]) and the dream numbers of its
     * date. Each dream number's code holds one row, 1..4, per column.
     */
    public class DrawTable {
        public String tag = "";
        /**
         * Indexed [column][row]; all cells start empty.
         */
        public String[][] cells = new String[4][4];
        public int[] columnX = new int[4];
        public int[] rowY = new int[4];
        /**
         * dreams takes each entry's "num", and dreamNumbers takes its "code", index for index.
         */
        public List<String> dreams = new ArrayList<String>();
        public List<String> dreamNumbers = new ArrayList<String>();
        public int messageX, messageY;

        public DrawTable() {
            for (int i = 0; i < 4; i++) {
                columnX[i] = px(24 + 35 * i);
                rowY[i] = px(30 + 30 * i);
                Arrays.fill(cells[i], "");
            }
            messageX = px(165);
            messageY = px(90);
        }

        /** Reads an "mbox" answer; "clear" empties the table. */
        public void parse(String data) {
            // The literal "clear" resets the table without parsing.
            if ("clear".equals(data)) {
                tag = "";
                for (String[] column : cells) {
                    Arrays.fill(column, "");
                }
                dreams = new ArrayList<String>();
                dreamNumbers = new ArrayList<String>();
                return;
            }
            try {
                JSONObject mbox = answer(data).getJSONObject("mbox");
                JSONArray table = mbox.getJSONArray("cells");
                for (int c = 0; c < 4; c++) {
                    // A missing column leaves its four cells empty, and a missing row gives "".
                    JSONArray column = table.optJSONArray(c);
                    for (int r = 0; r < 4; r++) {
                        cells[c][r] = column == null ? "" : column.optString(r);
                    }
                }
                // The new lists replace the old ones only after every entry is read. A failure
                // here keeps the old dream lists and tag, but the cells already changed.
                List<String> numbers = new ArrayList<String>();
                List<String> codes = new ArrayList<String>();
                JSONArray found = mbox.getJSONArray("dreams");
                for (int i = 0; i < found.length(); i++) {
                    numbers.add(found.getJSONObject(i).optString("num"));
                    codes.add(found.getJSONObject(i).optString("code"));
                }
                dreams = numbers;
                dreamNumbers = codes;
                tag = mbox.optString("date");
            } catch (Exception e) {
                e.toString();
            }
        }

        /** The table's date and its dream numbers, beside the table. */
        public void draw(Canvas canvas) {
            canvas.drawText(Live4DActivity.formatDisplayDate(tag), messageX, px(40), messagePaint);
            for (int i = 0; i < dreams.size(); i++) {
                // Drawn as "code  >  num", one line every 20 design units.
                canvas.drawText(dreamNumbers.get(i) + "  >  " + dreams.get(i), messageX, px(62 + 20 * i), messagePaint);
            }
        }
    }

    /** Plays the board's clips: playSound at once, queueSound after the ones queued before it. */
    public class SoundPlayer {
        final SoundPool pool;
        final int[] soundIds = new int[SOUNDS.length];
        /**
         * One thread runs the queued clips one at a time in the order queued. It is a daemon, so
         * it does not keep the process alive.
         */
        final ExecutorService queue = Executors.newSingleThreadExecutor(runnable -> {
            Thread thread = new Thread(runnable, "sounds");
            thread.setDaemon(true);
            return thread;
        });

        SoundPlayer(Context context) {
            // At most two clips sound at the same moment.
            pool = new SoundPool.Builder().setMaxStreams(2).build();
            for (int i = 0; i < SOUNDS.length; i++) {
                // soundIds follows the order of SOUNDS. load returns at once, and a clip played
                // before its load finishes may not sound.
                soundIds[i] = pool.load(context, SOUNDS[i], 1);
            }
        }

        public void playSound(int id) {
            // Full volume on both channels, priority 1, no loop, normal speed.
            pool.play(soundIds[id], 1, 1, 1, 0, 1);
        }

        public void queueSound(final int id) {
            queue.execute(() -> {
                playSound(id);
                try {
                    // Holds the queue for one clip's length after starting each, so queuing four
                    // digits takes about 1.2 s.
                    Thread.sleep(CLIP_MILLIS);
                } catch (InterruptedException e) {
                    // Keeps the interrupt flag set; the clips still queued after this one still
                    // run.
                    Thread.currentThread().interrupt();
                }
            });
        }
    }
}
