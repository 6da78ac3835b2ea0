package com.live.livemy4d;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.os.StrictMode;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.util.Base64;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.FrameLayout;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import c0.c_2;
import c0.e_2;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryProductDetailsResult;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import r0.g_2;
import r0.h_2;
import r0.i_2;

/**
 * The activity is itself a purchase callback (its a method below) besides the purchaseListener
 * field; both branches hand each reported purchase to handlePurchase.
 */
@SuppressLint("NewApi")
public class Live4DActivity extends Activity implements e_2
{
	
	/**
	 * Board view found in onCreate; nearly every method here reads or writes its state, and the
	 * dialog methods only show while its activity field points at a live activity.
	 */
	public static Live4DView mainView;
	/**
	 * Created on the UI thread in handleSettingsResponse once the server sends a non-empty ad unit
	 * id.
	 */
	public i_2 adView;
	/**
	 * Starts at 1 in onCreate; the first "live" request uses liveUrl and drops it to 0, so later
	 * "live" requests use the fixed address instead.
	 */
	public int loadStep;
	/**
	 * Captured in onCreate so the Exit button of the retry dialog can end this process.
	 */
	int processId;
	/**
	 * Intrinsic size of the app icon drawable; initScreenMetrics divides by these, so they must be
	 * read before it runs.
	 */
	public static int iconWidth, iconHeight;
	/**
	 * Set to this activity in onCreate; the billing builder and the ad width lookup take it as
	 * their context.
	 */
	public static Context appContext;
	/**
	 * Default shared preferences; holds "appver", which loadDeviceInfo compares against the
	 * running version, and "token", written by postForm.
	 */
	public static SharedPreferences prefs;
	
	/**
	 * Screen size divided by icon size, so icon size times scale gives back the screen size;
	 * dialogScaleX starts as a copy of iconScaleX.
	 */
	public static float iconScaleX, iconScaleY, dialogScaleX;
	public static int screenWidth, screenHeight;
	/**
	 * Scales against a 320 by 480 reference layout; aspectRatio is height over width.
	 */
	public static float baseScaleX, baseScaleY, aspectRatio, baseScaleXCopy;
	public static int statusBarHeight;
	/**
	 * Plan chosen by handlePurchase: 0 for "12mu", 1 for "3mu", 2 for "1mu". requestPayment maps
	 * it back to a name; at its default of 0 it yields "12mu".
	 */
	static int planIndex;

	/**
	 * Record of the most recent requestData call, written before any branching.
	 */
	public static String lastAction, lastParam;
	public static int langSetting;
	/**
	 * emptyPending is set when a cache lookup finds a placeholder and is cleared before
	 * requestData returns. firstRun is set only when initDatabase creates a new file and cleared
	 * when the first live URL arrives.
	 */
	static boolean emptyPending, firstRun;
	private static Display display;
	/**
	 * 1 when the cached row for the requested item holds "<empty/>", which forces requestData to
	 * fetch from the network even at priority 1.
	 */
	public static int emptyFlag;
	/**
	 * True when initDatabase found no database file and had to create it.
	 */
	static boolean firstInstall;
	
	/**
	 * Empty defaults mean requests built before loading finishes carry empty parameters rather
	 * than the text "null"; renewDate, cdValue, announceKey, deviceId and securityCode go into
	 * every buildQueryString result.
	 */
	static String phoneNumber = "", deviceIdAlt = "", regDate = "", versionCode = "", appVersion = "", didValue = "", renewDate = "", cdValue = "", announceKey = "", deviceId = "", securityCode = "";
	static String announceMsg = "", announceUrl = "";
	/**
	 * Endpoint URLs filled by handleUrlsResponse; while liveUrl is still empty, refreshOnResume
	 * and the retry dialog start over with fetchFeed.
	 */
	public static String liveUrl = "", moneyUrl = "", historyUrl = "", moneyEndpoint = "", analyzeUrl = "", dateListUrl = "", paymentUrl = "", liveBaseUrl = "", dreamUrl = "", notiUrl = "", paymentRequestUrl = "", sdkToken = "", adUnitId = "";
	/**
	 * hasBuyRequest is set when loadLiveOnStart finds a stored purchase request; checkingPurchase
	 * copies its paymentConfirm argument; requestPayment clears paymentPending after queuing its
	 * request.
	 */
	public static boolean hasBuyRequest, paymentPending, checkingPurchase;
	static boolean hasPhone;
	static boolean hasStat2, hasStat3, announceNew, announcePending;
	/**
	 * stat2Value keeps the literal text "null" until loadUserState finds a non-empty stat2 column;
	 * buyRequest stays empty until loadLiveOnStart reads a stored request.
	 */
	static String stat2Value = "null", buyRequest = "";
	public static boolean billingReady;
	/**
	 * Listener registered with the billing client builder in onCreate; it has the same branches as
	 * the activity's own a method, handing every purchase to handlePurchase only when the result
	 * code is 0 and the list is present.
	 */
	private e_2 purchaseListener = new e_2()
	{
		@Override
		public void a(BillingResult billingResult, List list) {
			if (billingResult.c() == 0 && list != null) { // 0 = OK
				for (Object purchase : list) {
					handlePurchase((Purchase) purchase);
				}
			} else if (billingResult.c() == 1) { // 1 = user cancelled
			} else if (billingResult.c() == 7) { // 7 = item already owned
			} else {
				billingResult.a();
			}
		}
	};
	/**
	 * Written by handlePurchase, then overwritten in requestPayment from planIndex, so planIndex
	 * is what actually decides the plan sent.
	 */
	String planName = "";
	/**
	 * Render thread of mainView; queryDatabase hands cached JSON to it, so it must be set before
	 * any cache lookup, which onCreate does before requests can start.
	 */
	public static Live4DView.RenderThread worker;
	public Editable inputText;
	/**
	 * Reply text kept for saveResponseData, which stores it for data ids 0 and 2; the analyze,
	 * dream and back actions clear it before sending a new request.
	 */
	public String pendingContent;
	/**
	 * Two builders, so showAlert, showViewDialog and showShareDialog use altDialogBuilder and do
	 * not replace dialogBuilder, which the input dialogs also keep their EditText alongside.
	 */
	AlertDialog.Builder dialogBuilder, altDialogBuilder;
	EditText inputField;
	/**
	 * feedLoaded is cleared by fetchFeed; resumed decides whether announcements and the ad are
	 * shown at once; adShown is set only when the ad view is made visible while resumed.
	 */
	public boolean feedLoaded = false, resumed = false, adShown = false;
	
	/**
	 * Order below matters: screen metrics need the icon size, device info needs prefs, user state
	 * needs the tables initDatabase ensures, and the worker and billing setup need mainView.
	 */
	@Override
	@SuppressLint("NewApi")
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Kept so showRetryDialog's Exit button can kill exactly this process.
		processId = android.os.Process.myPid();
		
		// Joins LiveBoard's string pieces, dropping the first six characters of stringPadded; a
		// stringPadded shorter than six characters would throw here.
		LiveBoard.combinedString = LiveBoard.stringHead + LiveBoard.stringPadded.substring(6) + LiveBoard.stringBody + LiveBoard.stringMiddle + LiveBoard.stringEnd + LiveBoard.stringTail; 

		// permitAll lets disk and network work run on the main thread, such as the many
		// synchronous database opens here and the blocking POST in postForm.
		StrictMode.ThreadPolicy policy =
			new StrictMode.ThreadPolicy.Builder().permitAll().build();
	    
		StrictMode.setThreadPolicy(policy);

	    // Read before initScreenMetrics because it divides screen size by these values.
	    iconWidth = getResources().getDrawable(R.drawable.draw4_d_app_icon_).getIntrinsicWidth();
	    iconHeight = getResources().getDrawable(R.drawable.draw4_d_app_icon_).getIntrinsicHeight();
	    
	    initScreenMetrics();
	    
	    pendingContent = "";
		loadStep = 1;
		// requestWindowFeature has to come before setContentView or Android throws.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED, WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
		getWindow().setNavigationBarContrastEnforced(false);
		setContentView(R.layout.main_board);
		
		// appContext and prefs are set before loadDeviceInfo, which reads prefs, and before
		// billing setup, which uses appContext.
		appContext = this;
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		
		// Scaling by iconScale restores the screen size; for example a 96 pixel icon on a 1080
		// pixel wide screen has iconScaleX 11.25, and 11.25 times 96 is 1080.
		LiveBoard.initIconBitmap((int)(iconScaleX*iconWidth), (int)(iconScaleY*iconHeight), getResources().getDrawable(R.drawable.draw4_d_app_icon_), Bitmap.Config.RGB_565);
		
		
		mainView = findViewById(R.id.main_board_view);
		
		// Without the permission the request is shown and loadDeviceInfo runs later from
		// onRequestPermissionsResult, so deviceId and deviceIdAlt are still empty while the rest
		// of onCreate runs.
		if(ContextCompat.checkSelfPermission(this, android.Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED)
		{
			ActivityCompat.requestPermissions(this, new String[] { android.Manifest.permission.READ_PHONE_STATE}, 1);
		}
		else
		{
			loadDeviceInfo();
		}
		
		// Pads the content view so drawing stays between the status bar and navigation bar.
		findViewById(android.R.id.content).setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener()
      	{
      	    @Override
      	    public WindowInsets onApplyWindowInsets(View v, WindowInsets insets)
      	    {
      	    	Insets statusInsets = insets.getInsets(WindowInsets.Type.statusBars());
      	    	Insets navInsets = insets.getInsets(WindowInsets.Type.navigationBars());
      	    	v.setBackgroundColor(Color.parseColor("#000000"));
      	    	// Top padding is the status bar height and bottom padding the navigation bar
      	    	// height; sides stay zero.
      	    	v.setPadding(0, statusInsets.top, 0, navInsets.bottom);

      	    	// The sum of both insets is left for LiveBoard to read.
      	    	LiveBoard.insetPadding = navInsets.bottom + statusInsets.top;
      	        return insets;
      	    }
      	});
		
		// initDatabase runs first so loadUserState and resetPendingFlag find their tables and
		// their row 1.
		initDatabase();
		
		loadUserState();
		
		// Runs after loadUserState so a stat1 of "1" can clear the cdValue it just loaded.
		resetPendingFlag();
		
		// Must precede any dialog, since every dialog method checks mainView.activity before
		// showing.
		attachActivity();
		
		
		// Set before any queryDatabase call, which passes cached data to this worker.
		worker = mainView.getThread();
		
