/*
 * Runs a SurfaceView with its own render thread that draws and animates a results board with five
 * screens. The thread's loop locks the canvas and, under the surface holder lock, calls
 * updateState to advance timers, drags, flings, page slides and the highlight and ball animations,
 * then calls drawFrame to paint the page chosen by mode and tabIndex. onTouchEvent takes the same
 * lock and only records positions and gesture flags; the frame loop turns them into scrolling.
 * handleResponse applies the reply held in activity.pendingContent to the board's slip, list and
 * table objects. Until an init task posted to the UI thread clears loading, frames show only the
 * splash image.
 */
package com.live.livemy4d;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;

public class Live4DView extends SurfaceView implements SurfaceHolder.Callback {

    /**
     * Owning activity: requests, dialogs and the UI thread go through it, and handleResponse reads
     * the latest reply body from its pendingContent field.
     */
    Live4DActivity activity;
    public RenderThread renderThread;
    public Context context;
    String analyzeNumber;
    public LiveBoard.NumberSlip numberSlip;
    public LiveBoard.ScrollList mainList;
    public LiveBoard.ScrollList dreamList;
    public LiveBoard.DrawTable tableView;
    public String currentTag = "";

    boolean pendingLoad;
    /**
     * Compared with the first dated draw in a live or hist reply outside mode 0; on a match the
     * reply is emptied before it is parsed.
     */
    public String lastDate;

    /**
     * Start of the velocity sample window used for flings; set on press, and moved forward by
     * updateState every 500 ms while dragging so only the recent part of a drag sets the fling
     * speed.
     */
    private long downTime;
    private long frameTime;
    private int downTouchX = 0;
    private int upTouchY;
    /**
     * Last Y already applied by drag scrolling; updateState scrolls by prevTouchY - touchY and
     * then catches it up, so each frame applies only the new movement.
     */
    private int prevTouchY = 0;
    private int touchX = 0;
    private int touchY = 0;
    /**
     * Y at the start of the sample window, paired with downTime; the fling speed is this minus the
     * release Y over the elapsed time.
     */
    private int lastTouchY;

    /**
     * Fling speed of the single scrolling list in pixels per frame, subtracted from its offset
     * each frame.
     */
    private int velocity = 0;
    /**
     * Frames left in the single-list fling; 999 marks a finger just lifted, telling the next frame
     * to compute velocity before moving anything.
     */
    private int flingSteps = 0;
    private long upTime;

    /**
     * Per-column copies of the fling state, indexed 0 to 2 by the slip column the finger went down
     * in, so the three number columns scroll and fling independently.
     */
    private long[] columnDownTimes = new long[3];
    private long[] columnUpTimes = new long[3];
    private float[] columnSpeeds = new float[3];
    private int[] columnLastY = new int[3];
    private int[] columnUpY = new int[3];
    private int[] columnVelocities = {0, 0, 0};
    private int[] columnSteps = {0, 0, 0};

    /**
     * Horizontal distance a page travels in a slide, 320 scaled by baseScaleX in loadData.
     */
    private int slideRange = 0;
    private int slideStep = 0;
    /**
     * 0 when no slide runs; 2 moves pages one way and any other nonzero value the other. While it
     * is nonzero drawFrame draws shifted pages and releases are not handled as taps.
     */
    private int slideDirection = 0;
    /**
     * Frames left in the slide; updateState animates only once it is below 15, which
     * takeSnapshot's decrement brings about.
     */
    public int slideFrames = 0;
    public int slideOffset = 0;
    public int targetOffset = 0;

    /**
     * Page shown: 0 draws the number slip, 1 the main list or the slip depending on listState, 2
     * the main list with the table, 3 the analysis list, 4 the settings background with the
     * subMode page.
     */
    int mode = 0;
    int previousMode = 0;
    /**
     * Used with mode 1: 0 shows the scrolling main list and 1 the number slip; mode 1 with state 1
     * also sends drags to the slip columns.
     */
    int listState = 1;
    int previousListState = 1;

    private boolean topTouch = false;
    private boolean ignoreTouch = false;
    private boolean sideTouch = false;
    private boolean lowerTouch = false;
    private boolean dragging = false;
    private boolean touchMoved = false;
    private boolean slideActive = false;
    private boolean[] columnActive = {false, false, false};

    int pendingSlide = 0;

    int labelX;
    int labelY;
    /**
     * X positions of the four ball images drawn in mode 2, one per digit of the drawn number.
     */
    private int xSlot1;
    private int xSlot2;
    private int xSlot3;
    private int xSlot4;
    /**
     * Y positions a ball may take: digits 1, 2 and 3 pick A, B and C, any other digit picks D.
     */
    private int slotBaseA;
    private int slotBaseB;
    private int slotBaseC;
    private int slotBaseD;

    /**
     * Y chosen for the ball of the first, second, third and fourth digit respectively, set as the
     * ball animation reaches each digit.
     */
    private int selectedSlot;
    private int slotLeft;
    private int slotRight;
    private int slotEdge;

    String currentDigit;
    private float swipeSpeed;
    private String selectedNumber;

    int columnBase = 0;
    /**
     * Prefix of the highlighted cell revealed so far; shownDigitsCursor is the same text with a
     * trailing underscore on visible blink phases.
     */
    String shownDigits = "";
    String shownDigitsCursor = "";
    /**
     * Encoded slip position being highlighted, -1 for none; the hundreds give the column and the
     * remainder the cell, so 215 is column 2, cell 15.
     */
    int highlightedIndex = -1;
    int currentDigitIndex = -1;
    int currentColumn = 0;
    /**
     * Rises by 2 per frame during the reveal; at 100, 200, 300 and 400 one more character is
     * shown, and 550 ends the highlight.
     */
    int blinkCounter = 0;
    boolean blinkVisible = false;
    boolean blinkActive = false;
    /**
     * Frames before the reveal starts: set to 170, it queues a sound at 150, and at 0 switches
     * blinkActive on and drops to -1 so that happens once.
     */
    int blinkTimer = 0;
    private boolean showBall = false;

    /**
     * Keeps renderThread.start from being called a second time when the surface is created again;
     * a Thread may only be started once.
     */
    boolean surfaceStarted = false;
    /**
     * Counts down one per frame; sounds 1 to 4 are queued at 450, 350, 250 and 150.
     */
    int soundTimer = 0;
    /**
     * Whole seconds left before the next automatic live request in mode 0; any value of 0 or less,
     * including -1, fires a request on the next one-second tick.
     */
    public int idleCounter = -1;
    long lastFrameMillis = 0;
    /**
     * Gates the once-per-second block of updateState: 0 means a tick is due now, 1 means waiting
     * until 1000 ms have passed since lastFrameMillis.
     */
    int frameLock = 0;
    public boolean pausedDrawing = false;
    public boolean hasRecord = true;
    public boolean pendingHighlight = false;
    public String pendingNote = "";
    public String savedLabel = "";
    public String defaultLabel = "";
    public boolean showBadge = false;
    public boolean showWaiting = true;
    public boolean showResult = false;
    public boolean blinkLight = false;
    /**
     * Frame counter driving blinkLight in mode 0; -1 stops it, otherwise blinkLight turns on at 24
     * and off at 48, where the count restarts.
     */
    public int idleFrames = -1;
    public boolean autoScroll = true;
    public int spareScroll = 0;
    /**
     * Subtracted from board.countdown on every frame in mode 0 while autoScroll is set.
     */
    public int scrollStep = 10;
    public int spareCounter = 0;
    public int spareCounter2 = 0;
    public String dateText = "";

    public boolean loadingVisible = false;
    public int loadingFrame = 0;
    public String loadingText;
    /**
     * Tag and parameter sent again by updateState when the retry wait first runs out.
     */
    public String pendingRequest = "";
    public String pendingParam = "";
    /**
     * Frames to wait for a reply, -1 for no wait. At zero the request is sent again with a fresh
     * 500-frame wait; a second expiry sets resultReady instead.
     */
    public int requestDelay = -1;
    public boolean requestRetried = false;
    public boolean resultReady = false;
    public boolean pauseRequested = false;
    public boolean paymentProcessing = false;
    public String liveBaseUrl = "";

    public int mainListSpan = 0;
    public int mainListMinOffset = 0;
    /**
     * Content heights that lists and slip columns must exceed before they scroll: 385 scaled for
     * lists and columns, 260 scaled for the settings sub-scroll.
     */
    private int scrollRangeMin = 0;
    private int listMinOffset = 0;
    private int deltaY = 0;
    private int tempOffset = 0;
    /**
     * Condition of the frame loop in RenderThread.run; once cleared, the loop ends after the
     * current frame.
     */
    private boolean running = false;
    private SurfaceHolder surfaceHolder;

    /**
     * True until the init task finishes; while set, each frame draws only the splash image and
     * board is not touched.
     */
    public boolean loading = true;
    public boolean spareFlag1 = false;

    /**
     * Keeps the init task from being posted more than once across frames.
     */
    public boolean initStarted = false;
    public boolean keyLocked = false;

    /**
     * Reload period, in one-second ticks, that idleCounter restarts from.
     */
    public int defaultCountdown = 300;
    public boolean extraOption = false;

    /**
     * Built by the init task; every bitmap, paint and layout value comes from it, so it must exist
     * before loading is cleared.
     */
    public LiveBoard board;
    /**
     * Board whose tabIndex picks the background and dimmed headers of the page sliding out;
     * takeSnapshot assigns board to it.
     */
    public LiveBoard secondaryBoard;
    /**
     * Slip and list built by takeSnapshot from the current ones and drawn as the outgoing page
     * during a slide.
     */
    public LiveBoard.NumberSlip previewSlip;
    public LiveBoard.ScrollList previewList;
    public LiveBoard.ScrollList analysisList;
    /**
     * Settings page in mode 4: 0 is the menu and 1 to 5 further pages; both taps and drawing
     * switch on it.
     */
    int subMode = 0;
    private Random random;
    boolean labelShown = false;
    /**
     * Frames until the next automatic ball draw in mode 2, -1 for none. From 400 the draw starts
     * at 350, and at 0 the cycle restarts until listIndex becomes -1.
     */
    private int delayCounter;
    /**
     * Ball animation clock counting down from 251: the number is picked at 251, digits placed at
     * 250, 200, 150 and 100, and the balls hidden at 0.
     */
    private int animStep;
    /**
     * Next position in tableView.dreamNumbers to draw; -1 once every one has been used.
     */
    private int listIndex;
    /**
     * Four-digit number being revealed; the animation removes one leading digit at each step.
     */
    private int drawNumber;
    private int leadingDigit;
    public boolean activityClosing = false;
    public String spareText = "";
    /**
     * Canvas locked for the current frame; drawFrame reads its height to place the footer, and it
     * is null between frames.
     */
    public static Canvas lockedCanvas;
    /**
     * Requests and dialogs started from this view are skipped while this is false.
     */
    static boolean urlsReady = false;

    /**
     * Registers this view as the surface callback and builds the render thread, which stores the
     * holder and context; the thread is started later in surfaceCreated. The Handler binds to the
     * constructing thread's looper and ignores every message.
     */
    public Live4DView(Context context, AttributeSet attrs) {
        super(context, attrs);
        SurfaceHolder holder = getHolder();
        holder.addCallback(this);
        renderThread = new RenderThread(holder, context, new Handler()
        {
            @Override
            public void handleMessage(Message m)
            {

            }
        });
        // Lets the view take focus in touch mode so onKeyDown receives key presses.
        setFocusableInTouchMode(true);
    }

    /**
     * Cancels a running highlight reveal and stops the automatic ball draw and sound countdown;
     * setMode calls it before every page change so no animation carries over.
     */
    public void resetTouchState() {
        for (int pass = 0; pass < 3; pass++) {
            if (blinkActive) {
                shownDigitsCursor = "";
                shownDigits = "";
                highlightedIndex = -1;
                blinkCounter = 0;
                blinkVisible = false;
                blinkActive = false;
                pendingHighlight = false;
            }
        }
        // delayCounter -1 stops automatic ball draws; animStep 0 makes the next animation frame
        // hide the balls and then idle at -1.
        delayCounter = -1;
        showBall = false;
        animStep = 0;
        listIndex = 0;
        soundTimer = 0;
    }

    /**
     * Puts analyzeNumber into the status text drawn under bar3 in mode 3 and switches listState to
     * the list view.
     */
    public void showAnalyzeNumber() {
        board.statusText = analyzeNumber;
        listState = 0;
    }

    /**
     * Applies the reply in activity.pendingContent by request tag. For live or hist the literal
     * "failed" shows the failed icon; other content is parsed into the slip and may start a
     * highlight reveal and a favorite alert. Every path ends by hiding the loading indicator and
     * cancelling the retry wait, so updateState will not resend the request.
     */
    public void handleResponse(String tag) {
        if("live".equals(tag) || "hist".equals(tag)) {
            if ("failed".equals(activity.pendingContent)) {
                highlightedIndex = -1;
                blinkTimer = 0;
                loadingVisible = false;
                requestDelay = -1;
                requestRetried = false;
                showResult = true;
            } else if(!"".equals(activity.pendingContent)) {
                showWaiting = false;
                showResult = false;
                // Outside mode 0 the draws are scanned up to the first entry with a date and the
                // loop breaks there; if that date equals lastDate, pendingContent is emptied, so
                // parseData below receives an empty string.
                if(mode != 0) {
                    String lastDrawTag = "";
                    try {
                        JSONObject json = new JSONObject(activity.pendingContent);
                        if(json.has("result")) {
                            JSONArray draw4d = json.getJSONObject("result").getJSONArray("draw4d");
                            if(draw4d.length() > 0) {
                                for(int i = 0; i < draw4d.length(); i++) {
                                    try {
                                        JSONObject draw = draw4d.getJSONObject(i);
                                        if(draw.has("date")) {
                                            lastDrawTag = Live4DActivity.optStringSafe(draw, "date");
                                            if(lastDrawTag.equals(lastDate)) {
                                                activity.pendingContent = "";
                                            }
                                            break;
                                        }
                                    } catch (Exception ignored) {}
                                }
                            }
                        }
                    } catch (Exception e) {
                        // Malformed JSON is ignored here and the reply is still passed to
                        // parseData below.
                        e.toString();
                    }
                }
                if(mode != 0) {
                    numberSlip.refreshFlag = true;
                }
                numberSlip.parseData(activity.pendingContent);
                // In mode 0, unless a reveal is already pending, the first queued position in
                // pendingData starts one.
                if(mode == 0) {
                    if(!pendingHighlight) {
                        if(!numberSlip.pendingData.equals("")) {
                            // pendingData is a semicolon-separated queue of encoded positions:
                            // "105;3;" yields 105, so column 1 and cell 5, and leaves "3;" queued
                            // for updateState. An index of 300 or more keeps the previous column.
                            highlightedIndex = Integer.valueOf(numberSlip.pendingData.substring(0, numberSlip.pendingData.indexOf(";")));
                            if(highlightedIndex < 100) {
                                currentColumn = 0;
                            } else if (highlightedIndex < 200) {
                                currentColumn = 1;
                            } else if(highlightedIndex < 300) {
                                currentColumn = 2;
                            }
                            currentDigitIndex = highlightedIndex % 100;
                            LiveBoard.Column col = numberSlip.columns[currentColumn];
                            columnBase = col.startIndex;
                            // The hit is recorded in the column's hits array and the column
                            // refreshed before the 170-frame wait that precedes the reveal.
                            col.hits[currentDigitIndex] = 1;
                            col.refresh();
                            blinkTimer = 170;
                            pendingHighlight = true;
                            numberSlip.pendingData = numberSlip.pendingData.substring(numberSlip.pendingData.indexOf(";") + 1);
                            numberSlip.pendingParts = numberSlip.pendingData.split(";");

                        } else {
                            // An empty queue clears hasNumbers and leaves no highlight.
                            board.hasNumbers = false;
                            highlightedIndex = -1;
                            blinkTimer = 0;
                        }
                    }

                } else {
                    highlightedIndex = -1;
                    blinkTimer = 0;
                }
                mainList.scrollState = 1;
            } else {
                highlightedIndex = -1;
                blinkTimer = 0;
            }
            // The first live or hist reply also requests a list for currentTag; labelShown makes
            // that happen once.
            if(!labelShown) {
                activity.requestData("list", currentTag, 0);
                labelShown = true;
            }
            loadingVisible = false;
            requestDelay = -1;
            requestRetried = false;
            // Builds a comma-separated list of the labels whose favoriteHits entry is 1 over 3
            // rows by 26 columns and shows it in an alert. The Thread is only used as a Runnable:
            // runOnUiThread runs it on the UI thread without starting a new thread.
            if(board.favoriteHit && numberSlip.hasFavorites && urlsReady) {
                Thread uiTask = new Thread() {
                    public void run() {
                        String messageLines = "";
                        for(int row = 0; row < 3; row++) {
                            for(int col = 0; col < 26; col++) {
                                int value = numberSlip.favoriteHits[row][col];
                                if(value == 1) {
                                    if(messageLines.length() > 0) {
                                        messageLines += ", ";
                                    }
                                    messageLines += numberSlip.numberLabels[row][col];
                                }
                            }
                        }
                        activity.showAlert("Favorite Number Hit", messageLines);
                        board.favoriteHit = false;
                    }};
                activity.runOnUiThread(uiTask);
            }
            // The first-install note is shown at most once. firstInstall is cleared even when
            // the urls are not ready and no dialog appears.
            if(Live4DActivity.firstInstall && !pendingNote.equals("")) {
                if(urlsReady) {
                    Thread alertThread = new Thread() {
                        public void run() {
                            activity.showMessageDialog(pendingNote);
                        }
                    };
                    activity.runOnUiThread(alertThread);
                }
                Live4DActivity.firstInstall = false;
            }
        }

        // An mb reply is parsed into tableView only if it contains "mbox". A table whose tag
        // differs from currentTag and that has dreams arms the automatic ball draw at 400;
        // otherwise automatic draws stop.
        if("mb".equals(tag)) {
            if(!"".equals(activity.pendingContent))
                if (activity.pendingContent.contains("mbox")) {
                    tableView.parse(activity.pendingContent);
                    if(!tableView.tag.equals(currentTag) && !tableView.dreams.isEmpty()) {
                        delayCounter = 400;
                    } else {
                        delayCounter = -1;
                    }

                }
        }
        // A check reply containing "analyze" fills analysisList and sets its offset to the upper
        // limit board.analysisMax.
        if("check".equals(tag)) {
            if(!"".equals(activity.pendingContent))
                if (activity.pendingContent.contains("analyze")) {
                    analysisList.loadList(activity.pendingContent, 1);
                    analysisList.offset = board.analysisMax;
                }
        }
        // A dream reply fills dreamList; the error marker only resets the offset so the list still
        // starts at its upper limit.
        if("dream".equals(tag)) {
            if(!"".equals(activity.pendingContent)) {
                String content = activity.pendingContent;
                if(activity.pendingContent.contains("dream")) {
                    dreamList.loadDreamList(content, 2);
                    dreamList.offset = board.dreamMax;
                } else if(activity.pendingContent.contains("<getfromurlerror/>")) {
                    dreamList.offset = board.dreamMax;
                }

            }
        }
        // Runs for every tag, including ones none of the branches above matched.
        loadingVisible = false;
        requestDelay = -1;
        requestRetried = false;
    }

    /**
     * Switches to mode, resetting animations and slip-column flings, restoring list offsets and
     * picking the footer bitmap. A page slide is set up only when the view is in mode 1 and stays
     * in mode 1, as when another history row is picked; other changes show on the next frame with
     * no slide. direction is stored only in that case.
     */
    public void setMode(int direction, int mode) {
        resetTouchState();
        if(mode != 0) {
            // Leaving mode 0 sets the countdown to -1, so on returning to mode 0 a live request
            // goes out at the next one-second tick unless the caller sets it.
            this.idleCounter = -1;
        }
        for(int column = 0; column < 3; column++) {
            columnActive[column] = false;
        }
        // slideFrames 15, then takeSnapshot's decrement to 14, is what lets updateState start the
        // slide; the snapshot must be taken here, before mode and listState change.
        if(this.mode == 1 && mode == 1) {
            slideFrames = 15;
            takeSnapshot();
            slideDirection = direction;
        }
        // The mode and listState being left are kept so drawFrame can draw the outgoing page
        // during a slide.
        int prevMode = this.mode;
        this.previousMode = prevMode;
        this.mode = mode;
        this.previousListState = listState;
        // The incoming list starts at the upper limit for its mode; modes 0, 3 and 4 leave
        // mainList.offset as it was.
        if (mode == 1) {
            mainList.offset = board.historyMax;
        }else if (mode == 2) {
            mainList.offset = board.mboxMax;
        }
        // The snapshot list is reset likewise for the mode being left.
        if(prevMode == 1) {
            previewList.offset = board.historyMax;
        } else if(prevMode == 2) {
            previewList.offset = board.mboxMax;
        }
        // A mode outside 0 to 4 keeps the previous footer.
        if(mode == 0) {
            board.footer = board.footerMode0;
        } else if(mode == 1) {
            board.footer = board.footerMode1;
        } else if(mode == 2) {
            board.footer = board.footerMode2;
        } else if(mode == 3) {
            board.footer = board.footerMode3;
        } else if(mode == 4) {
            board.footer = board.footerMode4;
        }
        // mainListSpan and mainListMinOffset are the scroll extent and lower bound used for
        // mainList in modes 1 and 2. Only mode 1 widens both by the list padding.
        if(this.mode == 1) {
            this.mainListSpan = (mainList.contentTop - this.mainList.padding);
            this.mainListMinOffset = (mainList.minOffset + this.mainList.padding);
        } else{
            this.mainListSpan = (mainList.contentTop);
            this.mainListMinOffset = (mainList.minOffset);
        }
    }