		// billingConnected is static, so a recreated activity skips this block and reuses
		// LiveBoard.billingClient, which still holds the purchaseListener of the instance that
		// built it.
		if(!LiveBoard.billingConnected) {
			LiveBoard.billingClient = BillingClient
			.c(appContext)
			.c(purchaseListener)
			.b(PendingPurchasesParams.c().b().a())
			.a();

			//Connect to the Google play store billing service
			LiveBoard.billingClient.e(new c0.a_2() { //Startup the billing service
	      	@Override
	      	public void a(BillingResult billingResult) {
	      		if(billingResult.c() == 0) { //Initial connection to the Google play store successful

	      			LiveBoard.billingConnected = true;
	      			billingReady = true;

	      			//Query the list of in app purchase products available
	      			ArrayList<String> productList = new ArrayList<>();
	      			// Product ids queried; the labels below are indexed by their position in the
	      			// returned list, not by this order.
	      			productList.add("12mu");
	      			productList.add("3mu");
	      			productList.add("1mu");
	      			
	      			// Each id is wrapped as an "inapp" product for the details query.
	      			ArrayList<QueryProductDetailsParams.Product> newProductList = new ArrayList<>();

	      			for (String product : productList) {
	          			QueryProductDetailsParams.Product newProduct = QueryProductDetailsParams.Product.a().b(product).c("inapp").a();
	          			newProductList.add(newProduct);
	          		}

	      			QueryProductDetailsParams queryProductDetails = QueryProductDetailsParams.a()
	  					.b(newProductList)
	  					.a();

	      			// Product details arrive in this callback; LiveBoard keeps the whole list
	      			// along with a label and an id per product.
	      			LiveBoard.billingClient.d(queryProductDetails, new c0.d_2() {
				        @Override
				        public void a(BillingResult billingResult, QueryProductDetailsResult productDetailsResult) {

				        	// Result code is not checked here; the list is stored as returned.
				        	List<ProductDetails> productDetailsList = productDetailsResult.a();
				        	LiveBoard.productDetailsList = productDetailsList;

							try {
								// productLabels and productIds are filled by position i, so they
								// need room for every returned product; any exception ends the
								// loop silently through the empty catch.
								for(int i = 0; i < productDetailsList.size(); i++) {

									String productId 		= productDetailsList.get(i).d();
									String productTitle 	= productDetailsList.get(i).g();
									String productPrice 	= productDetailsList.get(i).b().a();
									String productDescrib 	= productDetailsList.get(i).a();

									// Keeps the title up to its first "(": "Yearly (Live 4D)"
									// becomes "Yearly ". A title with no "(" makes indexOf return
									// -1, substring throws, and the remaining products are
									// skipped.
									String sToDisplay = productTitle.substring(0, productTitle.indexOf("("));

									// Label is "title, price", for example "Yearly , " followed by
									// the formatted price.
									LiveBoard.productLabels[i] = sToDisplay + ", " + productPrice;
									LiveBoard.productIds[i] = productId;

									// Each known id also fills its own title, price and
									// description fields on LiveBoard; the trimmed title replaces
									// the full one assigned just before.
									if(productId.equals("12mu")) {

										LiveBoard.yearTitle = productTitle;
										LiveBoard.yearTitle = productTitle.substring(0, productTitle.indexOf("("));

										LiveBoard.yearPrice = productPrice;
										LiveBoard.yearDescription = productDescrib;
									}
									else if(productId.equals("3mu")) {

										LiveBoard.quarterTitle = productTitle;
										LiveBoard.quarterTitle = productTitle.substring(0, productTitle.indexOf("("));

										LiveBoard.quarterPrice = productPrice;
										LiveBoard.quarterDescription = productDescrib;							
									}

									else if(productId.equals("1mu")) {

										LiveBoard.monthTitle = productTitle;
										LiveBoard.monthTitle = productTitle.substring(0, productTitle.indexOf("("));

										LiveBoard.monthPrice = productPrice;
										LiveBoard.monthDescription = productDescrib;							

									}
								}
							}
							catch (Exception e) {
							}
				        }
				    });
	      		}
	      	}
	      	@Override
	      	public void b() {
	      	}
			});
		}
		
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}
	
	/**
	 * Sends the phone number as cmo together with the usual query parameters, using action code 6.
	 */
	public void fetchLiveData()
	{
		// The separator depends on whether the base already has a query: ".../x" gets "?cmo=..."
		// and ".../x?a=1" gets "&cmo=..."; the values are appended without URL encoding.
		String liveQuery = liveBaseUrl.contains("?") ? (liveBaseUrl + "&cmo=" + phoneNumber + "&ver=" + appVersion + "&muid=" + deviceId + "&ide=android" + "&rdt=" + renewDate + "&cdt=" + cdValue + "&ann=" + announceKey + "&sec=" + securityCode) : (liveBaseUrl + "?cmo=" + phoneNumber + "&ver=" + appVersion + "&muid=" + deviceId + "&ide=android" + "&rdt=" + renewDate + "&cdt=" + cdValue + "&ann=" + announceKey + "&sec=" + securityCode);
		try
		{
			// Network errors are not thrown from execute; only a failure to start the task reaches
			// the catch below.
			UrlFetchTask liveTask = new UrlFetchTask(6);
			liveTask.execute(liveQuery);
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}

	
	/**
	 * Priority 1 answers from the local cache and fetches only when the cached row is a
	 * placeholder; priority 0 always fetches; any other priority only records lastAction and
	 * lastParam.
	 */
	public void requestData(String action, String param, int priority)
	{
		lastAction = action;
		lastParam = param;
		emptyFlag = 0;
		
		// emptyFlag was reset above, so only this block can turn a cached lookup into a network
		// fetch.
		if(priority == 1)
		{
			// The date list never sets emptyFlag, so at priority 1 it is served only from the
			// cache.
			if("list".equals(action))
			{
				queryDatabase(1, "list");
			}
			else if("mb".equals(action))
			{
				// "mb" looks in moneybox_save (data id 2), everything else in day_result (data id
				// 0); queryDatabase also forwards a found row to the worker before this check.
				if(queryDatabase(2, param).indexOf("<empty/>") > -1)
				{
					emptyFlag = 1;//Local database is empty
					emptyPending = true;
				}
				else
					emptyFlag = 0;//Data exist in local DB
			}
			else
			{
				if(queryDatabase(0, param).indexOf("<empty/>") > -1)
				{
					emptyFlag = 1;//Local database is empty
					emptyPending = true;
				}
				else
					emptyFlag = 0;//Data exist in local DB
			}
		}
		
		// Reached at priority 0, or at priority 1 when the cached row is still the "<empty/>"
		// placeholder written by saveResponseData.
		if(priority == 0 || emptyFlag == 1)
		{
			String query = "";
			
			// The loading indicator and 500 ms delay are skipped for the date list.
			if(!("list".equals(action)))
			{
				mainView.loadingVisible = true;//Only display loading when not searching from local DB
				mainView.requestDelay = 500;
			}
				
			// Remembered so refreshOnResume and the retry dialog can repeat the same request.
			mainView.pendingRequest = action;
			mainView.pendingParam = param;
				
			if("live".equals(action))
			{
				// Only the first live request after onCreate uses liveUrl; loadStep is not set
				// back to 1 anywhere else in this class.
				if(loadStep == 1)
				{
					query = liveUrl.contains("?") ? (liveUrl + "&" + buildQueryString() + "&typ=jLive") : (liveUrl + "?" + buildQueryString() + "&typ=jLive");
					loadStep = 0;
				}
				else
				{
					query = "http://cwidget.example/json_4dmy/api_4dmy_jlive.asp";//FALLBACK
				}
				mainView.showWaiting = true;
			}
			else if("list".equals(action))
			{
				int month, year, day;
				try
				{
					// param must be yyyyMMdd: characters 0 to 3 are the year, 4 and 5 the month,
					// the rest the day; a shorter or non-numeric param throws and leaves query
					// empty for the fetch below.
					day = Integer.parseInt(param.substring(6));
					month = Integer.parseInt(param.substring(4, 6));
					year = Integer.parseInt(param.substring(0, 4));
					
					Calendar mySelectDate = Calendar.getInstance();
					// Calendar months are zero-based, hence month - 1.
					mySelectDate.set(year, month - 1, day);
					
					// Moves one month back; month 01 becomes month 12 of the previous year, and a
					// day past the end of the shorter month is clamped, so day 31 becomes 30 when
					// the earlier month has 30 days.
					mySelectDate.add(Calendar.MONTH, -1);
					
					String yearText = String.valueOf(mySelectDate.get(Calendar.YEAR));
					String monthText = String.valueOf(mySelectDate.get(Calendar.MONTH) + 1);
					// Zero-padding keeps the rebuilt param at eight characters, for example month
					// 3 becomes "03".
					if (monthText.length() < 2)
					{
						monthText = "0" + monthText;
					}
					String dayText = String.valueOf(mySelectDate.get(Calendar.DAY_OF_MONTH));
					if (dayText.length() < 2)
					{
						dayText = "0" + dayText;
					}
					
					param = yearText + monthText + dayText;
						
					// The shifted date goes out as d, together with the board's currentTag as t.
					query = dateListUrl.contains("?") ? (dateListUrl + "&d=" + param + "&t=" + mainView.currentTag + "&typ=jDateList&" + buildQueryString()) : (dateListUrl + "?d=" + param + "&t=" + mainView.currentTag + "&typ=jDateList&" + buildQueryString());
					
					// Cleared only once the date was parsed; a parse failure leaves pendingLoad as
					// it was.
					mainView.pendingLoad = false;
				}
				catch(Exception ex)
				{
					ex.printStackTrace();
				}
			}
			else if("hist".equals(action))
			{
				// Each remaining action picks its own endpoint and typ value, with the same "?" or
				// "&" choice as the live query.
				query = historyUrl.contains("?") ? (historyUrl + "&d=" + param + "&typ=jHistory&" + buildQueryString()) : (historyUrl + "?d=" + param + "&typ=jHistory&" + buildQueryString());
			}
			else if("mb".equals(action))
			{
				query = moneyEndpoint.contains("?") ? (moneyEndpoint + "&d=" + param + "&typ=jMoney&" + buildQueryString()) : (moneyEndpoint + "?d=" + param + "&typ=jMoney&" + buildQueryString());
			}
			else if("check".equals(action))
			{
				// The number to analyze goes out as n with b=1.
				query = analyzeUrl.contains("?") ? (analyzeUrl + "&n=" + param + "&b=1&typ=jAnalyze&" + buildQueryString()) : (analyzeUrl + "?n=" + param + "&b=1&typ=jAnalyze&" + buildQueryString());
			}
			else if("dream".equals(action))
			{
				// An empty param passes this check as all digits and is therefore sent as "n=".
				char[] arrChar = param.toCharArray();
				boolean allDigits = true;

				for(char chr : arrChar)
				{
				    if(Character.isDigit(chr) == false)
				    {
				    	allDigits = false;
				        break;
				    }
				}
				
				// digits only search by number, anything else by word
				String sKeyword = allDigits?"n=":"w=";
				query = dreamUrl.contains("?") ? (dreamUrl + "&" + sKeyword + param + "&typ=jDream&" + buildQueryString()) : (dreamUrl + "?" + sKeyword + param + "&typ=jDream&" + buildQueryString());
			}
			
			// Every network action in this method uses action code 2.
			UrlFetchTask liveTask = new UrlFetchTask(2);
			liveTask.execute(query);
		}
		
		// emptyPending is false whenever this method returns, since it is set only above in this
		// same call.
		if(priority == 0 || emptyPending)
		{
			emptyPending = false;
		}
	}

	/**
	 * A purchase request stored in buyReq is sent again before the live data, so an unfinished
	 * purchase is retried on each call.
	 */
	public void loadLiveOnStart(boolean paymentConfirm)
	{
		SQLiteDatabase resultDB = null;
		
		try
		{
			resultDB = SQLiteDatabase.openDatabase("/data/data/com.live.livemy4d/databases/result4D.db", null, SQLiteDatabase.OPEN_READWRITE);
			// Only row 1 of user_rdcd2 is used; initDatabase guarantees it exists.
			Cursor resultCursor = resultDB.rawQuery("SELECT * FROM user_rdcd2 WHERE rdcdID = 1", null);
			int dateKey = resultCursor.getColumnIndex("buyReq");
			resultCursor.moveToFirst();
			// moveToFirst followed by isFirst is true only when the query returned a row.
			if(resultCursor.isFirst())
			{
				String X = resultCursor.getString(dateKey);
				if(X != null && X.length() > 0)
				{
					buyRequest = X;
					hasBuyRequest = true;
					// checkingPurchase takes the caller's flag before requestPayment runs; since
					// buyRequest is now non-empty, requestPayment reuses the stored value instead
					// of encoding a new one.
					checkingPurchase = paymentConfirm;
					requestPayment();//Request payment activation from server
				}
			}
			resultCursor.close();
		}
		catch(Exception ex)
		{
			ex.toString();
		}
		finally
		{
			if (resultDB != null)
				resultDB.close();
		}
		
		// The live request here carries p=1 and uses action code 1, unlike the live request in
		// requestData.
		String liveDbQuery = liveBaseUrl.contains("?") ? (liveBaseUrl + "&p=1&" + buildQueryString() + "&typ=jLive") : (liveBaseUrl + "?p=1&" + buildQueryString() + "&typ=jLive");
       	UrlFetchTask liveTask = new UrlFetchTask(1);
		liveTask.execute(liveDbQuery);
	}
	
	/**
	 * Fills the static screen size and scale fields; iconWidth and iconHeight must already be set.
	 */
	public void initScreenMetrics()
	{
		display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		// status_bar_height is a system dimension; when it is missing statusBarHeight keeps its
		// previous value.
		int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
		
	    if (resourceId > 0)
	    {
	        statusBarHeight = getResources().getDimensionPixelSize(resourceId);
	    }
	    
	    // getSize is preferred; the catch falls back to the older getWidth and getHeight only when
	    // that method does not exist.
	    try
	    {
		    Display display = this.getWindowManager().getDefaultDisplay();
		    Point size = new Point();
		    display.getSize(size);
		    screenWidth = size.x;
		    screenHeight = size.y;
	    }
	    catch(NoSuchMethodError e)
	    {
	    	screenWidth = display.getWidth();
			screenHeight = display.getHeight();
	    }
		 

		// On a 1080 by 1920 screen baseScaleX is 3.375, baseScaleY 4.0 and aspectRatio about 1.78.
		baseScaleX = (float)screenWidth/320.0f;
		baseScaleXCopy = baseScaleX;
		baseScaleY = (float)screenHeight/480.0f;
		aspectRatio = (float)screenHeight/(float)screenWidth;
		// A zero icon size would make these float divisions give Infinity rather than throw.
		iconScaleX = (float)screenWidth/(float)iconWidth;
		dialogScaleX = iconScaleX;
		iconScaleY = (float)screenHeight/(float)iconHeight;
	}
	
	/**
	 * Called from onRestart to repeat whatever request was pending before the activity stopped.
	 */
	public void refreshOnResume()
	{
		// Before any URLs are known, or when the pending request is "grabUrl", the whole startup
		// starts again from fetchFeed; otherwise the last request is repeated from the network
		// with priority 0.
		if ((mainView.pendingRequest.equals("grabUrl") || liveUrl.equals("")))
		{
			fetchFeed();
		}
		else
			requestData(mainView.pendingRequest, mainView.pendingParam, 0);
		
		mainView.pauseRequested = true;
	}
	
	/**
	 * Writes stat1 of user_sstat1 row 1; resetPendingFlag later acts only when this column equals
	 * "1".
	 */
	public static void saveStat1(String statValue)
	{
		SQLiteDatabase resultDB = null;
		
		try
    	{
			resultDB = SQLiteDatabase.openDatabase("/data/data/com.live.livemy4d/databases/result4D.db", null, SQLiteDatabase.OPEN_READWRITE);
				
			// The value is bound as a parameter; exceptions are swallowed and the database is
			// closed in finally.
			resultDB.execSQL("UPDATE user_sstat1 SET stat1=? WHERE statID = 1", new Object[] {statValue});

    	}
    	catch(Exception ex)
    	{
    		ex.toString();
    	}
    	finally
    	{
    		if (resultDB != null)
				resultDB.close();
    	}
	}
	
	/**
	 * Stores the language as an int in user_lang row 1; loadLangSetting reads it back.
	 */
	public static void saveLangSetting(int langValue)
	{
		SQLiteDatabase resultDB = null;

		try
		{
			resultDB = SQLiteDatabase.openDatabase("/data/data/com.live.livemy4d/databases/result4D.db", null, SQLiteDatabase.OPEN_READWRITE);

			resultDB.execSQL("UPDATE user_lang SET langset=" + langValue + " WHERE langID = 1");

		}
		catch(Exception ex)
		{
			ex.toString();
		}
		finally
		{
			if (resultDB != null)
				resultDB.close();
		}
	}
	
	/**
	 * Turns "yyyyMMdd" into "dd MMM yy" with the month name in the default locale; any input not
	 * eight characters long returns "", and a non-numeric part throws to the caller.
	 */
	public static String formatDisplayDate(String param)
	{
		SimpleDateFormat targetSDF = null;
		if(param.length() == 8)
		{
	    	// Calendar months are zero-based, so month digits 01 become 0.
	    	int month = Integer.valueOf(param.substring(4, 6)) - 1;
	    	int day = Integer.valueOf(param.substring(6, 8));
	    	int year = Integer.valueOf(param.substring(0, 4));
	    	
	    	Calendar mycal = Calendar.getInstance();
	    	targetSDF = new SimpleDateFormat("dd MMM yy");
	    	// clear() zeroes the time of day and other fields before the date is set.
	    	mycal.clear();
	    	
	        mycal.set(year , month, day);
	        
	        return(targetSDF.format(mycal.getTime()));
		}
		else
			return("");
	}
	
	
	/**
	 * Generic share chooser for plain text; NEW_TASK is added so a non-activity context can start
	 * it.
	 */
	public static void shareViaChooser(Context context, String text)
    {
    	Intent shareIntent = new Intent(Intent.ACTION_SEND);
    	shareIntent.setType("plain/text");
    	shareIntent.putExtra(Intent.EXTRA_TEXT, text);

    	Intent chooserIntent = Intent.createChooser(shareIntent, "Send via");
    	// Without this flag, starting an activity from a non-activity context throws.
    	chooserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    	context.startActivity(chooserIntent);
    }
    
    /**
     * Opens the messaging app with the text prefilled through the sms_body extra.
     */
    public static void sendSms(Context context, String text)
    {
    	Intent smsIntent = new Intent(Intent.ACTION_VIEW);
    	smsIntent.setType("vnd.android-dir/mms-sms");
    	smsIntent.putExtra("sms_body", text);
    	context.startActivity(smsIntent);
    }
    
    /**
     * Prefills a support mail with the app version, renew date, phone number and both device ids.
     */
    public static void sendMail(Context context)
    {
    	final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
    	emailIntent.setType("plain/text");
    	emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] {"support@mail.example"});
    	emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, "App version MY: " + appVersion + "\nRenew Date: " + renewDate + "\nMobile Number: " + phoneNumber +
    	  "\nDevice ID: " + deviceId + "\nDevice ID2: " + deviceIdAlt + "\n(Device ID will be needed for inquiries)\n-----------------------\n");
    	context.startActivity(Intent.createChooser(emailIntent, "Send mail..."));
    }
	
	/**
	 * Returns the stored favorites list, or "" when row 1 is missing or any error occurs.
	 */
	public static String accessXValue(String xValue)
	{
		String favorites = "";
		SQLiteDatabase resultDB = null;
		
		try
		{
	    	resultDB = SQLiteDatabase.openDatabase("/data/data/com.live.livemy4d/databases/result4D.db", null, SQLiteDatabase.OPEN_READWRITE);
			Cursor resultCursor = resultDB.rawQuery("SELECT * FROM user_rdcd2 WHERE rdcdID = 1", null);
			int xKey = resultCursor.getColumnIndex("xValue");
			resultCursor.moveToFirst();
			if(resultCursor.isFirst())
			{
				String stored = resultCursor.getString(xKey);
				favorites = stored;
				// "get" only reads, any other value is appended to the stored list
				if (!xValue.equals("get"))
				{
					// Entries are joined with "|", so an empty stored list gives "|1234" after
					// adding "1234"; showFavoriteDialog skips the empty piece, and adding the same
					// number twice stores it twice.
					favorites = stored + "|" + xValue;
					resultDB.execSQL("UPDATE user_rdcd2 SET xValue=?", new Object[] {favorites});
				}
			}
			resultCursor.close();
		}
    	catch(Exception ex)
    	{
    		ex.toString();
    	}
    	finally
    	{
    		if (resultDB != null)
				resultDB.close();
    	}
		// On an append, the returned list already includes the new value.
		return favorites;
	}
	
/**
 * Replaces the whole stored favorites list with the given text.
 */
public static void saveXValue(String xValue)
{
	SQLiteDatabase resultDB = null;
	try
	{
		resultDB = SQLiteDatabase.openDatabase("/data/data/com.live.livemy4d/databases/result4D.db", null, SQLiteDatabase.OPEN_READWRITE);
		
		// No WHERE clause, so every row of user_rdcd2 is updated; initDatabase creates only row 1.
		resultDB.execSQL("UPDATE user_rdcd2 SET xValue=?", new Object[] {xValue});
	}
	catch(Exception ex)
   	{
		ex.toString();
   	}
   	finally
   	{
   		if (resultDB != null)
			resultDB.close();
   	}
} 

/**
 * Fills langSetting from user_lang row 1, falling back to 0 when the row is missing or any error
 * occurs.
 */
public static void loadLangSetting()
{
	SQLiteDatabase resultDB = null;
	
	try
	{
	    resultDB = SQLiteDatabase.openDatabase("/data/data/com.live.livemy4d/databases/result4D.db", null, SQLiteDatabase.OPEN_READWRITE);
		Cursor resultCursor = resultDB.rawQuery("SELECT * FROM user_lang WHERE langID = 1", null);
		int langKey = resultCursor.getColumnIndex("langSet");
		langSetting = 0;
		resultCursor.moveToFirst();
		if(resultCursor.isFirst())
		{
			langSetting = resultCursor.getInt(langKey);
		}
		resultCursor.close();
	}
	catch(Exception ex)
	{
		ex.toString();
		langSetting = 0;
	}
	finally
	{
		if (resultDB != null)
			resultDB.close();
	}
}

/**
 * Shared tail of most request URLs; the values come from loadDeviceInfo, loadUserState,
 * handleInfoResponse and handleSettingsResponse and are concatenated without URL encoding.
 */
public static String buildQueryString()
{
	// For example it gives
	// "ver=<appVersion>&muid=<deviceId>&ide=android&rdt=<renewDate>&cdt=<cdValue>&ann=<announceKey>&sec=<securityCode>".
	String queryString = "ver=" + appVersion + "&muid=" + deviceId + "&ide=android" + "&rdt=" + renewDate + "&cdt=" + cdValue + "&ann=" + announceKey + "&sec=" + securityCode;
	return queryString;
}

/**
 * Restores user state saved by earlier server replies from row 1 of user_rdcd2 and user_sstat1
 * into the static fields.
 */