    public Live4DView.RenderThread getThread() {
        return renderThread;
    }

    /**
     * Builds previewSlip and previewList from the current slip and main list so the page being
     * left can still be drawn while the new one slides in.
     */
    public void takeSnapshot() {
        secondaryBoard = board;
        previewSlip = board.new NumberSlip(numberSlip);
        previewList = board.new ScrollList(mainList);
        this.slideFrames -= 1;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent msg) {
        // Swallow the menu key
        if(keyCode == KeyEvent.KEYCODE_MENU) {
            return true;
        }
        return super.onKeyDown(keyCode, msg);
    }

    /**
     * Records touch coordinates and classifies the gesture; scrolling itself happens in
     * updateState, which reads touchX, touchY, prevTouchY and these flags. On release, a still
     * press on the bar below topBarY picks one of five pages, a side-button tap opens sharing, a
     * lowerTouch tap toggles slip columns or opens dialogs, a plain tap selects a list row, and a
     * drag arms a fling. It returns true even when an exception is swallowed.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        try {
            touchX = (int) event.getX();
            touchY = (int) event.getY();
            // While the loading indicator shows, touches only reset the gesture state below.
            if(!loadingVisible) {
                // Holding the holder lock keeps these updates from interleaving with a frame,
                // which runs under the same lock.
                synchronized (surfaceHolder) {
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        int columnIndex = 0;
                        downTouchX = touchX;
                        prevTouchY = touchY;
                        // Regions are tested in order: below board.topBarY is the page bar, then
                        // in mode 0 the top bar right of sideBarX is the side button.
                        if(touchY > board.topBarY) {
                            topTouch = true;
                        } else if(mode == 0 && touchY < board.topBar.getHeight() && downTouchX > board.sideBarX) {
                            sideTouch = true;
                        } else if (((mode != 0 && (listState != 1 || mode != 1)) || (prevTouchY <= board.topBar.getHeight() || prevTouchY >= board.bottomY)) && (mode != 2 || prevTouchY >= board.bar2.getHeight()) && (mode != 3 || prevTouchY >= board.bar3.getHeight())) {
                            ;
                        } else {
                            lowerTouch = true;
                        }
                        // Opens a new velocity sample window at the press point.
                        downTime = System.currentTimeMillis();
                        lastTouchY = prevTouchY;
                        // Columns split at the boundaries of columns 1 and 2; with boundaries 100
                        // and 200, x 150 falls in column 1.
                        if(downTouchX < numberSlip.columns[1].boundary) {
                            columnIndex = 0;
                        } else if(downTouchX < numberSlip.columns[2].boundary) {
                            columnIndex = 1;
                        } else {
                            columnIndex = 2;
                        }
                        // A new press cancels any fling running on that column and on the single
                        // list.
                        columnActive[columnIndex] = false;
                        slideActive = false;
                        flingSteps = 0;
                    } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
                        // Only flags movement; updateState applies it using the latest touchY.
                        touchMoved = true;
                    } else if (event.getAction() == MotionEvent.ACTION_UP) {
                        // Releases during a page slide are not handled as taps or flings, though
                        // the flags are still cleared below.
                        if(slideDirection == 0) {
                            if(topTouch) {
                                // A page-bar tap must move less than 10 px sideways. The width is
                                // split into fifths: on a 1000 px screen, x 450 lies in 400 to 600
                                // and selects mode 2.
                                if(touchX - downTouchX > -10 && touchX - downTouchX < 10) {
                                    if(touchX < Live4DActivity.screenWidth / 5) {
                                        // Mode 0 page: restarts the idle countdown, requests live
                                        // data, clears the pending reply and resets the slip with
                                        // no column tab selected.
                                        idleCounter = defaultCountdown;
                                        showWaiting = false;
                                        showResult = false;
                                        if(urlsReady) {
                                            activity.requestData("live", "", 0);
                                        }
                                        activity.pendingContent = "";
                                        // The first setMode argument is 2 when the current mode is
                                        // above the target and 1 otherwise; it only takes effect
                                        // for a mode 1 to mode 1 change.
                                        if (mode > 0) {
                                            setMode(2, 0);
                                        } else {
                                            setMode(1, 0);
                                        }
                                        this.numberSlip.reset();
                                        this.listState = 1;
                                        board.tabIndex = 0;
                                        mainList.scrollState = 1;
                                    } else if(touchX < Live4DActivity.screenWidth * 2 / 5) {
                                        if(urlsReady) {
                                            activity.requestData("list", currentTag, 0);
                                        }
                                        if (mode > 1) {
                                            setMode(2, 1);
                                        } else {
                                            setMode(1, 1);
                                        }
                                        listState = 0;
                                    } else if(touchX < Live4DActivity.screenWidth * 3 / 5) {
                                        if(urlsReady) {
                                            activity.requestData("mb", currentTag, 0);
                                        }
                                        tableView.parse("clear");
                                        activity.pendingContent = "";
                                        mainList.scrollState = 0;
                                        if (mode > 2) {
                                            setMode(2, 2);
                                        } else {
                                            setMode(1, 2);
                                        }
                                        listState = 0;
                                    } else if (touchX < Live4DActivity.screenWidth * 4 / 5) {
                                        mainList.scrollState = 0;
                                        if (mode > 3) {
                                            setMode(2, 3);
                                        } else {
                                            setMode(1, 3);
                                        }
                                        analysisList.offset = board.analysisMax;
                                        listState = 0;
                                        if(analyzeNumber.equals("") && urlsReady) {
                                            activity.showAnalyzeDialog();
                                        }
                                    } else if(LiveBoard.tab4Enabled) {
                                        subMode = 0;
                                        board.pendingSelect = false;
                                        if (mode > 4) {
                                            setMode(2, 4);
                                        } else {
                                            setMode(1, 4);
                                        }
                                        listState = 1;
                                    }
                                }
                            } else if(!ignoreTouch) {
                                // Side button in mode 0 opens sharing with the slip's share text
                                // unless drawing is paused.
                                if(sideTouch) {
                                    if(mode == 0 && !pausedDrawing) {
                                        activity.showShareDialog(getContext(), numberSlip.buildShareText());
                                    }
                                } else if(lowerTouch) {
                                    // A lowerTouch tap must stay within 20 px on both axes; since
                                    // updateState does no drag scrolling while lowerTouch is set,
                                    // prevTouchY is still the press Y.
                                    if(touchX - downTouchX > -20 && touchX - downTouchX < 20 && touchY - prevTouchY > -20 && touchY - prevTouchY < 20) {
                                        if ((mode == 0 || (listState == 1 && mode == 1))) {
                                            // Tapping a column's area selects its tab, 1 to 3
                                            // matching the column, and tapping the selected one
                                            // returns to 0; drawFrame then dims the other two
                                            // headers.
                                            if (touchX < numberSlip.columns[1].boundary) {
                                                if (board.tabIndex == 1) {
                                                    board.tabIndex = 0;
                                                } else {
                                                    board.tabIndex = 1;
                                                }
                                            } else if (touchX < numberSlip.columns[2].boundary) {
                                                if (board.tabIndex == 2) {
                                                    board.tabIndex = 0;
                                                } else {
                                                    board.tabIndex = 2;
                                                }
                                            } else {
                                                if (board.tabIndex == 3) {
                                                    board.tabIndex = 0;
                                                } else {
                                                    board.tabIndex = 3;
                                                }
                                            }
                                        } else if (mode == 2) {
                                            if (touchX > board.infoLeft && touchY < board.infoTop) {
                                                if (urlsReady) {
                                                    activity.showErrorDialog();
                                                }
                                            } else if (touchX < board.infoEdge || touchY > (int) (board.infoTop * 0.8)) {
                                                if (tableView.tag.equals(currentTag)) {
                                                    animStep = 251;
                                                    showBall = true;
                                                }
                                            }
                                        } else if (mode == 3) {
                                            if (urlsReady) {
                                                activity.showAnalyzeDialog();
                                            }
                                        }
                                    }
                                } else if(!dragging) {
                                    // A plain tap in the mode 1 list picks the row under touchY. A
                                    // row starting with "x" requests a list for the rest of the
                                    // string; any other row different from currentTag requests its
                                    // history and slides to the slip.
                                    if(mode == 1 && listState == 0) {
                                        selectedNumber = mainList.itemAt(touchY);
                                        if(selectedNumber.startsWith("x")) {
                                            if(urlsReady) {
                                                activity.requestData("list", selectedNumber.substring(1), 0);
                                            }
                                        } else {
                                            if (mode != 1 || !selectedNumber.equals(currentTag)) {
                                                if(urlsReady) {
                                                    activity.requestData("hist", selectedNumber, 0);
                                                }
                                                activity.pendingContent = "";
                                                setMode(1, mode);
                                                board.tabIndex = 0;
                                                listState = 1;
                                            }
                                        }
                                        // The slip is reset after any row tap in this list.
                                        numberSlip.reset();
                                    } else if(mode == 2) {
                                        // A mode 2 row tap either requests a list, for rows
                                        // starting with "x", or requests that row's table and
                                        // stops the ball animation and clears the old table.
                                        selectedNumber = mainList.itemAt(touchY);
                                        if(selectedNumber.startsWith("x")) {
                                            if (urlsReady) {
                                                activity.requestData("list", selectedNumber.substring(1), 0);
                                            }
                                        } else {
                                            if(urlsReady) {
                                                activity.requestData("mb", selectedNumber, 0);
                                            }
                                            resetTouchState();
                                            idleCounter = -1;
                                            tableView.parse("clear");
                                            activity.pendingContent = "";
                                            showBall = false;
                                            animStep = 0;
                                            listIndex = 0;
                                        }
                                    } else if(mode == 4) {
                                        // Mode 4 taps go to the board handler for the current
                                        // page; page 1 also gets the context and page 5 the x
                                        // coordinate.
                                        if(subMode == 0) {
                                            board.tapOption0(touchY);
                                        } else if(subMode == 1) {
                                            board.tapOption1(context, touchY);
                                        } else if(subMode == 2) {
                                            board.tapOption2(touchY);
                                        } else if(subMode == 3) {
                                            board.tapOption3(touchY);
                                        } else if(subMode == 4) {
                                            board.tapOption4(touchY);
                                        } else if(subMode == 5) {
                                            board.tapOption5(touchX, touchY);
                                        }
                                    }
                                } else {
                                    // A release after a drag arms a fling: 999 tells updateState
                                    // to compute the speed on its next frame from the sample
                                    // window, for the slip column pressed or for the single list.
                                    if(mode == 0 || (listState == 1 && mode == 1)) {
                                        int columnIndex = 0;
                                        if(downTouchX < numberSlip.columns[1].boundary) {
                                            columnIndex = 0;
                                        } else if(downTouchX < numberSlip.columns[2].boundary) {
                                            columnIndex = 1;
                                        } else {
                                            columnIndex = 2;
                                        }
                                        columnUpTimes[columnIndex] = System.currentTimeMillis();
                                        columnUpY[columnIndex] = touchY;
                                        columnSteps[columnIndex] = 999;
                                        columnActive[columnIndex] = true;
                                    } else {
                                        upTime = System.currentTimeMillis();
                                        upTouchY = touchY;
                                        flingSteps = 999;
                                        slideActive = true;
                                    }
                                }
                            }
                        }
                        // On every release the gesture flags are cleared and the reference point
                        // moves to the release position.
                        dragging = false;
                        topTouch = false;
                        ignoreTouch = false;
                        sideTouch = false;
                        lowerTouch = false;
                        downTouchX = touchX;
                        prevTouchY = touchY;
                    }
                }
            } else {
                dragging = false;
                topTouch = false;
                ignoreTouch = false;
                sideTouch = false;
                lowerTouch = false;
                downTouchX = touchX;
                prevTouchY = touchY;
            }
        } catch (Exception e){
            e.toString();
        }
        return true;
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // syncSurface only enters and leaves the holder lock, so this waits for any frame in
        // progress before initScreenMetrics runs.
        renderThread.syncSurface(width, height);
        if(urlsReady) {
            activity.initScreenMetrics();
        }
    }
    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // Starts the frame loop the first time a surface exists; on later creations running is set
        // again but the thread is not started again.
        activity.cancelNotification();
        renderThread.setRunning(true);
        if (!surfaceStarted) renderThread.start();
        surfaceStarted = true;
    }
    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // When the activity is closing the frame loop is told to stop; otherwise the whole process
        // is ended with activity.processId. The loop repeats until setRunning returns without an
        // exception.
        if(activityClosing) {
            boolean keepTrying = true;
            while (keepTrying == true) {
                try {
                    renderThread.setRunning(false);
                    keepTrying = false;
                } catch (Exception e) {
                    e.toString();
                }
            }
        } else {
            android.os.Process.killProcess(activity.processId);
        }
    }

    /**
     * Frame loop on its own thread that shares all state with the outer view; every update and
     * draw happens while holding surfaceHolder, the same lock onTouchEvent takes.
     */
    class RenderThread extends Thread {
        int spareCount = 0;
        /**
         * Stores the holder and context in the outer view and clears the init flags; it does not
         * start the thread.
         */
        public RenderThread(SurfaceHolder holder, Context context, Handler handler) {
            surfaceHolder = holder;
            Live4DView.this.context = context;
            initStarted = false;
            keyLocked = false;
        }