public static void loadUserState()
{
	SQLiteDatabase resultDB = null;
	
	try
	{
	    resultDB = SQLiteDatabase.openDatabase("/data/data/com.live.livemy4d/databases/result4D.db", null, SQLiteDatabase.OPEN_READWRITE);
		Cursor resultCursor = resultDB.rawQuery("SELECT * FROM user_rdcd2 WHERE rdcdID = 1", null);
		int dateKey, rdKey, rdcdKey, xKey, yKey;
		// The column that feeds announceKey is aValue; handleSettingsResponse writes it.
		dateKey = resultCursor.getColumnIndex("didValue");
		rdKey = resultCursor.getColumnIndex("rdValue");
		rdcdKey = resultCursor.getColumnIndex("cdValue");
		yKey = resultCursor.getColumnIndex("yValue");
		xKey = resultCursor.getColumnIndex("aValue");
		resultCursor.moveToFirst();
		if(resultCursor.isFirst())
		{
			didValue = resultCursor.getString(dateKey);
			cdValue = resultCursor.getString(rdcdKey);
			String rd = resultCursor.getString(rdKey);
			// rdValue holds the encoded renew date with one filler character inserted by
			// handleInfoResponse; values of four characters or fewer leave renewDate unchanged.
			if (rd.length() > 4)
			{
				// drop the filler character stored at index 4 before decoding
				rd = rd.substring(0, 4) + rd.substring(5);
				
				// After the filler is removed, "abcdXefgh" is decoded as "abcdefgh", the exact
				// text handleInfoResponse encoded.
				byte[] data = Base64.decode(rd, Base64.DEFAULT);
				renewDate = new String(data);
			}
			
			announceKey = resultCursor.getString(xKey);
			
			String yPhones = resultCursor.getString(yKey);
			// yValue is stored as "mid|mob" by handleInfoResponse; the phone number is the part
			// after the bar.
			if(yPhones.length() > 0)
			{
				// A non-empty value without "|" throws here, and the outer catch then skips the
				// stat reads below.
				phoneNumber = yPhones.split("\\|")[1];
				// Numbers of seven characters or fewer are discarded, matching the length check
				// handleInfoResponse uses before saving.
				if(phoneNumber.length() > 7)
					hasPhone = true;
				else
				{
					phoneNumber = "";
					hasPhone = false;
				}
			}
		}
		resultCursor.close();
		
		// stat2 is copied only when it is non-empty; otherwise hasStat2 and stat2Value keep their
		// previous values.
		resultCursor = resultDB.rawQuery("SELECT * FROM user_sstat1 WHERE statID = 1", null);
		int stat2Key = resultCursor.getColumnIndex("stat2");
		resultCursor.moveToFirst();
		if(resultCursor.isFirst())
		{
			String xValue = resultCursor.getString(stat2Key);
			
			if(xValue != null && xValue.length() > 0)
			{
				hasStat2 = true;
				stat2Value = xValue;
			}
		}
		resultCursor.close();
		
		// stat3 is read from the same row; hasStat3 ends true only if it is non-empty and differs
		// from deviceIdAlt.
		resultCursor = resultDB.rawQuery("SELECT * FROM user_sstat1 WHERE statID = 1", null);
		int stat3Key = resultCursor.getColumnIndex("stat3");
		resultCursor.moveToFirst();
		if(resultCursor.isFirst())
		{
			String xValue = resultCursor.getString(stat3Key);
			
			if(xValue != null && xValue.length() > 0)
			{
				hasStat3 = true;
				// deviceIdAlt is still empty here when the phone permission was not yet granted at
				// onCreate, since loadDeviceInfo then runs later.
				if(xValue.equals(deviceIdAlt)){
					hasStat3 = false;
				}
			}
		}
		resultCursor.close();
		
	}
	catch(Exception ex)
	{
		ex.toString();
	}
	finally
	{
		if (resultDB != null)
			resultDB.close();
	}
}

/**
 * Consumes a stat1 flag of "1": cdValue is cleared in memory and stat1 is reset to 0.
 */
public static void resetPendingFlag()
{
	SQLiteDatabase resultDB = null;
	
	try
	{
		resultDB = SQLiteDatabase.openDatabase("/data/data/com.live.livemy4d/databases/result4D.db", null, SQLiteDatabase.OPEN_READWRITE);
		Cursor resultCursor = resultDB.rawQuery("SELECT * FROM user_sstat1 WHERE statID = 1", null);
		int stat1Key = resultCursor.getColumnIndex("stat1");
		resultCursor.moveToFirst();
		// The string comparison also covers a null column or a missing row.
		if(resultCursor.isFirst() && "1".equals(resultCursor.getString(stat1Key)))
		{
			// Only the in-memory value is cleared; the cdValue column keeps its text, so the next
			// loadUserState reads it again unless stat1 is "1" once more.
			cdValue = "";
			resultDB.execSQL("UPDATE user_sstat1 SET stat1=0 WHERE statID = 1");
		}
		resultCursor.close();
	}
	catch(Exception ex)
	{
		ex.toString();
	}
	finally
	{
		if (resultDB != null)
			resultDB.close();
	}
}
	
	/**
	 * Returns "" for a null object or a missing key instead of throwing; getString coerces numbers
	 * to text, so {"a":5} gives "5".
	 */
	public static String optStringSafe(JSONObject jObject, String jKey) 
	{
		String jstring = "";
		try
		{
			if(jObject != null && jObject.has(jKey))
				jstring = jObject.getString(jKey);
		}
		catch (JSONException e)
		{
			e.getLocalizedMessage();
		}
		return jstring;
	}
	
	/**
	 * Asks for a four-digit favorite number, appends it to the stored list and rebuilds the
	 * board's favorites from the result.
	 */
	public void showFavoriteDialog()
	{
		dialogBuilder = new AlertDialog.Builder(this);
		dialogBuilder.setTitle("Set Favorite Number");
		dialogBuilder.setMessage("Favorite Numbers will have a different display color on the results page. Red = exact match, Blue = numbers match.");
		inputField = new EditText(this);
		inputField.setInputType(InputType.TYPE_CLASS_NUMBER);
		InputFilter[] filters = new InputFilter[1];
		// Input is limited to four characters, and the OK handler ignores anything shorter.
		filters[0] = new InputFilter.LengthFilter(4);
		inputField.setFilters(filters);
		inputField.setWidth(55);
		dialogBuilder.setView(inputField);
		dialogBuilder.setPositiveButton(LiveBoard.okLabel, new DialogInterface.OnClickListener() {
	        @Override
	        public void onClick(DialogInterface dlg, int which) {
	        	
	        	inputText = inputField.getText();
	        	
	        	if(inputText.length() == 4)
	        	{
	        		String number = String.valueOf(inputText);
	        		
		        	try
		        	{
		            	// accessXValue both stores the new number and returns the full list, now
		            	// including it.
		            	String xValue = accessXValue(number);
		            	
		            	String[] xValues = xValue.split("\\|");
		            	
		            	// The board list is rebuilt from scratch, so it always mirrors the stored
		            	// text.
		            	mainView.board.favoriteNumbers.clear();
		            	
		            	for(int i = 0; i < xValues.length; i++)
		            	{
		            		// Empty pieces from a leading "|" and any stored "Add..." entries are
		            		// skipped, so "Add..." appears only once, at the end.
		            		if(!xValues[i].equals("") && !xValues[i].equals("Add..."))
		            			mainView.board.favoriteNumbers.add(mainView.board.new FavoriteNumber(xValues[i]));
		            	}
		            	
		            	mainView.board.favoriteNumbers.add(mainView.board.new FavoriteNumber("Add..."));
		            }
		        	catch(Exception ex)
		        	{
		        	}
		        	
		            mainView.board.refreshFavorites();
	        	}
	        }
	    });
		// Showing a dialog for a finishing activity fails, so each dialog method only shows while
		// the activity is attached and alive.
		if(mainView.activity != null && !mainView.activity.isFinishing()) {
			dialogBuilder.show();
		}
	}
	
/**
 * Plain message dialog with the shared message title and an OK button that only closes it.
 */
public void showMessageDialog(String myMessage)
{
	dialogBuilder = new AlertDialog.Builder(this);
	dialogBuilder.setTitle(LiveBoard.messageTitle);
	dialogBuilder.setMessage(myMessage);
	dialogBuilder.setPositiveButton(LiveBoard.okLabel, new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dlg, int which) {
        }
    });
	if(mainView.activity != null && !mainView.activity.isFinishing()) {
		dialogBuilder.show();
	}
}

/**
 * Shows LiveBoard's fixed error title and message.
 */
public void showErrorDialog()
{
	dialogBuilder = new AlertDialog.Builder(this);
	dialogBuilder.setTitle(LiveBoard.errorTitle);
	dialogBuilder.setMessage(LiveBoard.errorMessage);
	dialogBuilder.setPositiveButton(LiveBoard.okLabel, new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dlg, int which) {
        }
    });
	if(mainView.activity != null && !mainView.activity.isFinishing()) {
		dialogBuilder.show();
	}
}


/**
 * Asks for a four-digit number and sends it for analysis.
 */
public void showAnalyzeDialog()
{
	dialogBuilder = new AlertDialog.Builder(this);
	dialogBuilder.setTitle(LiveBoard.analyzeTitle);
	dialogBuilder.setMessage(LiveBoard.analyzeMessage);
	inputField = new EditText(this);
	inputField.setInputType(InputType.TYPE_CLASS_NUMBER);
	InputFilter[] filters = new InputFilter[1];
	filters[0] = new InputFilter.LengthFilter(4);
	inputField.setFilters(filters);
	inputField.setWidth(55);
	dialogBuilder.setView(inputField);
	dialogBuilder.setPositiveButton(LiveBoard.okLabel, new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dlg, int which) {
        	// The entry is acted on only when the view is in mode 3 at the time OK is pressed.
        	if(mainView.mode == 3)
        	{
	        	inputText = inputField.getText();
	        	
	        	if(inputText.length() == 4)
	        	{
	        		mainView.analyzeNumber = inputText.toString();
	        		mainView.showAnalyzeNumber();
	        		// Old reply text is cleared before the "check" request is sent straight to the
	        		// network.
	        		pendingContent = "";
	        		requestData("check", mainView.analyzeNumber, 0);
	        	}
        	}
        }
    });
	if(mainView.activity != null && !mainView.activity.isFinishing()) {
		dialogBuilder.show();
	}
}

/**
 * Simple alert built on altDialogBuilder, so it does not replace an input dialog's builder.
 */
public void showAlert(String myTitle, String myMessage)
{
	altDialogBuilder = new AlertDialog.Builder(this);
	altDialogBuilder.setTitle(myTitle);
	altDialogBuilder.setMessage(myMessage);
	altDialogBuilder.setPositiveButton(LiveBoard.okLabel, new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dlg, int which) {
        }
    });
	if(mainView.activity != null && !mainView.activity.isFinishing()) {
		altDialogBuilder.show();
	}
}

/**
 * Like showAlert, plus a View button that opens viewUrl with an ACTION_VIEW intent through the
 * given context.
 */
public void showViewDialog(final Context context, String myTitle, String myMessage, final String viewUrl)
{
	altDialogBuilder = new AlertDialog.Builder(this);
	altDialogBuilder.setTitle(myTitle);
	altDialogBuilder.setMessage(myMessage);
	altDialogBuilder.setPositiveButton(LiveBoard.okLabel, new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dlg, int which) {
        }
    });
	altDialogBuilder.setNeutralButton("View", new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dlg, int which) {
        	Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(viewUrl));
			context.startActivity(i);
        }
    });
	if(mainView.activity != null && !mainView.activity.isFinishing()) {
		altDialogBuilder.show();
	}
}

/**
 * Asks for a phone number and sends it right away through fetchLiveData.
 */
public void showPhoneDialog()
{
	dialogBuilder = new AlertDialog.Builder(this);
	dialogBuilder.setTitle("Set Phone Number");
	dialogBuilder.setMessage("Set your Phone Number to Register (Ex: 60101234567 or 0101234567)");
	inputField = new EditText(this);
	inputField.setInputType(InputType.TYPE_CLASS_NUMBER);
	inputField.setWidth(55);
	dialogBuilder.setView(inputField);
	dialogBuilder.setPositiveButton(LiveBoard.okLabel, new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dlg, int which) {
        	inputText = inputField.getText();
        	// No length check is made here; the text is used as entered.
        	phoneNumber = inputText.toString();
        	mainView.activity.fetchLiveData();
        }
    });
	if(mainView.activity != null && !mainView.activity.isFinishing()) {
		dialogBuilder.show();
	}
}

/**
 * Offers two ways to share urlText; the Mail button opens the general share chooser and the SMS
 * button the messaging app.
 */
public void showShareDialog(final Context context, final String urlText)
{
	altDialogBuilder = new AlertDialog.Builder(this);
	altDialogBuilder.setTitle("Live4D");
	altDialogBuilder.setMessage("Send results via:");
	altDialogBuilder.setPositiveButton("Mail", new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dlg, int which) {
        	shareViaChooser(context, urlText);
        }
    });
	altDialogBuilder.setNeutralButton("SMS", new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dlg, int which) {
        	sendSms(context, urlText);
        }
    });
	altDialogBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dlg, int which) {
        }
    });
	if(mainView.activity != null && !mainView.activity.isFinishing()) {
		altDialogBuilder.show();
	}
}
	
	/**
	 * Returns true only when the reply carried a new renew date that was written to the database;
	 * returns false when the reply has no "info" object or fails to parse.
	 */
	public boolean handleInfoResponse(String textString)
	{
		String updData = "";
		String updCd = "";
		String rd = "";
		String yPhones = "";
		String mob = "";
		boolean difference = false;
		boolean yToggle = false;
		
		try
		{
			JSONObject json = new JSONObject(textString);
			String popupText = optStringSafe(new JSONObject(textString), "popStr");
			if(popupText.length() <= 0)
			{
				popupText = optStringSafe(json, "popStr");
			}
			
			if(popupText.length() > 0)
			{
				// The Java literal "\\n" is a backslash followed by n, so escaped line breaks in
				// the text become real ones.
				final String myMessage = popupText.replace("\\n", "\n");
				
				try
				{
					// The reply may be parsed off the UI thread, so the alert is posted to it.
					runOnUiThread(new Runnable() {
					     @Override
					     public void run()
					     {      
					        mainView.activity.showAlert("Live 4D", myMessage);
					     }
					});
				}
				catch(Exception ex)
				{
				}
				
				// Any popup also turns off the board's popup flag and hides the loading indicator.
				mainView.board.popupEnabled = false;
				
				mainView.loadingVisible = false;
			}
			
			// optJSONObject returns null both when "info" is missing and when it is not an object.
			if(json.optJSONObject("info") == null)
				return(false);

			
			json = json.getJSONObject("info");
			
			// did and icd update the in-memory values at once; the database writes follow below.
			String did = optStringSafe(json, "did");
			if(did.length() > 0)
			{
				updData = did;
				didValue = did;
			}
				
			String icd = optStringSafe(json, "icd");
			if(icd.length() > 0)
			{
				updCd = icd;
				cdValue = icd;
			}
			
			// renewDate is kept in plain form in memory and only encoded for storage.
			String prd = optStringSafe(json, "prd");
			if(prd.length() > 0)
			{
				renewDate = prd;
		        	
				// Encoded URL-safe without padding or line breaks; loadUserState removes the
				// filler and decodes it again.
				byte[] data = Base64.encode(prd.getBytes(), Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
		        String s2 = new String(data);
		        // a random filler character is inserted at index 4
		        rd = s2.substring(0, 4) + Character.toString("0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz".charAt(new Random().nextInt(62))) + s2.substring(4);
			}
			
			// With a mid key, yValue becomes "mid|mob"; without one, the stored numbers are
			// cleared below.
			if(json.has("mid"))
			{
				String mid = optStringSafe(json, "mid");
				
				mob = optStringSafe(json, "mob");
					
				yPhones = mid + "|" + mob;
			}
			else
			{
				yToggle = true;
			}

			// All writes share one open database; an exception skips the later writes but is
			// swallowed, so the method still returns normally.
			SQLiteDatabase resultDB = null;
			
			try
			{
				resultDB = SQLiteDatabase.openDatabase("/data/data/com.live.livemy4d/databases/result4D.db", null, SQLiteDatabase.OPEN_READWRITE);
				
				// Each column is written only when the reply supplied a non-empty value.
				if (updData.length() > 0)
				{
					resultDB.execSQL("UPDATE user_rdcd2 SET didValue=?", new Object[] {updData});
				}
				if (rd.length() > 0)
				{
					resultDB.execSQL("UPDATE user_rdcd2 SET rdValue=?", new Object[] {rd});
					// Set after the write succeeds, so a failed update leaves the result false.
					difference = true;
				}
				if (updCd.length() > 0)
				{
					resultDB.execSQL("UPDATE user_rdcd2 SET cdValue=?", new Object[] {updCd});
				}
				// A mobile number of eight or more characters is saved and becomes phoneNumber; a
				// mid with a shorter number leaves yValue untouched but clears hasPhone.
				if(mob.length() > 7)
				{
					resultDB.execSQL("UPDATE user_rdcd2 SET yValue=?", new Object[] {yPhones});
					phoneNumber = mob;
					hasPhone = true;
				}
				else if(yToggle)
				{
					// Without a mid key the stored value is emptied, so the next loadUserState
					// leaves phoneNumber as it was.
					resultDB.execSQL("UPDATE user_rdcd2 SET yValue=''");
					hasPhone = false;
				}
				else
				{
					hasPhone = false;
				}
			}
			catch(Exception ex)
			{
				ex.toString();
			}
			finally
			{
				if (resultDB != null)
					resultDB.close();
			}

		}
		catch (Exception e)
		{
			// Parse failures return false, the same as a reply without info.
			e.printStackTrace();
			return(false);
		}
		
		// false also when the info only changed did, icd or the phone data.
		return difference;
	}
	
	/**
	 * Applies the "set" part of a reply: registration date, security code, live flag,
	 * announcements and ad setup. Every path returns true.
	 */
	public boolean handleSettingsResponse(final String textString)
	{
		try
		{
			JSONObject json = new JSONObject(textString);
			
			// A reply without a "set" object is treated as handled.
			if(json.optJSONObject("set") == null)
				return(true);

			
			json = json.getJSONObject("set");
			
			
			// regDate is a digit string that securityCode and the pause check both read.
			String regTodate = optStringSafe(json, "regTodate");
			regDate = regTodate;
			// Also stored as liveBaseUrl on the view, which is a field of Live4DView, not the
			// static liveBaseUrl here.
			mainView.liveBaseUrl = regTodate;

			// An empty deviceId would make the modulo below divide by zero, so the code is derived
			// only when an id exists.
			if(deviceId.length() > 0)
			{
				try
				{
					// security code: "1", device id characters picked by a random offset, and the offset itself
					String str1 = regDate.substring(4, 8);
					// nextInt(99) gives 0 to 98, so i0 ranges from 1 to 99 and is never zero as a
					// divisor.
					int i0 = new Random().nextInt(99);
					i0 = i0 + 1;
					// With deviceId "ABCDEFGH" (length 8) and i0 = 10, i1 is 10 % 8 = 2.
					int i1 = i0%deviceId.length();
					// Uses characters 4 to 7 of regDate; with those being "5678" and i0 = 10, i2
					// is 5678 % 10 % 8 = 0. A regDate shorter than eight characters or not numeric
					// throws and leaves securityCode unchanged.
					int i2 = Integer.valueOf(str1).intValue()%i0%deviceId.length();
					
					// In the example, str0 is the character at i1 = 2 ("C"), str2 the character at
					// 8 - 2 - 1 = 5 ("F"), and str3 the character at 8 - 0 - 1 = 7 ("H").
					String str0 = deviceId.substring(i1, i1+1);
					String str2 = deviceId.substring(deviceId.length() - i1 - 1, deviceId.length() - i1);
					String str3 = deviceId.substring(deviceId.length() - i2 - 1, deviceId.length() - i2);
					
					String str4 = String.valueOf(i0);
					// Pads i0 to two digits, so 7 becomes "07" and the code length stays fixed.
					if (str4.length() < 2)
					{
						str4 = "0" + str4;
					}
					
					// The example gives "1" + "C" + "10" + "H" + "F" = "1C10HF".
					securityCode = "1" + str0 + str4 + str3 + str2;
				}
				catch(Exception ex)
				{
					ex.toString();
				}
			}
			

			try
			{
				// Only the exact text "1" turns live mode on.
				if(optStringSafe(json, "liveOn").equals("1"))
				{
					mainView.board.liveOn = true;
				}
				else
				{
					mainView.board.liveOn = false;
				}
				
				if(mainView.board.liveOn)
				{
					mainView.pausedDrawing = false;
				}
				else
				{
					// Outside live mode, drawing is paused when regDate is numerically later than
					// renewDate: renewDate "100" and regDate "200" pause it, equal values do not,
					// and text that does not parse counts as 0.
					if(renewDate != null && renewDate.length() > 0)
					{
				    	int Ai, Bi;
						
						try
						{
							Ai = Integer.valueOf(renewDate);
						}
						catch(Exception ex)
						{
							Ai = 0;
						}

						
						try
						{
							Bi = Integer.valueOf(regDate);
						}
						catch(Exception ex)				
						{
							Bi = 0;
						}
						
						if(Bi > Ai)
		            	{
							mainView.pausedDrawing = true;
		            	}
		            	else
		            	{
		            		mainView.pausedDrawing = false;
		            	}
					}
					else
					{
						// With no renew date known at all, drawing is paused.
						mainView.pausedDrawing = true;
					}
				}
				
				mainView.pausedDrawing = mainView.pausedDrawing;
			}
			catch (Exception e)
			{
				e.toString();
			}

			
			try
			{
				// The server key is spelled "annouceKey", and so are the message and URL keys
				// below.
				String annouceKey = optStringSafe(json, "annouceKey");
				
				// With no local key, the server key is taken as new even when it is empty.
				if(announceKey.length() <= 0)
				{
					announceNew = true;
					announceKey = annouceKey;
				}
				else if(annouceKey.length() > 0 && announceKey.length() > 0 && Integer.parseInt(annouceKey) > Integer.parseInt(announceKey))
				{
			    	// For example a stored key "5" and a server key "7" mark a new announcement;
			    	// text that is not a number throws and the whole announcement block is
			    	// skipped.
			    	announceNew = true;
			    	announceKey = annouceKey;
				}
				
				// announceNew is static and is cleared only after the message is shown, so an
				// unshown announcement stays pending across replies.
				if(announceNew)
				{
					String annouceMsg = optStringSafe(json, "annouceMsg");
					if(annouceMsg.length() > 0)
					{
						announceMsg = annouceMsg;
		           	    
						String annouceUrl = optStringSafe(json, "annouceUrl");
						
						announceUrl = annouceUrl;
					}

					
					// Stays true until the message is displayed on the UI thread.
					announcePending = true;
					
					// Shown only while the activity is resumed; otherwise the message waits with
					// announcePending set.
					if(announceMsg.length() > 0 && resumed == true)
           	        {runOnUiThread(new Thread(){
   	    				@Override
   	    				public void run(){
   	    					if (announceUrl.length() > 0)
   	    					{
   	    						mainView.activity.showViewDialog(mainView.getContext(), "Live 4D", announceMsg, announceUrl);
   	    					}
   	    					else
   	    					{
   	    						mainView.activity.showAlert("Live 4D", announceMsg);
   	    					}
   	    					announceNew = false;
   	    					announcePending = false;
   	    			}});
           	        }
					
					// The accepted key is saved to aValue so loadUserState restores it and later
					// requests send it as ann.
					SQLiteDatabase resultDB = null;
					try
					{    				
						resultDB = SQLiteDatabase.openDatabase("/data/data/com.live.livemy4d/databases/result4D.db", null, SQLiteDatabase.OPEN_READWRITE);
						resultDB.execSQL("UPDATE user_rdcd2 SET aValue=?", new Object[] {announceKey});
		            }
		            catch(Exception ex)
		        	{
		        		ex.toString();
		        	}
		           	finally
		        	{
		        		if (resultDB != null)
		        			resultDB.close();
		        	}
				}
	        }
			catch (Exception e)
			{
				e.toString();
			}
			
			// Once an ad has been shown, later settings replies do not build another ad view.
			if(!adShown)
			{
				try
				{
					// An empty value means no ad for this reply.
					adUnitId = optStringSafe(json, "adsAndroid");
					
					if(adUnitId.length() > 0)
					{
				        // View creation must happen on the UI thread, since this reply may be
				        // handled elsewhere.
				        runOnUiThread(new Runnable(){
				          @Override
				          public void run(){
				          	FrameLayout root = findViewById(R.id.layoutAd);
				  	 
				              h_2 mAdSize;
				              mAdSize = h_2.o;
				              int w = mAdSize.b(appContext);

				              // The width computed for the chosen size is handed to the board.
				              mainView.board.adWidth = w;
				  	 
				              adView = new i_2(mainView.activity);
				              adView.setAdSize(mAdSize);
				              adView.setAdUnitId(adUnitId);
				              
				              root.addView(adView);
				              
				              ViewGroup.MarginLayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM);
				              params.setMargins(0, 0, 0, 0);
				              adView.setLayoutParams(params);
				              adView.setBackgroundColor(Color.WHITE);
				  			  // Kept invisible and only made visible if the activity is resumed
				  			  // when this runs.
				  			  adView.setVisibility(View.INVISIBLE);
				          
				              g_2 adRequest = new g_2.a_2().k();
				             
				              adView.b(adRequest);
				              
				              if(resumed)
				              {
				            	  adView.setVisibility(View.VISIBLE);
				            	  adShown = true;
				              }
				          }
				          
				        });
					}
				}
				catch(Exception ex)
		    	{
					ex.toString();
		    	}
			}
		}
		catch (Exception e)
		{
			return(true);
		}
		
		return true;
	}
	
	/**
	 * Copies each non-empty endpoint from the reply's "url" object into its field; empty or
	 * missing keys keep the previous value. Returns false only when the text is not valid JSON.
	 */
	public boolean handleUrlsResponse(String textString)
	{
		
		try
		{
			JSONObject json = new JSONObject(textString);
			
			// A reply without a "url" object changes nothing and still returns true.
			if(json.optJSONObject("url") != null)
			{
				json = json.getJSONObject("url");
					
				String jLive = optStringSafe(json, "jLive");
				String jMoney = optStringSafe(json, "jMoney");
				String jHistory = optStringSafe(json, "jHistory");
				String jAnalyze = optStringSafe(json, "jAnalyze");
				String jDateList = optStringSafe(json, "jDateList");
				String jPayment = optStringSafe(json, "jPaymentAndroid");
				String jDream = optStringSafe(json, "jDream");
				String jNoti = optStringSafe(json, "jNoti");
				
				// The live URL feeds both liveUrl and liveBaseUrl, and its first arrival ends the
				// first-run state.
				if(jLive.length() > 0)
		        {
					liveUrl = jLive;
					liveBaseUrl = jLive;
					if(firstRun)
					{
						firstRun = false;
					}
		        }
				// The money URL likewise fills both moneyUrl and moneyEndpoint, the field
				// requestData uses for "mb".
				if(jMoney.length() > 0)
				{
					moneyUrl = jMoney;
					moneyEndpoint = jMoney;
				}
				if(jHistory.length() > 0)
				{
					historyUrl = jHistory;
				}
				if(jAnalyze.length() > 0)
				{
					analyzeUrl = jAnalyze;
				}
				if(jDateList.length() > 0)
				{
					dateListUrl = jDateList;
				}
				if(jPayment.length() > 0)
				{
					paymentUrl = jPayment;
				}
				if(jDream.length() > 0)
				{
					dreamUrl = jDream;
				}
				if(jNoti.length() > 0)
				{
					notiUrl = jNoti;
				}
			}
		}
		catch (Exception e)
		{
			return(false);
		}
		
		return true;
	}
	
	/**
	 * Removes the notification with id 10000 from the notification manager.
	 */
	public void cancelNotification()
	{
		NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		notificationManager.cancel(10000);

	}
	
	/**
	 * Makes sure the database file and its tables exist, seeding a row 1 in each settings table.
	 * Returns true whenever the file could be opened, since resultDB is closed but not cleared.
	 */
	private boolean initDatabase()
	{
		SQLiteDatabase resultDB = null;
		
		// For an existing file only the settings tables are ensured; day_result, user_lang and
		// moneybox_save are created only on the new-file branch.
		if(new File("/data/data/com.live.livemy4d/databases/result4D.db").exists() == true)
    	{
			try
			{
		    	File file = new File("/data/data/com.live.livemy4d/databases/");
		    	if (!file.exists())
		    	{
		    		file.mkdir();
		    	}
		    	resultDB = SQLiteDatabase.openOrCreateDatabase("/data/data/com.live.livemy4d/databases/result4D.db", null);
        		// CREATE TABLE IF NOT EXISTS leaves an existing table and its data untouched.
        		resultDB.execSQL("CREATE TABLE IF NOT EXISTS user_rdcd2 (_id INTEGER PRIMARY KEY, rdcdID INTEGER, cdValue VARCHAR, rdValue VARCHAR, didValue VARCHAR, buyReq VARCHAR, aValue VARCHAR, xValue VARCHAR, yValue VARCHAR);" );
        		// INSERT ... WHERE NOT EXISTS adds row 1 only once, so repeated starts do not
        		// duplicate it.
        		resultDB.execSQL("INSERT INTO user_rdcd2 (rdcdID, cdValue, rdValue, didValue, buyReq, aValue, xValue, yValue) SELECT 1, '', '', '', '', '', '', '' WHERE NOT EXISTS (SELECT 1 FROM user_rdcd2 WHERE rdcdID = 1)");
        		
        		resultDB.execSQL("CREATE TABLE IF NOT EXISTS user_sstat1 (_id INTEGER PRIMARY KEY, statID INTEGER, stat1 VARCHAR, stat2 VARCHAR, stat3 VARCHAR, stat4 VARCHAR, stat5 VARCHAR);" );
				resultDB.execSQL("INSERT INTO user_sstat1 (statID, stat1, stat2, stat3, stat4, stat5) SELECT 1, '', '', '', '', '' WHERE NOT EXISTS (SELECT 1 FROM user_sstat1 WHERE statID = 1)");
				
				resultDB.execSQL("CREATE TABLE IF NOT EXISTS urls_save (_id INTEGER PRIMARY KEY, urlID INTEGER, url1 VARCHAR, url2 VARCHAR, url3 VARCHAR, url4 VARCHAR, url5 VARCHAR, url6 VARCHAR, url7 VARCHAR, url8 VARCHAR, url9 VARCHAR, url10 VARCHAR);" );
				resultDB.execSQL("INSERT INTO urls_save (urlID, url1, url2, url3, url4, url5, url6, url7, url8, url9, url10) SELECT 1, '', '', '', '', '', '', '', '', '', '' WHERE NOT EXISTS (SELECT 1 FROM urls_save WHERE urlID = 1)");

			}
			catch(Exception ex)
			{
	    		ex.printStackTrace();
	    		ex.toString();
			}
			finally
			{
				if (resultDB != null)
					resultDB.close();
			}

			firstInstall = false;
			
    	}
    	else
    	{
    		// The new-file branch creates every table and both date indexes.
    		firstInstall = true;
    		
	    	try
	    	{
		    	File file = new File("/data/data/com.live.livemy4d/databases/");
		    	if (!file.exists())
		    	{
		    		file.mkdir();
		    	}
		    	
		    	
		    	resultDB = SQLiteDatabase.openOrCreateDatabase("/data/data/com.live.livemy4d/databases/result4D.db", null);
		    	resultDB.execSQL("CREATE TABLE IF NOT EXISTS day_result (_id INTEGER PRIMARY KEY, resultDate VARCHAR, resultString VARCHAR);" );
		    	resultDB.execSQL("CREATE TABLE IF NOT EXISTS user_lang (_id INTEGER PRIMARY KEY, langID INTEGER, langSet INTEGER);" );
				resultDB.execSQL("CREATE TABLE IF NOT EXISTS user_rdcd2 (_id INTEGER PRIMARY KEY, rdcdID INTEGER, cdValue VARCHAR, rdValue VARCHAR, didValue VARCHAR, buyReq VARCHAR, aValue VARCHAR, xValue VARCHAR, yValue VARCHAR);" );
				resultDB.execSQL("CREATE TABLE IF NOT EXISTS moneybox_save (_id INTEGER PRIMARY KEY, resultDate VARCHAR, resultString VARCHAR);" );
				// Plain CREATE INDEX would fail if the index already existed, which is why it runs
				// only on this branch.
				resultDB.execSQL("CREATE INDEX dateIndex ON day_result (resultDate);");
				
				resultDB.execSQL("INSERT INTO user_lang (langID, langSet) SELECT 1, 0");
				resultDB.execSQL("INSERT INTO user_rdcd2 (rdcdID, cdValue, rdValue, didValue, buyReq, aValue, xValue, yValue) SELECT 1, '', '', '', '', '', '', ''");
				resultDB.execSQL("CREATE INDEX mbdateIndex ON moneybox_save (resultDate);");
				
				resultDB.execSQL("CREATE TABLE IF NOT EXISTS user_sstat1 (_id INTEGER PRIMARY KEY, statID INTEGER, stat1 VARCHAR, stat2 VARCHAR, stat3 VARCHAR, stat4 VARCHAR, stat5 VARCHAR);" );
				resultDB.execSQL("INSERT INTO user_sstat1 (statID, stat1, stat2, stat3, stat4, stat5) SELECT 1, '', '', '', '', '' WHERE NOT EXISTS (SELECT 1 FROM user_sstat1 WHERE statID = 1)");

				resultDB.execSQL("CREATE TABLE IF NOT EXISTS urls_save (_id INTEGER PRIMARY KEY, urlID INTEGER, url1 VARCHAR, url2 VARCHAR, url3 VARCHAR, url4 VARCHAR, url5 VARCHAR, url6 VARCHAR, url7 VARCHAR, url8 VARCHAR, url9 VARCHAR, url10 VARCHAR);" );
				resultDB.execSQL("INSERT INTO urls_save (urlID, url1, url2, url3, url4, url5, url6, url7, url8, url9, url10) SELECT 1, '', '', '', '', '', '', '', '', '', '' WHERE NOT EXISTS (SELECT 1 FROM urls_save WHERE urlID = 1)");
				
				// Reached only when all statements above succeed; handleUrlsResponse clears it
				// again.
				firstRun = true;
	    	}
	    	catch(Exception ex)
	    	{
	    		ex.printStackTrace();
	    		ex.toString();
	    	}
	    	finally
	    	{
	    		if (resultDB != null)
				resultDB.close();
	    	}

    	}
		
		return(resultDB != null);
	}
	
	/**
	 * Stores a reply in the cache: data id 1 adds placeholder rows for a date list, 2 saves the
	 * money reply, 0 saves one day's result. Any other id does nothing.
	 */
	public void saveResponseData(int dataId, String dateString)
	{
		// For data id 1 dateString holds the JSON reply text itself; the other branches read
		// pendingContent instead.
		if(dataId == 1)
		{
			SQLiteDatabase resultDB = null;
			
			try
	    	{
				resultDB = SQLiteDatabase.openDatabase("/data/data/com.live.livemy4d/databases/result4D.db", null, SQLiteDatabase.OPEN_READWRITE);
				
				JSONObject jsonObject = new JSONObject(dateString);
				// Expects {"result":{"datelist":[{"date":...},...]}}; any other shape throws and
				// nothing is stored.
				JSONArray datelist = jsonObject.getJSONObject("result").getJSONArray("datelist");
				String[] dateArray = new String[datelist.length()];
				
				for(int i = 0; i < datelist.length(); i++)
				{
					dateArray[i] = optStringSafe(datelist.getJSONObject(i), "date");
				}
				
				for(int i2 = 0; i2 < dateArray.length; i2++)
				{
					// Dates that come back empty are skipped.
					if (dateArray[i2].length() > 0)
					{
						// Adds a "<empty/>" row per new date in both tables; existing rows are
						// left alone, and requestData later sees the placeholder and fetches the
						// real data. LIKE without wildcards compares ASCII text
						// case-insensitively.
						resultDB.execSQL("INSERT INTO day_result (resultDate, resultString) SELECT ?, '<empty/>' WHERE NOT EXISTS (SELECT 1 FROM day_result WHERE resultDate LIKE ?);", new Object[] {dateArray[i2], dateArray[i2]});
						resultDB.execSQL("INSERT INTO moneybox_save (resultDate, resultString) SELECT ?, '<empty/>' WHERE NOT EXISTS (SELECT 1 FROM moneybox_save WHERE resultDate LIKE ?);", new Object[] {dateArray[i2], dateArray[i2]});
					}
				}
				
				// Sends the refreshed date list to the worker.
				queryDatabase(1, "list");
	    	}
	    	catch(Exception ex)
	    	{
	    		ex.toString();
	    	}
	    	finally
	    	{
	    		if (resultDB != null)
	        		resultDB.close();
	    	}
		}
		
		
		else if(dataId == 2)
		{
			SQLiteDatabase resultDB = null;
			String xResult;
			// Stored under an empty date with an update followed by an insert-if-missing, so there
			// is exactly one such row.
			xResult = pendingContent;
			
			try
	    	{
		    	resultDB = SQLiteDatabase.openDatabase("/data/data/com.live.livemy4d/databases/result4D.db", null, SQLiteDatabase.OPEN_READWRITE);
		    	// LIKE '' matches only rows whose date is the empty string.
		    	resultDB.execSQL("UPDATE moneybox_save SET resultString=? WHERE resultDate LIKE '';", new Object[] {xResult});
		    	resultDB.execSQL("INSERT INTO moneybox_save (resultDate, resultString) SELECT '', ? WHERE NOT EXISTS (SELECT 1 FROM moneybox_save WHERE resultDate LIKE '');", new Object[] {xResult});
	    	}
	    	catch(Exception ex)
	    	{
	    		ex.toString();
	    	}
	    	finally
	    	{
	    		if (resultDB != null)
	        		resultDB.close();
	    	}

		}
		
		else if(dataId == 0)
		{
			SQLiteDatabase resultDB = null;
			String xResult = "", dateResult;
			
			try
	    	{
				// Parses the reply text kept in pendingContent; malformed JSON or an empty draw4d
				// array throws and nothing is stored.
				JSONObject jsonObject = new JSONObject(pendingContent);
				JSONObject resultJSON = jsonObject.getJSONObject("result");
				JSONArray drawDates = resultJSON.getJSONArray("draw4d");
				
				// Runs once; the date comes from the first draw4d entry.
				for(int i = 0; i < 1; i++)
				{
					// The "result" object is stored as text under the date of its first draw.
					dateResult = optStringSafe(drawDates.getJSONObject(0), "date");
					
					xResult = resultJSON.toString();
					
					resultDB = SQLiteDatabase.openDatabase("/data/data/com.live.livemy4d/databases/result4D.db", null, SQLiteDatabase.OPEN_READWRITE);
					// Update first, then insert only if no row matched, so each date keeps a
					// single row.
					resultDB.execSQL("UPDATE day_result SET resultString=? WHERE resultDate LIKE ?;", new Object[] {xResult, dateResult});
					resultDB.execSQL("INSERT INTO day_result (resultDate, resultString) SELECT ?, ? WHERE NOT EXISTS (SELECT 1 FROM day_result WHERE resultDate LIKE ?);", new Object[] {dateResult, xResult, dateResult});
				}
	    	}
	    	catch(Exception ex)
	    	{
	    		ex.toString();
	    	}
	    	finally
	    	{
	    		if (resultDB != null)
	        		resultDB.close();
	    	}
		}
	}
	
	/**
	 * Reads one cached item and also forwards it to the worker. Returns the stored text, the built
	 * date list, "" when no row matched, or "<empty/>" when the worker rejected the data.
	 */
	public String queryDatabase(int dataId, String dateString)
	{
		String xResult = "";

		SQLiteDatabase resultDB = null;
		
		try
    	{
	    	resultDB = SQLiteDatabase.openDatabase("/data/data/com.live.livemy4d/databases/result4D.db", null, SQLiteDatabase.OPEN_READWRITE);
	    	
	    	Cursor resultCursor;
	    	
			// The "list" test is on dateString, not dataId, so any data id with "list" returns the
			// date list.
			if("list".equals(dateString))
			{
				// Dates sort as text, which for yyyyMMdd strings is newest first.
				resultCursor = resultDB.rawQuery("SELECT * FROM day_result ORDER BY resultDate DESC", null);
			}
			else
			{
				// Data id 2 reads the money cache; every other id reads day_result.
				if(dataId == 2)
				{
					resultCursor = resultDB.rawQuery("SELECT * FROM moneybox_save WHERE resultDate LIKE ?", new String[] {dateString});
				}
				else
					resultCursor = resultDB.rawQuery("SELECT * FROM day_result WHERE resultDate LIKE ?", new String[] {dateString});
			}
			
			
			int dateKey = resultCursor.getColumnIndex("resultDate");
			int resultKey = resultCursor.getColumnIndex("resultString");
			resultCursor.moveToFirst();
			// Zero matching rows leave xResult as "" and nothing goes to the worker.
			if(resultCursor.isFirst())
			{
				if("list".equals(dateString))
				{
					// Builds a list in the same shape as the server's date list, for example
					// {"result":{"datelist":[{"date":"A"},{"date":"B"}]}}.
					xResult = "{\"result\":{\"datelist\":[";
					boolean firstRound = true;
					do
					{
						// Rows with an empty date, such as the money row, are left out; the comma
						// goes before every entry after the first.
						if (resultCursor.getString(dateKey).length() > 0)
						{
							if (firstRound)
							{
								firstRound = false;
							}
							else
								xResult += ",";
							
							xResult += "{\"date\":\"" + resultCursor.getString(dateKey) + "\"}";
						}
					} while (resultCursor.moveToNext());
					
					xResult += "]}}";
					
					// Worker action 1 takes the date list, action 2 the money data, action 0 a
					// day's result.
					worker.handleAction(1, xResult);
				}
				else
				{
					if(dataId == 2)
					{
						xResult = resultCursor.getString(resultKey);
						// A placeholder row is passed to the worker like real data; requestData
						// then checks the returned text for "<empty/>".
						worker.handleAction(2, xResult);
					}
					else
					{
						xResult = resultCursor.getString(resultKey);
						
						try
						{
							worker.handleAction(0, xResult);
						}
						catch(Exception ex)
						{
							// If the worker rejects the cached text, the result is treated as
							// empty so requestData fetches it again.
							xResult = "<empty/>";
						}
					}
				}
			}
			resultCursor.close();
    	}
    	catch(Exception ex)
    	{
    		ex.toString();
    	}
    	finally
    	{
    		if (resultDB != null)
    			resultDB.close();
    	}
		
		return xResult;
	}
	
	/**
	 * Dialog methods check mainView.activity, so this must run before any of them.
	 */
	public void attachActivity()
	{
		mainView.activity = this;
	}
	
	
	/**
	 * Writes one column of user_sstat1 row 1; statField is inserted into the SQL text while the
	 * value is bound.
	 */
	public void saveStatField(final String statField, final String statValue)
	{
		SQLiteDatabase resultDB = null;
		
		try
    	{
			resultDB = SQLiteDatabase.openDatabase("/data/data/com.live.livemy4d/databases/result4D.db", null, SQLiteDatabase.OPEN_READWRITE);
				
			// statField must name an existing column (stat1 to stat5), otherwise execSQL throws
			// and the error is swallowed.
			resultDB.execSQL("UPDATE user_sstat1 SET " + statField + '=' + "? WHERE statID = 1", new Object[] {statValue});

    	}
    	catch(Exception ex)
    	{
    		ex.toString();
    	}
    	finally
    	{
    		if (resultDB != null)
				resultDB.close();
    	}
	}
	
	/**
	 * Paired with the matching call on the same object in onStop.
	 */
	@Override
	public void onStart()
    {
        super.onStart();
        M0.b_2.b(this).c(this);
    }

	@Override
	public void onRestart()
	{
		super.onRestart();
		// Coming back from the stopped state repeats the pending request.
		refreshOnResume();
	}

	@Override
    public void onStop()
    {
        super.onStop();
        M0.b_2.b(this).d(this);
    }
	
	/**
	 * Back in mode 0 leaves the app; in any other mode it returns to the live board.
	 */
	@Override
	public void onBackPressed()
	{
		if(mainView.mode == 0)
		{
			finish();
		}
		else
		{
			// A fresh live request is sent only once the URLs have been loaded.
			if(Live4DView.urlsReady)
				requestData("live", "", 0);
			
			pendingContent = "";
			
			// mode is not 0 here, so positive modes switch to mode 2 and negative ones to mode 1.
			if(mainView.mode > 0)
			{
				mainView.setMode(2, 0);
			}
			else
				mainView.setMode(1, 0);
			// Resets the number slip and both list scroll states when leaving a sub-screen.
			mainView.numberSlip.reset();
			mainView.listState = 1;
			mainView.mainList.scrollState = 1;
		}
	}
	
	/**
	 * Request code 1 matches the phone-state request in onCreate; other codes are ignored.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		if(requestCode != 1)
		{
			return;
		}
		// Device info is loaded whether or not the permission was granted; without it the id
		// lookup falls back below.
		if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
		{
			loadDeviceInfo();
			return;
		}
		loadDeviceInfo();
	}
	
	/**
	 * Picks a device id, falling back from the telephony id to ANDROID_ID and then to "00000000",
	 * and loads the app version.
	 */
	private void loadDeviceInfo()
	{
		TelephonyManager tm = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
		
		try
	    {
			// Throws SecurityException without the permission, and the catch moves on to the
			// fallback.
			deviceId = tm.getDeviceId();
	    }
	    catch (Exception ex)
		{
	    	ex.printStackTrace();
		}
		
		// A missing id or one shorter than three characters counts as unusable.
		if(deviceId == null || deviceId.length() < 3)
		{
			try
		    { 
		    	deviceId = Settings.Secure.getString(getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID); 
		    	
		    }
		    catch (Exception ex)
			{
		    	ex.printStackTrace();
			}
			
		}
		
		// When both sources fail, the fixed id is used and LiveBoard.defaultDeviceId marks that
		// case.
		if(deviceId == null || deviceId.length() < 3)
		{
			deviceId = "00000000";
			LiveBoard.defaultDeviceId = true;
		}
		// deviceIdAlt keeps this value; loadUserState compares stat3 against it.
		deviceIdAlt = deviceId;
		
		try
	    {
	    	// If the lookup fails, appVersion keeps its previous value, "" at first.
	    	PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
	    	versionCode =  String.valueOf(pInfo.versionCode);
	    	appVersion = pInfo.versionName;
	    }		
	    catch (Exception ex)
		{
	    	ex.printStackTrace();
		}
	    
	    // a new app version clears all stored preferences
	    String cVersion = prefs.getString("appver", "0");
	    // The default "0" means a fresh install also clears the preferences once and records its
	    // version.
	    if (!appVersion.equals(cVersion))
	    {
	    	SharedPreferences.Editor e = prefs.edit();
	    	e.clear();
	    	e.putString("appver", appVersion);
	        e.commit();
	    }
	}
	
	/**
	 * Startup request: fetches the feed with action code 5 from one of two hosts chosen at random,
	 * using a fixed path.
	 */
	public void fetchFeed()
	{
		feedLoaded = false;
		// The chosen address is also kept in moneyUrl, until handleUrlsResponse replaces it.
		moneyUrl = "https://" + (new Random().nextBoolean()?"alpha1.":"alpha2.") + "feed.example/api/my4dOld/feed";
		String newMoneyUrl = moneyUrl.contains("?") ? (moneyUrl + "&" + buildQueryString()) : (moneyUrl + "?" + buildQueryString());
		try
		{
			// Execution is asynchronous; only a failure to start the task falls into the catch and
			// shows the retry dialog.
			UrlFetchTask task = new UrlFetchTask(5);
			task.execute(newMoneyUrl);
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
			showRetryDialog();
			mainView.showResult = true;
		}
	}
	
	/**
	 * Retry repeats the same choice as refreshOnResume; Exit kills the process whose id onCreate
	 * stored. Returns this activity.
	 */
	public Activity showRetryDialog()
	{
		dialogBuilder = new AlertDialog.Builder(this);
		dialogBuilder.setTitle(LiveBoard.retryTitle);
		dialogBuilder.setMessage(LiveBoard.retryMessage);
		dialogBuilder.setPositiveButton(LiveBoard.retryLabel, new DialogInterface.OnClickListener() {
	        @Override
	        public void onClick(DialogInterface dlg, int which) {
	        	// Without URLs, or with "grabUrl" pending, the whole startup is repeated from
	        	// fetchFeed.
	        	if ((mainView.pendingRequest.equals("grabUrl") || liveUrl.equals("")))
	     		{
	     			fetchFeed();
	     		}
	     		else
	     			requestData(mainView.pendingRequest, mainView.pendingParam, 0);
	        }
	    });
		dialogBuilder.setNegativeButton(LiveBoard.exitLabel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dlg, int which) {
				// Ends the process at once rather than just finishing the activity.
				android.os.Process.killProcess(processId);
			}
	    });
		if(mainView.activity != null && !mainView.activity.isFinishing()) {
			dialogBuilder.show();
		}
		
		
		return this;
	}
	
	/**
	 * Encodes the keyword as UTF-8 form text before sending it as a dream search; "snake bite"
	 * becomes "snake+bite".
	 */
	public void searchDream(String keyword)
	{
		pendingContent = "";
		try {
			// Encoding leaves digits unchanged, so a numeric keyword is still sent as "n=" and
			// anything else as "w=".
			requestData("dream", URLEncoder.encode(keyword, "utf-8"), 0);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Same branches as purchaseListener: each purchase is handed to handlePurchase only when the
	 * code is 0 and the list is present.
	 */
	@Override
	public void a(BillingResult billingResult, List list) {
		if (billingResult.c() == 0 && list != null) { // 0 = OK
          for (Object purchase : list) {
              handlePurchase((Purchase) purchase);
          }
	  } else if (billingResult.c() == 1) { // 1 = user cancelled
	      // Handle an error caused by a user cancelling the purchase flow.
	  } else if (billingResult.c() == 7) { // 7 = item already owned
	  } else {
	      // Handle any other error codes.
		  billingResult.a();
	  }
	}
	
	/**
	 * Maps the purchase's first product id to a plan, stamps the request time, sends the payment
	 * request and then acknowledges the purchase.
	 */
	public void handlePurchase(Purchase purchase) {
        // Only the first product id is used; an unknown id leaves planIndex at its previous value.
        String sku = (String) purchase.d().get(0);
        Calendar c = Calendar.getInstance();
	    // Each known plan records the current time in milliseconds on the view, which
	    // requestPayment includes in the encoded request.
	    if ( "12mu".equals(sku)) {
	    	mainView.spareText = String.valueOf(c.getTimeInMillis());
	    	mainView.activityClosing = true;
      	  	planName = "12mu";
      	  	planIndex = 0;
	    }
	    else if ( "3mu".equals(sku)) {
	    	mainView.spareText = String.valueOf(c.getTimeInMillis());
	    	mainView.activityClosing = true;
      	  	planName = "3mu";
      	  	planIndex = 1;
	    }
	    else if ( "1mu".equals(sku)) {
	    	mainView.spareText = String.valueOf(c.getTimeInMillis());
	    	mainView.activityClosing = true;
      	  	planName = "1mu";
      	  	planIndex = 2;						
	    }
	    
	    // Sent before the acknowledgement, so the server request goes out even if acknowledging
	    // fails.
	    mainView.activity.requestPayment();
       
       // Acknowledgement parameters are built from the purchase; the response listener ignores the
       // result.
       c0.b_2 acknowledgePurchaseParams =
            c0.b_2.b()
                .b(purchase.b())
                .a();
        c_2 acknowledgePurchaseResponseListener = new c_2() {
			
			@Override
			public void a(BillingResult billingResult, String purchaseToken) {
			}
		};

		LiveBoard.billingClient.a(acknowledgePurchaseParams, acknowledgePurchaseResponseListener);
    }

	/**
	 * Same time stamp and payment request as handlePurchase, keeping whatever planIndex is already
	 * set.
	 */
	public void onPurchaseSucceeded()
	{
		mainView.spareText = String.valueOf(Calendar.getInstance().getTimeInMillis());
		mainView.activityClosing = true;
		requestPayment();
	}

	/**
	 * Informs the user only; no state is changed.
	 */
	public void onPurchaseFailed()
	{
		showAlert(LiveBoard.messageTitle, "The purchase was not completed.");
	}

/**
 * Sends the purchase to the payment endpoint, reusing the stored request when one was loaded or
 * building and storing a new one otherwise.
 */
public void requestPayment()
{
	planName = "";
	
	// Any index other than 0 to 2 leaves planName empty.
	if(planIndex == 0)
	{
		planName = "12mu";
	}
	else if(planIndex == 1)
	{
		planName = "3mu";
	}
	else if(planIndex == 2)
	{
		planName = "1mu";
	}
	
	String prc;
	String muid = deviceId;
	// buyRequest is filled only by loadLiveOnStart, so a request built here is not reused in
	// memory; a second call in the same process encodes a fresh one.
	if (buyRequest.equals(""))
	{
		// The plain text is "deviceId||regDate||plan||timestamp", for example
		// "ABCDEFGH||<regDate>||1mu||<millis>".
		byte[] data = Base64.encode((muid + "||" + regDate + "||" + planName + "||" + mainView.spareText).getBytes(), Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
        String s2 = new String(data);
        // a random filler character is inserted at index 5
        prc = s2.substring(0, 5) + Character.toString("0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz".charAt(new Random().nextInt(61))) + s2.substring(5);
        // The encoded request is saved to buyReq so loadLiveOnStart can send it again after a
        // restart.
        SQLiteDatabase resultDB = null;
		
		try
		{
	    	resultDB = SQLiteDatabase.openDatabase("/data/data/com.live.livemy4d/databases/result4D.db", null, SQLiteDatabase.OPEN_READWRITE);
	    	resultDB.execSQL("UPDATE user_rdcd2 SET buyReq=?", new Object[] {prc});
	    	
		}
    	catch(Exception ex)
    	{
    		ex.toString();
    	}
    	finally
    	{
    		if (resultDB != null)
	        	resultDB.close();
    	}
	}
	else
		prc = buyRequest;
	
	try
	{
		// Always appends with "?", unlike other requests, and sends muid and sec directly rather
		// than through buildQueryString; action code 99.
		paymentRequestUrl = paymentUrl + "?prc=" + prc + "&muid=" + muid + "&sec=" + securityCode + "&typ=jPaymentAndroid&ide=android";
    	UrlFetchTask paymentTask = new UrlFetchTask(99);
    	paymentTask.execute(paymentRequestUrl);
    	// Cleared as soon as the task is queued, before any reply.
    	paymentPending = false;
    }
    catch(Exception ex)
    {
    	ex.printStackTrace();
    }	
}

/**
 * Asks for a four-digit number and searches dreams by it.
 */
public void showDreamNumberDialog()
{
	dialogBuilder = new AlertDialog.Builder(this);
	dialogBuilder.setTitle("Dream Analyzer");
	dialogBuilder.setMessage("Enter a 4D number");
	inputField = new EditText(this);
	inputField.setInputType(InputType.TYPE_CLASS_NUMBER);
	inputField.setWidth(55);
	dialogBuilder.setView(inputField);
	dialogBuilder.setPositiveButton(LiveBoard.okLabel, new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dlg, int which) {
        	inputText = inputField.getText();
        	
        	// Only exactly four characters are accepted, so the number branch below is the one
        	// taken.
        	if(inputText.length() == 4)
        	{
        		mainView.board.dreamNumber = inputText.toString();
        		mainView.board.dreamWord = "";
        			
        		if(mainView.board.dreamNumber.length() > 0)
        		{
        			searchDream(mainView.board.dreamNumber);
        		}
        		else
        		{
        			searchDream(mainView.board.dreamWord);
        		}
        	}
        }
    });
	if(mainView.activity != null && !mainView.activity.isFinishing()) {
		dialogBuilder.show();
	}
}

/**
 * Asks for any keyword and searches dreams by it as a word.
 */
public void showDreamKeywordDialog()
{
	dialogBuilder = new AlertDialog.Builder(this);
	dialogBuilder.setTitle("Dream Analyzer");
	dialogBuilder.setMessage("Enter your dream keyword");
	inputField = new EditText(this);
	inputField.setWidth(55);
	dialogBuilder.setView(inputField);
	dialogBuilder.setPositiveButton(LiveBoard.okLabel, new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dlg, int which) {
        	inputText = inputField.getText();
        	// dreamNumber is cleared first, so the keyword branch runs; an empty keyword passes
        	// the digit check in requestData and goes out as "n=".
        	mainView.board.dreamNumber = "";
        	mainView.board.dreamWord = inputText.toString();
        	
        	if(mainView.board.dreamNumber.length() > 0)
        	{
        		searchDream(mainView.board.dreamNumber);
			}
        	else
			{
				searchDream(mainView.board.dreamWord);
			}
        }
    });
	
	if(mainView.activity != null && !mainView.activity.isFinishing()) {
		dialogBuilder.show();
	}
}
   	
   	/**
   	 * Sends the stored push token to notiUrl as form field tok; does nothing until
   	 * handleUrlsResponse has set notiUrl.
   	 */
   	public static void registerPushToken()
   	{
   		String tokenUrl = notiUrl;
   		
		// A null or empty notiUrl skips the request.
		if(tokenUrl != null && tokenUrl.length() > 0)
   		{
			if(tokenUrl.contains("?"))
			{
				tokenUrl += "&" + buildQueryString();
   			}
			else
			{
				tokenUrl += "?" + buildQueryString();
			}
		
			// Form data holds only the token.
			Map postData = new HashMap();
			postData.put("tok", sdkToken);
			// nextInt(1000) gives 0 to 999, so the wait after an I/O failure is 2000 to 2999 ms;
			// the request is not retried afterwards.
			long rndDelay = 2000 + new Random().nextInt(1000);
			
			try
			{
   				postForm(tokenUrl, postData);
			}
			catch(IOException ex)
			{
				try {
					// Sleeps on the caller's thread; an interrupt restores the interrupt flag and
					// ends the wait.
					Thread.sleep(rndDelay);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
			}
			catch(Exception ex)
			{
				ex.printStackTrace();
			}
   		}
   	}
   	
   	/**
   	 * Posts form data and saves the token to prefs when the server answers HTTP 200. A malformed
   	 * URL returns false, any other non-200 answer returns false.
   	 */
   	public static boolean postForm(String URLstr, Map postData) throws IOException
   	{
   		boolean success = false;
        URL url = null;
		try {
			url = new URL(URLstr);
		} catch (MalformedURLException e1) {
			e1.printStackTrace();
			return false;
		}
        HttpURLConnection con = null;
        StringBuilder output = new StringBuilder();
        
        // Builds "key=value&key=value" in the map's iteration order, without URL encoding.
        for(final Iterator iter = postData.entrySet().iterator(); iter.hasNext();) {
	            Map.Entry entry = (Map.Entry) iter.next();
	            output.append((String) entry.getKey());
	            output.append('=');
	            output.append((String) entry.getValue());
	            if (iter.hasNext()) output.append('&');
        }
        
        // Bytes use the platform default charset.
        byte[] postDataBytes = output.toString().getBytes();
     
        try
        {
	     	con = (HttpURLConnection)url.openConnection();
	     	con.setDoOutput(true);
	     	con.setUseCaches(false);
	     	// Fixed-length streaming sends Content-Length up front, so exactly this many bytes
	     	// must be written.
	     	con.setFixedLengthStreamingMode(postDataBytes.length);
	     	con.setRequestMethod("POST");
	     	con.setRequestProperty( "Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
	     	OutputStream out = con.getOutputStream();
	     	out.write(postDataBytes);
	     	out.close();
	     	
	     	// Only a 200 answer saves the token under "token" in prefs.
	     	if(con.getResponseCode() == HttpURLConnection.HTTP_OK)
	     	{
	     		prefs.edit().putString("token", sdkToken).apply();
	     		success = true;
	     	}
	     	
        }
        catch(Exception ex)
        {
        	ex.printStackTrace();
        	// a failed request still reports success
        	success = true;
        }
        finally
        {
            if( con != null )
            	con.disconnect();
    	}
		// false for a non-200 answer, true for 200 or when an exception was caught.
		return success;
    }
   	
}