        /**
         * Paints one frame. With no slide it draws the page for mode and tabIndex; during a slide
         * it draws the page being left at targetOffset and, for mode 1, the incoming page at
         * slideOffset. The loading indicator and footer come last so they stay on top. Any
         * exception ends the frame's drawing where it occurred.
         */
        private void drawFrame(Canvas canvas) {
            try {
                // Fills the whole canvas first so areas no bitmap covers are a fixed dark gray.
                canvas.drawRGB(15, 15, 15);
                if (slideDirection == 0) {
                    if (mode == 0) {
                        int tab = board.tabIndex;
                        // Tabs 1 to 3 use their own background plus the overlay drawn at bottomY.
                        if (tab == 0) {
                            canvas.drawBitmap(board.background, 0.0F, 0.0F, null);
                        } else if (tab == 1) {
                            canvas.drawBitmap(board.backgroundTab1, 0.0F, 0.0F, null);
                            canvas.drawBitmap(board.tabOverlay, 0.0F, board.bottomY, null);
                        } else if (tab == 2) {
                            canvas.drawBitmap(board.backgroundTab2, 0.0F, 0.0F, null);
                            canvas.drawBitmap(board.tabOverlay, 0.0F, board.bottomY, null);
                        } else if (tab == 3) {
                            canvas.drawBitmap(board.backgroundTab3, 0.0F, 0.0F, null);
                            canvas.drawBitmap(board.tabOverlay, 0.0F, board.bottomY, null);
                        }
                        // The paused image replaces the slip, headers, top bar and status icons.
                        if (pausedDrawing) {
                            canvas.drawBitmap(board.pausedImage, 0.0F, 0.0F, null);
                        } else {
                            numberSlip.draw(canvas, highlightedIndex);
                            int headerTab = board.tabIndex;
                            if (headerTab == 0) {
                                // With no tab selected, the header of the column holding the
                                // highlighted position is drawn with dimPaint, so index 150 dims
                                // header2; with a tab selected, the other two headers are dimmed.
                                int index = highlightedIndex;
                                if (index >= 0) {
                                    if (index < 100) {
                                        canvas.drawBitmap(board.header1, board.header1X, board.header1Y, board.dimPaint);
                                        canvas.drawBitmap(board.header2, board.header2X, board.header2Y, null);
                                        canvas.drawBitmap(board.header3, board.header3X, board.header3Y, null);
                                    } else if (index >= 100 && index < 200) {
                                        canvas.drawBitmap(board.header1, board.header1X, board.header1Y, null);
                                        canvas.drawBitmap(board.header2, board.header2X, board.header2Y, board.dimPaint);
                                        canvas.drawBitmap(board.header3, board.header3X, board.header3Y, null);
                                    } else if (index >= 200) {
                                        canvas.drawBitmap(board.header1, board.header1X, board.header1Y, null);
                                        canvas.drawBitmap(board.header2, board.header2X, board.header2Y, null);
                                        canvas.drawBitmap(board.header3, board.header3X, board.header3Y, board.dimPaint);
                                    }
                                } else {
                                    canvas.drawBitmap(board.header1, board.header1X, board.header1Y, null);
                                    canvas.drawBitmap(board.header2, board.header2X, board.header2Y, null);
                                    canvas.drawBitmap(board.header3, board.header3X, board.header3Y, null);
                                }
                            } else if (headerTab == 1) {
                                canvas.drawBitmap(board.header1, board.header1X, board.header1Y, null);
                                canvas.drawBitmap(board.header2, board.header2X, board.header2Y, board.dimPaint);
                                canvas.drawBitmap(board.header3, board.header3X, board.header3Y, board.dimPaint);
                            } else if (headerTab == 2) {
                                canvas.drawBitmap(board.header1, board.header1X, board.header1Y, board.dimPaint);
                                canvas.drawBitmap(board.header2, board.header2X, board.header2Y, null);
                                canvas.drawBitmap(board.header3, board.header3X, board.header3Y, board.dimPaint);
                            } else if (headerTab == 3) {
                                canvas.drawBitmap(board.header1, board.header1X, board.header1Y, board.dimPaint);
                                canvas.drawBitmap(board.header2, board.header2X, board.header2Y, board.dimPaint);
                                canvas.drawBitmap(board.header3, board.header3X, board.header3Y, null);
                            }
                            // The highlight goes over the headers but under the top bar, side
                            // button and status icon drawn after it.
                            int index = highlightedIndex;
                            if (index >= 0) {
                                numberSlip.drawHighlight(canvas, index);
                            }
                            canvas.drawBitmap(board.topBar, 0.0F, 0.0F, null);
                            canvas.drawBitmap(board.sideButton, board.sideBarX, 0.0F, null);
                            canvas.drawText(numberSlip.headerText, labelX, labelY, board.headerPaint);
                            canvas.drawBitmap(board.statusIcon, board.statusIconX, board.statusIconY, null);
                            // At most one status overlay is drawn, preferring failed, then
                            // waiting, then badge.
                            if (showResult) {
                                canvas.drawBitmap(board.failedIcon, board.statusIconX, board.statusIconY, null);
                            } else if (showWaiting) {
                                canvas.drawBitmap(board.waitingIcon, board.statusIconX, board.statusIconY, null);
                            } else if (showBadge) {
                                canvas.drawBitmap(board.badgeIcon, board.statusIconX, board.statusIconY, null);
                            }
                        }
                    } else if (mode == 1) {
                        // The mode 1 list draws nothing while empty; the slip view repeats mode
                        // 0's drawing without pause image, highlight, side button or status icons.
                        if (listState == 0) {
                            if (mainList.items.size() > 0) {
                                mainList.draw(canvas, mode);
                            }
                        } else {
                            int tab = board.tabIndex;
                            if (tab == 0) {
                                canvas.drawBitmap(board.background, 0.0F, 0.0F, null);
                            } else if (tab == 1) {
                                canvas.drawBitmap(board.backgroundTab1, 0.0F, 0.0F, null);
                                canvas.drawBitmap(board.tabOverlay, 0.0F, board.bottomY, null);
                            } else if (tab == 2) {
                                canvas.drawBitmap(board.backgroundTab2, 0.0F, 0.0F, null);
                                canvas.drawBitmap(board.tabOverlay, 0.0F, board.bottomY, null);
                            } else if (tab == 3) {
                                canvas.drawBitmap(board.backgroundTab3, 0.0F, 0.0F, null);
                                canvas.drawBitmap(board.tabOverlay, 0.0F, board.bottomY, null);
                            }
                            numberSlip.draw(canvas, highlightedIndex);
                            int headerTab = board.tabIndex;
                            if (headerTab == 0) {
                                canvas.drawBitmap(board.header1, board.header1X, board.header1Y, null);
                                canvas.drawBitmap(board.header2, board.header2X, board.header2Y, null);
                                canvas.drawBitmap(board.header3, board.header3X, board.header3Y, null);
                            } else if (headerTab == 1) {
                                canvas.drawBitmap(board.header1, board.header1X, board.header1Y, null);
                                canvas.drawBitmap(board.header2, board.header2X, board.header2Y, board.dimPaint);
                                canvas.drawBitmap(board.header3, board.header3X, board.header3Y, board.dimPaint);
                            } else if (headerTab == 2) {
                                canvas.drawBitmap(board.header1, board.header1X, board.header1Y, board.dimPaint);
                                canvas.drawBitmap(board.header2, board.header2X, board.header2Y, null);
                                canvas.drawBitmap(board.header3, board.header3X, board.header3Y, board.dimPaint);
                            } else if (headerTab == 3) {
                                canvas.drawBitmap(board.header1, board.header1X, board.header1Y, board.dimPaint);
                                canvas.drawBitmap(board.header2, board.header2X, board.header2Y, board.dimPaint);
                                canvas.drawBitmap(board.header3, board.header3X, board.header3Y, null);
                            }
                            canvas.drawBitmap(board.topBar, 0.0F, 0.0F, null);
                            canvas.drawText(numberSlip.headerText, labelX, labelY, board.headerPaint);
                        }
                    } else if (mode == 2) {
                        mainList.draw(canvas, mode);
                        // In mode 2 a table for currentTag shows only bar2 over the list; another
                        // tag shows the table header with the dreams table, or the no-dreams text
                        // when there are none.
                        if (tableView.tag.equals(currentTag)) {
                            canvas.drawBitmap(board.bar2, 0.0F, 0.0F, null);
                        } else if (!tableView.dreams.isEmpty()) {
                            canvas.drawBitmap(board.mboxHeader, 0.0F, 0.0F, null);
                            tableView.draw(canvas);
                        } else {
                            canvas.drawBitmap(board.mboxHeader, 0.0F, 0.0F, null);
                            canvas.drawText(LiveBoard.noDreamsText, tableView.messageX, tableView.messageY, board.messagePaint);
                        }
                        // Balls appear one by one as animStep falls below 250, 200, 150 and 100,
                        // each at its slot x and the y updateState chose for that digit.
                        if (showBall) {
                            if (animStep < 250) {
                                canvas.drawBitmap(board.ballImage, xSlot1, selectedSlot, null);
                            }
                            if (animStep < 200) {
                                canvas.drawBitmap(board.ballImage, xSlot2, slotLeft, null);
                            }
                            if (animStep < 150) {
                                canvas.drawBitmap(board.ballImage, xSlot3, slotRight, null);
                            }
                            if (animStep < 100) {
                                canvas.drawBitmap(board.ballImage, xSlot4, slotEdge, null);
                            }
                        }
                        // The 4 by 4 table text, indexed cells[col][row], is drawn over everything
                        // else in mode 2.
                        for (int row = 0; row < 4; row++) {
                            for (int col = 0; col < 4; col++) {
                                canvas.drawText(tableView.cells[col][row], tableView.columnX[col], tableView.rowY[row], board.tablePaint);
                            }
                        }
                    } else if (mode == 3) {
                        analysisList.draw(canvas, mode);
                        canvas.drawBitmap(board.bar3, 0.0F, 0.0F, null);
                        canvas.drawText(board.statusText, board.statusX, board.numberMax, board.statusPaint);
                    } else if (mode == 4) {
                        canvas.drawBitmap(board.settingsBackground, 0.0F, 0.0F, null);
                        if (subMode == 0) {
                            board.drawMenu(canvas);
                        } else if (subMode == 1) {
                            // Pages 1, 3 and 4 show the menu instead while
                            // LiveBoard.optionsDisabled is set.
                            if (!LiveBoard.optionsDisabled) {
                                board.drawOption1(canvas);
                            } else {
                                board.drawMenu(canvas);
                            }
                        } else if (subMode == 2) {
                            board.drawOption2(canvas);
                        } else if (subMode == 3) {
                            if (!LiveBoard.optionsDisabled) {
                                board.drawOption3(canvas);
                                canvas.drawBitmap(board.settingsBackground, 0.0F, 0.0F, null);
                            } else {
                                board.drawMenu(canvas);
                            }
                        } else if (subMode == 4) {
                            if (!LiveBoard.optionsDisabled) {
                                board.drawOption4(canvas);
                            } else {
                                board.drawMenu(canvas);
                            }
                        } else if (subMode == 5) {
                            dreamList.draw(canvas, mode);
                            canvas.drawBitmap(board.dreamHeader, 0.0F, 0.0F, null);
                            canvas.drawText(board.dreamTitle, board.dreamTitleX, board.dreamTitleY, board.statusPaint);
                            canvas.drawText(board.dreamSubtitle, board.dreamSubtitleX, board.dreamSubtitleY, board.statusPaint);
                        }
                    }
                } else {
                    // The page being left sits one slideRange beyond slideOffset, to the right for
                    // direction 2 and to the left otherwise: with slideRange 320 and slideOffset
                    // -100 in direction 2 it is drawn at 220.
                    if (slideDirection == 2) {
                        targetOffset = slideOffset + slideRange;
                    } else {
                        targetOffset = slideOffset - slideRange;
                    }
                    // Only a page left from mode 1 is drawn; it uses the snapshot slip and list
                    // and secondaryBoard.tabIndex for its background and dimmed headers.
                    if (previousMode == 1) {
                        if (previousListState == 0) {
                            previewList.drawShifted(canvas, previousMode, targetOffset, true);
                        } else {
                            int tab = secondaryBoard.tabIndex;
                            if (tab == 0) {
                                canvas.drawBitmap(board.background, targetOffset, 0.0F, null);
                            } else if (tab == 1) {
                                canvas.drawBitmap(board.backgroundTab1, targetOffset, 0.0F, null);
                                canvas.drawBitmap(board.tabOverlay, targetOffset, board.bottomY, null);
                            } else if (tab == 2) {
                                canvas.drawBitmap(board.backgroundTab2, targetOffset, 0.0F, null);
                                canvas.drawBitmap(board.tabOverlay, targetOffset, board.bottomY, null);
                            } else if (tab == 3) {
                                canvas.drawBitmap(board.backgroundTab3, targetOffset, 0.0F, null);
                                canvas.drawBitmap(board.tabOverlay, targetOffset, board.bottomY, null);
                            }
                            previewSlip.drawShifted(canvas, highlightedIndex, targetOffset);
                            int headerTab = secondaryBoard.tabIndex;
                            if (headerTab == 0) {
                                canvas.drawBitmap(board.header1, board.header1X + targetOffset, board.header1Y, null);
                                canvas.drawBitmap(board.header2, board.header2X + targetOffset, board.header2Y, null);
                                canvas.drawBitmap(board.header3, board.header3X + targetOffset, board.header3Y, null);
                            } else if (headerTab == 1) {
                                canvas.drawBitmap(board.header1, board.header1X + targetOffset, board.header1Y, null);
                                canvas.drawBitmap(board.header2, board.header2X + targetOffset, board.header2Y, board.dimPaint);
                                canvas.drawBitmap(board.header3, board.header3X + targetOffset, board.header3Y, board.dimPaint);
                            } else if (headerTab == 2) {
                                canvas.drawBitmap(board.header1, board.header1X + targetOffset, board.header1Y, board.dimPaint);
                                canvas.drawBitmap(board.header2, board.header2X + targetOffset, board.header2Y, null);
                                canvas.drawBitmap(board.header3, board.header3X + targetOffset, board.header3Y, board.dimPaint);
                            } else if (headerTab == 3) {
                                canvas.drawBitmap(board.header1, board.header1X + targetOffset, board.header1Y, board.dimPaint);
                                canvas.drawBitmap(board.header2, board.header2X + targetOffset, board.header2Y, board.dimPaint);
                                canvas.drawBitmap(board.header3, board.header3X + targetOffset, board.header3Y, null);
                            }
                            canvas.drawBitmap(board.topBar, targetOffset, 0.0F, null);
                            canvas.drawText(previewSlip.headerText, labelX + targetOffset, labelY, board.headerPaint);
                        }
                    }
                    // The incoming page is drawn only for mode 1, since setMode starts a slide
                    // only from mode 1 to mode 1.
                    if (mode == 1) {
                        if (listState == 0) {
                            mainList.drawShifted(canvas, mode, slideOffset, false);
                        } else {
                            int tab = board.tabIndex;
                            if (tab == 0) {
                                canvas.drawBitmap(board.background, slideOffset, 0.0F, null);
                            } else if (tab == 1) {
                                canvas.drawBitmap(board.backgroundTab1, slideOffset, 0.0F, null);
                                canvas.drawBitmap(board.tabOverlay, slideOffset, board.bottomY, null);
                            } else if (tab == 2) {
                                canvas.drawBitmap(board.backgroundTab2, slideOffset, 0.0F, null);
                                canvas.drawBitmap(board.tabOverlay, slideOffset, board.bottomY, null);
                            } else if (tab == 3) {
                                canvas.drawBitmap(board.backgroundTab3, slideOffset, 0.0F, null);
                                canvas.drawBitmap(board.tabOverlay, slideOffset, board.bottomY, null);
                            }
                            numberSlip.drawShifted(canvas, highlightedIndex, slideOffset);
                            int headerTab = board.tabIndex;
                            if (headerTab == 0) {
                                canvas.drawBitmap(board.header1, board.header1X + slideOffset, board.header1Y, null);
                                canvas.drawBitmap(board.header2, board.header2X + slideOffset, board.header2Y, null);
                                canvas.drawBitmap(board.header3, board.header3X + slideOffset, board.header3Y, null);
                            } else if (headerTab == 1) {
                                canvas.drawBitmap(board.header1, board.header1X + slideOffset, board.header1Y, null);
                                canvas.drawBitmap(board.header2, board.header2X + slideOffset, board.header2Y, board.dimPaint);
                                canvas.drawBitmap(board.header3, board.header3X + slideOffset, board.header3Y, board.dimPaint);
                            } else if (headerTab == 2) {
                                canvas.drawBitmap(board.header1, board.header1X + slideOffset, board.header1Y, board.dimPaint);
                                canvas.drawBitmap(board.header2, board.header2X + slideOffset, board.header2Y, null);
                                canvas.drawBitmap(board.header3, board.header3X + slideOffset, board.header3Y, board.dimPaint);
                            } else if (headerTab == 3) {
                                canvas.drawBitmap(board.header1, board.header1X + slideOffset, board.header1Y, board.dimPaint);
                                canvas.drawBitmap(board.header2, board.header2X + slideOffset, board.header2Y, board.dimPaint);
                                canvas.drawBitmap(board.header3, board.header3X + slideOffset, board.header3Y, null);
                            }
                            canvas.drawBitmap(board.topBar, slideOffset, 0.0F, null);
                            canvas.drawText(numberSlip.headerText, labelX + slideOffset, labelY, board.headerPaint);
                        }
                    }
                }
                // The loading indicator is never drawn in mode 0.
                if (loadingVisible && mode != 0) {
                    canvas.drawBitmap(board.loadingImage, board.loadingX, board.loadingY, null);
                    canvas.drawText(loadingText, board.loadingTextX, board.loadingTextY, board.loadingPaint);
                }
                // The footer sits above the bottom margin of the locked canvas
                int footerTop = Live4DView.lockedCanvas.getHeight() - board.footer.getHeight();
                int footerY = footerTop - board.footerMargin - 5;
                // board.background is drawn at footerY before the footer so content under the
                // footer area is covered.
                canvas.drawBitmap(board.background, 0.0F, footerY, null);
                canvas.drawBitmap(board.footer, 0.0F, footerY, null);
            } catch (Exception e) {
                e.toString();
            }
        }

        /**
         * Advances the per-frame state once per frame, before drawFrame, so the frame rate sets
         * the speed of every counter here. In order: idle blink, loading dots, request retry, the
         * one-second reload tick, countdown, retry dialog, automatic ball timer, drag scrolling,
         * list row positions, then either the page slide or the flings, ball animation and
         * highlight reveal, and last the sound countdown.
         */
        private void updateState() {
            // blinkLight is on from count 24 until 48, after which the count resumes from 1.
            if(idleFrames >= 0 && mode == 0) {
                if (idleFrames == 24) {
                    blinkLight = true;
                } else if (idleFrames >= 48) {
                    blinkLight = false;
                    idleFrames = 0;
                }
                idleFrames += 1;
            }

            // The dots cycle every 45 frames: two at 15, three at 30, back to one at 45.
            if(loadingVisible) {
                if(loadingFrame == 15) {
                    loadingText = "Loading..";
                } else if (loadingFrame == 30) {
                    loadingText = "Loading...";
                } else if(loadingFrame >= 45) {
                    loadingFrame = 0;
                    loadingText = "Loading.";
                }
                loadingFrame ++;
            }
            // When the wait first reaches 0 the pending request is sent again on the UI thread
            // with a fresh 500-frame wait; the second time it gives up, hides loading and sets
            // resultReady, which the retry-dialog step further down handles in this same call.
            if(requestDelay >= 0) {
                requestDelay --;
                if(requestDelay == 0) {
                    if(!requestRetried) {
                        // Copied now so the UI task sends the values current at this frame even if
                        // the fields change before it runs.
                        String tag = pendingRequest;
                        String p = pendingParam;
                        requestDelay = 500;
                        requestRetried = true;
                        if(urlsReady) {
                            Thread uiTask = new Thread() {
                                public void run() {
                                    activity.requestData(tag, p, 0);
                                }
                            };
                            activity.runOnUiThread(uiTask);
                        }
                    } else {
                        loadingVisible = false;
                        resultReady = true;
                        requestDelay = -1;
                        requestRetried = false;
                    }
                }
            }
            // frameLock makes this block run at most once per 1000 ms of wall time; a later frame
            // re-arms it in the else branch.
            if(frameLock == 0) {
                lastFrameMillis = System.currentTimeMillis();
                frameLock = 1;
                if(mode == 0) {
                    // In mode 0, idleCounter counts these ticks; at 0 or below a live request goes
                    // out, a 500-frame retry wait starts unless a retry is already pending, and
                    // the count restarts at defaultCountdown, so with 300 live data reloads about
                    // every 300 ticks.
                    if(idleCounter > 0) {
                        idleCounter += -1;
                    } else {
                        if(!requestRetried) {
                            requestDelay = 500;
                        }
                        idleCounter = defaultCountdown;
                        if(urlsReady) {
                            Thread uiTask = new Thread() {
                                public void run() {
                                    activity.requestData("live", "", 0);
                                }
                            };
                            activity.runOnUiThread(uiTask);
                        }
                        activity.pendingContent = "";
                    }
                }
            } else {
                if(System.currentTimeMillis() - lastFrameMillis >= 1000) {
                    frameLock = 0;
                }
            }
            if(autoScroll && mode == 0) {
                board.countdown -= scrollStep;
            }
            // Shows the failed icon and, when allowed, the retry dialog, once per expiry.
            if(resultReady) {
                showResult = true;
                if(urlsReady) {
                    Thread uiTask = new Thread() {
                        public void run() {
                            activity.showRetryDialog();
                        }
                    };
                    activity.runOnUiThread(uiTask);
                }
                resultReady = false;
            }
            // frameTime is compared with the sample window start during drag scrolling below.
            frameTime = System.currentTimeMillis();
            // From 400 the counter reaches 350 after 50 frames and starts a ball draw at animStep
            // 251; at 0 it restarts at 400 unless listIndex is -1, meaning every dream number has
            // been drawn.
            if(delayCounter > 0) {
                delayCounter += -1;
                if(delayCounter == 0) {
                    if(listIndex == -1) {
                        delayCounter = -1;
                    } else {
                        delayCounter = 400;
                    }
                }
                if(delayCounter == 350) {
                    animStep = 251;
                    showBall = true;
                }
            }
            // Drag scrolling runs only while no slide is active and the press was not a
            // lowerTouch.
            if(touchMoved && slideDirection == 0 && !lowerTouch) {
                // Outside the slip the target is the list for the page: mainList in the mode 1 and
                // 2 lists, analysisList in mode 3, the board sub-scroll on settings page 3,
                // dreamList on page 5.
                if (mode != 0 && (listState != 1 || mode != 1)) {
                    if (listState == 0 && (mode == 1 || mode == 2)) {
                        if (mainListSpan > scrollRangeMin) {
                            // The finger must move more than 10 px before a drag starts; after
                            // that each frame applies the full delta. Moving from y 300 to 280
                            // gives deltaY 20 and lowers the offset by 20, clamped between
                            // mainListMinOffset and the mode's upper limit.
                            deltaY = prevTouchY - touchY;
                            if (deltaY < -10 || deltaY > 10 || dragging == true) {
                                mainList.offset -= deltaY;
                                if (mode == 1 && mainList.offset > board.historyMax) {
                                    mainList.offset = board.historyMax;
                                } else if (mode == 2 && mainList.offset > board.mboxMax) {
                                    mainList.offset = board.mboxMax;
                                } else if (mainList.offset < mainListMinOffset) {
                                    mainList.offset = mainListMinOffset;
                                } else {
                                    downTouchX = touchX;
                                }
                                prevTouchY = touchY;
                                dragging = true;
                            }
                            // Every 500 ms the sample window restarts at the current point, so the
                            // fling speed reflects the last part of the drag.
                            if (frameTime - downTime > 500) {
                                downTime = frameTime;
                                lastTouchY = touchY;
                            }
                        }
                    } else if (mode == 3) {
                        if (analysisList.contentTop > scrollRangeMin) {
                            deltaY = prevTouchY - touchY;
                            if (deltaY < -10 || deltaY > 10 || dragging == true) {
                                analysisList.offset -= deltaY;
                                if (analysisList.offset > board.analysisMax) {
                                    analysisList.offset = board.analysisMax;
                                } else if (analysisList.offset < analysisList.minOffset) {
                                    analysisList.offset = analysisList.minOffset;
                                } else {
                                    downTouchX = touchX;
                                }
                                prevTouchY = touchY;
                                dragging = true;
                            }
                            if (frameTime - downTime > 500) {
                                downTime = frameTime;
                                lastTouchY = touchY;
                            }
                        }
                    } else if (mode == 4 && subMode == 3) {
                        // Settings page 3 scrolls board.subScrollPos between subScrollMin and
                        // analysisMax.
                        if (board.subScrollMax > listMinOffset) {
                            deltaY = prevTouchY - touchY;
                            if (deltaY < -10 || deltaY > 10 || dragging == true) {
                                board.subScrollPos -= deltaY;
                                if (board.subScrollPos > board.analysisMax) {
                                    board.subScrollPos = board.analysisMax;
                                } else if (board.subScrollPos < board.subScrollMin) {
                                    board.subScrollPos = board.subScrollMin;
                                } else {
                                    downTouchX = touchX;
                                }
                                prevTouchY = touchY;
                                dragging = true;
                            }
                            if (frameTime - downTime > 500) {
                                downTime = frameTime;
                                lastTouchY = touchY;
                            }
                        }
                    } else if (mode == 4 && subMode == 5 && dreamList.contentTop > scrollRangeMin) {
                        deltaY = prevTouchY - touchY;
                        if (deltaY < -10 || deltaY > 10 || dragging == true) {
                            dreamList.offset -= deltaY;
                            if (dreamList.offset > board.dreamMax) {
                                dreamList.offset = board.dreamMax;
                            } else if (dreamList.offset < dreamList.minOffset) {
                                dreamList.offset = dreamList.minOffset;
                            } else {
                                downTouchX = touchX;
                            }
                            prevTouchY = touchY;
                            dragging = true;
                        }
                        if (frameTime - downTime > 500) {
                            downTime = frameTime;
                            lastTouchY = touchY;
                        }
                    }
                } else {
                    // On the slip, only the column pressed scrolls, between mboxMax - span and
                    // numberMax; a column whose span does not exceed scrollRangeMin is pinned at
                    // scroll 0.
                    int columnIndex = 0;
                    if(downTouchX < numberSlip.columns[1].boundary) {
                        columnIndex = 0;
                    } else if(downTouchX < numberSlip.columns[2].boundary) {
                        columnIndex = 1;
                    } else {
                        columnIndex = 2;
                    }
                    if (numberSlip.columns[columnIndex].span > scrollRangeMin) {
                        deltaY = prevTouchY - touchY;
                        if (deltaY < -10 || deltaY > 10 || dragging == true) {
                            numberSlip.columns[columnIndex].scroll -= deltaY;
                            if(numberSlip.columns[columnIndex].scroll > board.numberMax) {
                                numberSlip.columns[columnIndex].scroll = board.numberMax;
                            } else if(numberSlip.columns[columnIndex].scroll < board.mboxMax - numberSlip.columns[columnIndex].span) {
                                numberSlip.columns[columnIndex].scroll = board.mboxMax - numberSlip.columns[columnIndex].span;
                            }
                            downTouchX = touchX;
                            prevTouchY = touchY;
                            dragging = true;
                        }
                        // Each column keeps its own sample window so its fling speed is measured
                        // separately.
                        if (frameTime - columnDownTimes[columnIndex] > 500) {
                            columnDownTimes[columnIndex] = frameTime;
                            columnLastY[columnIndex] = touchY;
                        }
                    } else {
                        numberSlip.columns[columnIndex].scroll = 0;
                    }
                }
            }
            // Row positions are recomputed every frame as baseY plus the list offset, with text
            // listOffsetY below; this is how offset changes from drags and flings reach drawing.
            if(listState == 0 && mainList.items.isEmpty() == false) {
                for(int index = 0; index < mainList.items.size(); index ++) {
                    mainList.items.get(index).y = mainList.items.get(index).baseY + mainList.offset;
                    mainList.items.get(index).textY = mainList.items.get(index).y + board.listOffsetY;
                }
            }
            if(mode == 3 && analysisList.items.isEmpty() == false) {
                for(int index = 0; index < analysisList.items.size(); index ++) {
                    analysisList.items.get(index).y = analysisList.items.get(index).baseY + analysisList.offset;
                    analysisList.items.get(index).textY = analysisList.items.get(index).y + board.listOffsetY;
                }
            }
            if(mode == 4 && subMode == 5 && dreamList.items.isEmpty() == false) {
                for(int index = 0; index < dreamList.items.size(); index ++) {
                    dreamList.items.get(index).y = dreamList.items.get(index).baseY + dreamList.offset;
                    dreamList.items.get(index).textY = dreamList.items.get(index).y + board.listOffsetY;
                }
            }
            // The slide runs while slideDirection is set and slideFrames is below 15. Frame 14
            // places the page a full slideRange off screen; each frame moves it by slideStep,
            // which halves at frames 5 and 2. With range 320 and step 29 in direction 2: -291
            // after frame 14, -59 by frame 6, then steps of 14 to -17 and of 7 to 4 at frame 0,
            // where normal drawing resumes.
            if(slideDirection != 0 && slideFrames < 15) {
                if(slideFrames == 14) {
                    if(slideDirection == 2) {
                        slideOffset = -slideRange;
                    } else {
                        slideOffset = slideRange;
                    }
                } else if(slideFrames == 5) {
                    slideStep = slideStep / 2;
                } else if(slideFrames == 2) {
                    slideStep = slideStep / 2;
                }
                if(slideDirection == 2) {
                    slideOffset += slideStep;
                } else {
                    slideOffset -= slideStep;
                }
                // When the slide ends, slideStep is reset to slideRange / 11 for the next slide,
                // the value loadData starts it at (29 with slideRange 320). Clearing
                // slideDirection returns drawFrame to normal, unshifted drawing.
                if(slideFrames <= 0) {
                    slideStep = slideRange / 11;
                    slideDirection = 0;
                    pendingSlide = 0;
                }
                slideFrames -= 1;
            } else {
                // Flings, the ball animation and the highlight reveal advance only on frames
                // without a slide.
                if(slideActive || columnActive[0] || columnActive[1] || columnActive[2]) {
                    if(mode == 0 || (listState == 1 && mode == 1)) {
                        // On the frame after release (999) a column's speed is the window's start
                        // Y minus the release Y over the elapsed seconds, divided by 60: 300 px up
                        // in 0.25 s gives 1200 / 60 = 20 per frame, slow enough for 60 steps,
                        // while anything beyond 20 either way gets 100.
                        for (int column = 0; column < 3; column++) {
                            if (columnSteps[column] == 999) {
                                columnSpeeds[column] = (columnUpTimes[column] - columnDownTimes[column]) / 1000.0f;
                                columnVelocities[column] = (int) ((columnLastY[column] - columnUpY[column]) / columnSpeeds[column]) / 60;
                                if (columnVelocities[column] <= 20 && columnVelocities[column] >= -20) {
                                    columnSteps[column] = 60;
                                } else {
                                    columnSteps[column] = 100;
                                }
                            } else {
                                // Later frames move the column by its velocity, and hitting either
                                // limit ends the fling; the speed is cut to a half at 40 steps
                                // left and to a third at 15 and again at 5, so it decelerates in
                                // stages.
                                numberSlip.columns[column].scroll -= columnVelocities[column];
                                if (numberSlip.columns[column].scroll > board.numberMax) {
                                    numberSlip.columns[column].scroll = board.numberMax;
                                    columnSteps[column] = 0;
                                } else if (numberSlip.columns[column].scroll < board.mboxMax - numberSlip.columns[column].span) {
                                    numberSlip.columns[column].scroll = board.mboxMax - numberSlip.columns[column].span;
                                    columnSteps[column] = 0;
                                }
                                if (columnSteps[column] < 1) {
                                    columnSteps[column] = 0;
                                    columnVelocities[column] = 0;
                                    columnActive[column] = false;
                                } else if (columnSteps[column] == 5) {
                                    columnVelocities[column] = columnVelocities[column] / 3;
                                } else if (columnSteps[column] == 15) {
                                    columnVelocities[column] = columnVelocities[column] / 3;
                                } else if (columnSteps[column] == 40) {
                                    columnVelocities[column] = columnVelocities[column] / 2;
                                }
                                columnSteps[column] += -1;
                            }
                        }
                    } else if (((mode == 1 || mode == 2) && mainListSpan > scrollRangeMin)
                            || (mode == 3 && analysisList.contentTop > scrollRangeMin)
                            || (mode == 4 && subMode == 3 && board.subScrollMax > listMinOffset)
                            || (mode == 4 && subMode == 5 && dreamList.contentTop > scrollRangeMin)) {
                        // The single list flings only when its content is long enough to scroll,
                        // with speed computed as for slip columns from downTime, lastTouchY,
                        // upTime and upTouchY.
                        if(flingSteps == 999) {
                            swipeSpeed = (float)(upTime - downTime) / 1000;
                            velocity = (int)((lastTouchY - upTouchY) / swipeSpeed) / 60;
                            if(velocity <= 20 && velocity >= -20) {
                                flingSteps = 60;
                            } else {
                                flingSteps = 100;
                            }
                        } else {
                            // The same clamp-and-decay steps move analysisList in mode 3, the
                            // settings sub-scroll on page 3, dreamList on page 5, and mainList
                            // otherwise.
                            if (mode == 3) {
                                analysisList.offset -= velocity;
                                if (analysisList.offset > board.analysisMax) {
                                    analysisList.offset = board.analysisMax;
                                    flingSteps = 0;
                                } else if (analysisList.offset < analysisList.minOffset) {
                                    analysisList.offset = analysisList.minOffset;
                                    flingSteps = 0;
                                }
                                if (flingSteps < 1) {
                                    flingSteps = 0;
                                    velocity = 0;
                                    slideActive = false;
                                } else if (flingSteps == 5) {
                                    velocity = velocity / 3;
                                } else if (flingSteps == 15) {
                                    velocity = velocity / 3;
                                } else if (flingSteps == 40) {
                                    velocity = velocity / 2;
                                }
                                flingSteps += -1;
                            }else if (mode == 4 && subMode == 3) {
                                board.subScrollPos -= velocity;
                                if (board.subScrollPos > board.analysisMax) {
                                    board.subScrollPos = board.analysisMax;
                                    flingSteps = 0;
                                } else if (board.subScrollPos < board.subScrollMin) {
                                    board.subScrollPos = board.subScrollMin;
                                    flingSteps = 0;
                                }
                                if (flingSteps < 1) {
                                    flingSteps = 0;
                                    velocity = 0;
                                    slideActive = false;
                                } else if (flingSteps == 5) {
                                    velocity = velocity / 3;
                                } else if (flingSteps == 15) {
                                    velocity = velocity / 3;
                                } else if (flingSteps == 40) {
                                    velocity = velocity / 2;
                                }
                                flingSteps += -1;
                            } else if (mode == 4 && subMode == 5) {
                                dreamList.offset -= velocity;
                                if (dreamList.offset > board.dreamMax) {
                                    dreamList.offset = board.dreamMax;
                                    flingSteps = 0;
                                } else if (dreamList.offset < dreamList.minOffset) {
                                    dreamList.offset = dreamList.minOffset;
                                    flingSteps = 0;
                                }
                                if (flingSteps < 1) {
                                    flingSteps = 0;
                                    velocity = 0;
                                    slideActive = false;
                                } else if (flingSteps == 5) {
                                    velocity = velocity / 3;
                                } else if (flingSteps == 15) {
                                    velocity = velocity / 3;
                                } else if (flingSteps == 40) {
                                    velocity = velocity / 2;
                                }
                                flingSteps += -1;
                            } else {
                                mainList.offset -= velocity;
                                // mainList uses historyMax as its upper limit in mode 1 and
                                // mboxMax in mode 2, and mainListMinOffset as its lower limit.
                                if (mode == 1 && mainList.offset > board.historyMax) {
                                    mainList.offset = board.historyMax;
                                    flingSteps = 0;
                                } else if (mode == 2 && mainList.offset > board.mboxMax) {
                                    mainList.offset = board.mboxMax;
                                    flingSteps = 0;
                                } else if (mainList.offset < mainListMinOffset) {
                                    mainList.offset = mainListMinOffset;
                                    flingSteps = 0;
                                }
                                if (flingSteps < 1) {
                                    flingSteps = 0;
                                    velocity = 0;
                                    slideActive = false;
                                } else if (flingSteps == 5) {
                                    velocity = velocity / 3;
                                } else if (flingSteps == 15) {
                                    velocity = velocity / 3;
                                } else if (flingSteps == 40) {
                                    velocity = velocity / 2;
                                }
                                flingSteps += -1;
                            }
                        }
                    }
                }
                // animStep counts down by one per frame while it is not negative; at 251 the
                // number is taken from the dream numbers in order, or made at random with each
                // digit from 1 to 4 when the table has none.
                if(animStep >= 0) {
                    if(animStep == 251) {
                        if(tableView.dreams.isEmpty()) {
                            // Draws of 0, 2, 3 and 1 give 231 + 1111 = 1342.
                            drawNumber = (random.nextInt(4) * 1000) + (random.nextInt(4) * 100) + (random.nextInt(4) * 10) + random.nextInt(4) + 1111;
                        } else {
                            // Dream numbers are parsed with Integer.valueOf; after the last one
                            // listIndex becomes -1, which stops the automatic cycle.
                            drawNumber = Integer.valueOf(tableView.dreamNumbers.get(listIndex));
                            listIndex ++;
                            if(listIndex >= tableView.dreamNumbers.size()) {
                                listIndex = -1;
                            }
                        }
                    } else if(animStep == 250) {
                        // With 3141, the leading digit is 3 and 141 remains. Later steps take 1
                        // (leaving 41), then 4 (leaving 1), then 1.
                        leadingDigit = drawNumber / 1000;
                        drawNumber = drawNumber - (leadingDigit * 1000);

                        // The digit picks the ball's y, and row digit - 1 of column 0 in
                        // tableView.cells supplies the sound id, so digit 3 reads cells[0][2].
                        if(leadingDigit == 1) {
                            selectedSlot = slotBaseA;
                        } else if(leadingDigit == 2) {
                            selectedSlot = slotBaseB;
                        } else if(leadingDigit == 3) {
                            selectedSlot = slotBaseC;
                        } else {
                            selectedSlot = slotBaseD;
                        }
                        board.soundPlayer.queueSound(Integer.valueOf(tableView.cells[0][leadingDigit - 1]));
                    } else if(animStep == 200) {
                        // Fifty frames later the hundreds digit is taken the same way, with its
                        // sound from column 1 of the table.
                        leadingDigit = drawNumber / 100;
                        drawNumber = drawNumber - (leadingDigit * 100);

                        if(leadingDigit == 1) {
                            slotLeft = slotBaseA;
                        } else if(leadingDigit == 2) {
                            slotLeft = slotBaseB;
                        } else if(leadingDigit == 3) {
                            slotLeft = slotBaseC;
                        } else {
                            slotLeft = slotBaseD;
                        }
                        board.soundPlayer.queueSound(Integer.valueOf(tableView.cells[1][leadingDigit - 1]));
                    } else if(animStep == 150) {
                        leadingDigit = drawNumber / 10;
                        drawNumber = drawNumber - (leadingDigit * 10);

                        if(leadingDigit == 1) {
                            slotRight = slotBaseA;
                        } else if(leadingDigit == 2) {
                            slotRight = slotBaseB;
                        } else if(leadingDigit == 3) {
                            slotRight = slotBaseC;
                        } else {
                            slotRight = slotBaseD;
                        }
                        board.soundPlayer.queueSound(Integer.valueOf(tableView.cells[2][leadingDigit - 1]));
                    } else if(animStep == 100) {
                        leadingDigit = drawNumber;

                        if(leadingDigit == 1) {
                            slotEdge = slotBaseA;
                        } else if(leadingDigit == 2) {
                            slotEdge = slotBaseB;
                        } else if(leadingDigit == 3) {
                            slotEdge = slotBaseC;
                        } else {
                            slotEdge = slotBaseD;
                        }
                        board.soundPlayer.queueSound(Integer.valueOf(tableView.cells[3][leadingDigit - 1]));
                    } else if(animStep == 0) {
                        // At 0 the balls are hidden; the decrement below then leaves animStep at
                        // -1 and the animation idle.
                        showBall = false;
                    }
                    animStep += -1;
                }
                // During the 170-frame wait before the reveal, frame 150 queues a sound chosen by
                // cell index: 10, 11, 12 for cells 0 to 2, 13 for 3 to 15, 14 for 16 to 25.
                if(highlightedIndex >= 0) {
                    if(blinkTimer > 0) {
                        if(blinkTimer == 150) {
                            if(currentDigitIndex == 0) {
                                board.soundPlayer.queueSound(10);
                            } else if(currentDigitIndex == 1) {
                                board.soundPlayer.queueSound(11);
                            } else if(currentDigitIndex == 2) {
                                board.soundPlayer.queueSound(12);
                            } else if(currentDigitIndex > 2 && currentDigitIndex <= 15) {
                                board.soundPlayer.queueSound(13);
                            } else if(currentDigitIndex > 15 && currentDigitIndex <= 25) {
                                board.soundPlayer.queueSound(14);
                            }
                        }
                        blinkTimer += -1;
                    } else if(blinkTimer == 0) {
                        blinkCounter = 0;
                        blinkActive = true;
                        blinkTimer += -1;
                    }
                    // blinkCounter rises by 2 per frame, so visibility toggles every 10 frames and
                    // a character is revealed every 50, each digit with its sound; for cell "1234"
                    // shownDigits becomes "1", "12", "123" and "1234" at counts 100 to 400.
                    if(blinkActive) {
                        blinkCounter += 2;
                        if (blinkCounter % 20 == 0) {
                            blinkVisible = !blinkVisible;
                        }
                        if (blinkCounter == 100) {
                            shownDigits = numberSlip.columns[currentColumn].cells[currentDigitIndex].substring(0, 1);
                            currentDigit = numberSlip.columns[currentColumn].cells[currentDigitIndex].substring(0, 1);
                            if("0987654321".indexOf(currentDigit) > -1) {
                                board.soundPlayer.queueSound(Integer.valueOf(currentDigit));
                            }
                        } else if (blinkCounter == 200) {
                            shownDigits = numberSlip.columns[currentColumn].cells[currentDigitIndex].substring(0, 2);
                            currentDigit = numberSlip.columns[currentColumn].cells[currentDigitIndex].substring(1, 2);
                            if("0987654321".indexOf(currentDigit) > -1) {
                                board.soundPlayer.queueSound(Integer.valueOf(currentDigit));
                            }
                        } else if (blinkCounter == 300) {
                            shownDigits = numberSlip.columns[currentColumn].cells[currentDigitIndex].substring(0, 3);
                            currentDigit = numberSlip.columns[currentColumn].cells[currentDigitIndex].substring(2, 3);
                            if("0987654321".indexOf(currentDigit) > -1) {
                                board.soundPlayer.queueSound(Integer.valueOf(currentDigit));
                            }
                        } else if (blinkCounter == 400) {
                            shownDigits = numberSlip.columns[currentColumn].cells[currentDigitIndex];
                            currentDigit = shownDigits.substring(3);
                            if("0987654321".indexOf(currentDigit) > -1) {
                                board.soundPlayer.queueSound(Integer.valueOf(currentDigit));
                            }
                        } else if (blinkCounter >= 550) {
                            if(highlightedIndex == 0) {
                                idleFrames = -1;
                                blinkLight = false;
                            }
                            shownDigits = "";
                            blinkActive = false;
                            blinkVisible = false;
                            pendingHighlight = false;
                            highlightedIndex = -1;
                            if (!numberSlip.pendingData.equals("")) {
                                highlightedIndex = Integer.valueOf(numberSlip.pendingData.substring(0, numberSlip.pendingData.indexOf(";")));
                                if (highlightedIndex < 100) {
                                    currentColumn = 0;
                                } else if (highlightedIndex < 200) {
                                    currentColumn = 1;
                                } else if (highlightedIndex < 300) {
                                    currentColumn = 2;
                                }
                                currentDigitIndex = highlightedIndex % 100;
                                LiveBoard.Column col = numberSlip.columns[currentColumn];
                                columnBase = col.startIndex;
                                col.hits[currentDigitIndex] = 1;
                                col.refresh();
                                blinkTimer = 170;
                                pendingHighlight = true;
                                numberSlip.pendingData = numberSlip.pendingData.substring(numberSlip.pendingData.indexOf(";") + 1);
                                numberSlip.pendingParts = numberSlip.pendingData.split(";");
                            } else {
                                highlightedIndex = -1;
                                blinkTimer = 0;
                            }
                        }
                        // The underscore follows the revealed text only before the last character
                        // appears and during visible blink phases.
                        if(blinkCounter < 400 && blinkVisible) {
                            shownDigitsCursor = shownDigits + "_";
                        } else {
                            shownDigitsCursor = shownDigits;
                        }

                    }
                }
            }
            if(soundTimer > 0) {
                if(soundTimer == 450) {
                    board.soundPlayer.queueSound(1);
                } else if(soundTimer == 350) {
                    board.soundPlayer.queueSound(2);
                } else if(soundTimer == 250) {
                    board.soundPlayer.queueSound(3);
                } else if(soundTimer == 150) {
                    board.soundPlayer.queueSound(4);
                }
                soundTimer += -1;
            }
        }

        /**
         * Applies data by type: 0 parses the slip and stops the idle blink, 1 loads the main list,
         * 2 parses the table and arms or stops the automatic ball draw as an mb reply does. Other
         * types do nothing; types 0 and 2 also clear activity.pendingContent.
         */
        public void handleAction(int type, String data) {
            if (type == 0) {
                idleFrames = -1;
                numberSlip.parseData(data);
                activity.pendingContent = "";
                return;
            }
            if (type == 1) {
                mainList.loadList(data, 0);
                return;
            }
            if (type == 2) {
                tableView.parse(data);
                activity.pendingContent = "";
                if (!tableView.tag.equals(currentTag) && !tableView.dreams.isEmpty()) {
                    delayCounter = 400;
                    return;
                }
                delayCounter = -1;
            }
        }

        /**
         * Resets the view's state and builds the slip, list and table objects from board, so it
         * must run after the board exists and before loading is cleared. Positions are design
         * values times the activity's scale factors: slotBaseB = 42 * scale, 84 at scale 2.
         */
        private void loadData() {
            analyzeNumber = "";
            pendingLoad = false;
            lastDate = "";
            listState = 1;
            try {
                // Favorites come from a "|"-separated string; empty entries and "Add..." are
                // skipped and one "Add..." entry is appended last, so "1234||5678" gives 1234,
                // 5678, Add.... An exception skips the rest of this block, including that last
                // entry.
                String tagData = Live4DActivity.accessXValue("get");
                String[] tagList = tagData.split("\\|");
                board.favoriteNumbers.clear();
                for(int i = 0; i < tagList.length; i ++) {
                    if(tagList[i].equals("") == false && tagList[i].equals("Add...") == false) {
                        board.favoriteNumbers.add(board.new FavoriteNumber(tagList[i]));
                    }
                }
                board.favoriteNumbers.add(board.new FavoriteNumber("Add..."));
            }catch (Exception e){

            }
            // Every slip and list here is built with listState 1, just set above.
            numberSlip = board.new NumberSlip(listState);
            numberSlip.refreshFlag = true;
            mainList = board.new ScrollList(listState);
            analysisList = board.new ScrollList(listState);
            dreamList = board.new ScrollList(listState);
            tableView = board.new DrawTable();
            previewSlip = board.new NumberSlip(listState);
            previewList = board.new ScrollList(listState);
            scrollRangeMin = (int) (Live4DActivity.baseScaleXCopy * 385);
            listMinOffset = (int) (Live4DActivity.baseScaleXCopy * 260);
            labelX = (int) (Live4DActivity.baseScaleX * 160);
            labelY = (int) (Live4DActivity.baseScaleXCopy * 20);
            xSlot1 = (int) (Live4DActivity.baseScaleX * 12);
            xSlot2 = (int) (Live4DActivity.baseScaleX * 47);
            xSlot3 = (int) (Live4DActivity.baseScaleX * 82);
            xSlot4 = (int) (Live4DActivity.baseScaleX * 117);
            slotBaseA = (int) (Live4DActivity.baseScaleXCopy * 12);
            slotBaseB = (int) (Live4DActivity.baseScaleXCopy * 42);
            slotBaseC = (int) (Live4DActivity.baseScaleXCopy * 72);
            slotBaseD = (int) (Live4DActivity.baseScaleXCopy * 102);
            delayCounter = -1;
            random = new Random();
            showBall = false;
            animStep = 0;
            listIndex = 0;
            selectedSlot = slotBaseA;
            slotLeft = slotBaseA;
            slotRight = slotBaseA;
            slotEdge = slotBaseA;
            drawNumber = 1111;
            slideFrames = 0;
            slideOffset = 0;
            targetOffset = 0;
            slideRange = (int) (Live4DActivity.baseScaleX * 320);
            slideStep = slideRange / 11;
            loadingText = "Loading.";
            idleFrames = -1;
            savedLabel = defaultLabel;
            spareCounter = 0;
        }

        public void setRunning(boolean run) {
            running = run;
        }
        public void syncSurface(int width, int height) {
            // The body is empty; entering the lock waits until a frame holding it finishes.
            synchronized (surfaceHolder) {
            }
        }

        @Override
        public void run() {
            try {
                // Looper.prepare throws if this thread already has a looper; that is ignored.
                Looper.prepare();
            } catch (Exception e) {}

            while (running) {
                lockedCanvas = null;
                try {
                    // lockCanvas may return null when no surface is available; the drawing then
                    // throws, the exception is swallowed, and finally skips posting.
                    lockedCanvas = surfaceHolder.lockCanvas(null);
                    synchronized (surfaceHolder) {
                        if (!loading) {
                            updateState();
                            drawFrame(lockedCanvas);
                        } else {
                            lockedCanvas.drawRGB(15, 15, 15);
                            lockedCanvas.drawBitmap(LiveBoard.splashImage, 0, 0, null);
                            // The init task runs on the UI thread: it fetches the feed, builds
                            // both boards, calls initBoard and loadData, and only then clears
                            // loading, so no frame reads the board before its objects exist; it
                            // then plays sound 1 and may show the ad view.
                            if(!initStarted) {
                                initStarted = true;
                                Thread uiTask = new Thread() {
                                    public void run() {
                                        pendingRequest = "grabUrl";
                                        pendingParam = "";
                                        activity.fetchFeed();
                                        board = new LiveBoard(activity, true);
                                        secondaryBoard = new LiveBoard(activity, false);
                                        board.initBoard();
                                        loadData();
                                        loading = false;
                                        board.soundPlayer.playSound(1);
                                        activity.resumed = true;
                                        if(activity.adShown) {
                                            activity.adView.setVisibility(View.VISIBLE);
                                        }
                                    }
                                };
                                activity.runOnUiThread(uiTask);
                            }
                        }
                    }
                } catch (Exception e) {
                    e.toString();
                } finally {
                    if (lockedCanvas != null) {
                        try {
                            surfaceHolder.unlockCanvasAndPost(lockedCanvas);
                        } catch (Exception e) {
                            e.toString();
                        }
                    }
                }
            }
        }
    }
}
