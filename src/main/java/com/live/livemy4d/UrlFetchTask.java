/*
 * Performs one HTTP GET on a worker thread and then acts on the reply on the main thread according
 * to requestType. onPreExecute shows a loading dialog, doInBackground hands the URL to fetchUrl,
 * which calls downloadUrl, and onPostExecute passes the text to handleResponse, which ends by
 * dismissing the dialog. Results and flags travel through static fields of Live4DActivity,
 * Live4DView and mainView rather than return values, and some replies start a further UrlFetchTask
 * or requestData call. A failed download is signalled by the "<getfromurlerror/>" string and by
 * setting mainView.pauseRequested.
 */
package com.live.livemy4d;

import android.app.Activity;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;

import com.google.firebase.messaging.FirebaseMessaging;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.zip.GZIPInputStream;
import java.util.zip.InflaterInputStream;

import org.json.JSONObject;

import progress.LoadingDialog;

public class UrlFetchTask extends AsyncTask {
    /**
     * Selects the branch in handleResponse (99, 98, 1, 5, 6 or 2); 95 makes fetchUrl return an
     * empty string without a request, and any other value only leads to the dialog being
     * dismissed.
     */
    int requestType = 0;
    /**
     * False unless changed after construction; when true, fetchUrl downloads a second time with
     * the host marker swapped.
     */
    boolean useAlternate = false;
    /**
     * Null when onPreExecute found no live activity; dismissDialog tests for that.
     */
    LoadingDialog dialog;
    /**
     * The URL last passed to downloadUrl, which after a mirror retry is the swapped one.
     */
    String url = "";

    public UrlFetchTask(int requestType) {
        this.requestType = requestType;
    }

    /**
     * Touches the dialog only while the activity is non-null and not finishing, and only when a
     * dialog was created and is still showing.
     */
    private void dismissDialog() {
        Activity activity = Live4DActivity.mainView.activity;
        if (activity != null && !activity.isFinishing()) {
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }
        }
    }

    // Runs on the worker thread; with useAlternate set, the request is repeated on the other mirror
    protected String fetchUrl(String... params) {
        String stringUrl = "";
        // Type 95 skips the network; handleResponse has no branch for it and only dismisses the
        // dialog.
        if (this.requestType == 95) return stringUrl;

        // Only the first parameter is used.
        url = params[0];

        String result = downloadUrl(url);

        // The mirror's answer replaces the first result unless the mirror failed; a URL with
        // neither host marker is simply fetched twice.
        if (useAlternate) {
            // Only the first marker found is swapped, and replace changes every occurrence of it
            // in the URL, so alpha1 in a path is swapped too.
            if (url.contains("alpha1")) {
                url = url.replace("alpha1", "alpha2");
            } else if (url.contains("alpha2")) {
                url = url.replace("alpha2", "alpha1");
            }

            String alternate = downloadUrl(url);
            if (!"<getfromurlerror/>".equals(alternate)) {
                result = alternate;
            }
        }

        return result;
    }

    /**
     * Returns the whole body on HTTP 200, an empty string on any other status or when the stream
     * is null, and "<getfromurlerror/>" when any step throws. A non-200 status and an exception
     * both set mainView.pauseRequested; a null stream does not.
     */
    public String downloadUrl(String myUrl) {
        String clientStr = "";
        // Buffer size, in characters, of each BufferedReader below.
        int len = 4096;

        // setFollowRedirects is static and applies to every HttpURLConnection in the process, not
        // only this one.
        HttpURLConnection.setFollowRedirects(true);
        HttpURLConnection connection = null;

        try {
            URL url = new URL(myUrl);
            // clientStr carries the User-Agent here and is cleared once the status is read, so a
            // non-200 reply returns "" rather than the agent text.
            clientStr = "MyLive4D Android " + System.getProperty("http.agent");
            connection = (HttpURLConnection) url.openConnection();

            connection.setDoInput(true);
            connection.setRequestMethod("GET");
            connection.setUseCaches(false);
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setRequestProperty("Accept", "text/html,application/xhtml+xml,application/xml;q=0.9,image/avif,image/webp,image/apng,*/*;q=0.8,application/signed-exchange;v=b3;q=0.9");
            connection.setRequestProperty("User-Agent", clientStr);
            connection.setRequestProperty("Accept-Encoding", "gzip, deflate");
            connection.setRequestProperty("Accept-Language", "en-US,en;q=0.9");
            connection.connect();

            int responseCode = connection.getResponseCode();
            clientStr = "";
            // Only 200 counts as success; another 2xx code such as 204 takes the else branch and
            // returns "".
            if (responseCode == HttpURLConnection.HTTP_OK) {
                InputStream inputStream = connection.getInputStream();

                if (inputStream != null) {
                    BufferedReader reader;

                    // A gzip or deflate body, the two encodings the request accepts, is unwrapped.
                    if ("gzip".equals(connection.getContentEncoding())) {
                        reader = new BufferedReader(new InputStreamReader(new GZIPInputStream(inputStream)), len);
                    } else if ("deflate".equals(connection.getContentEncoding())) {
                        reader = new BufferedReader(new InputStreamReader(new InflaterInputStream(inputStream)), len);
                    } else {
                        reader = new BufferedReader(new InputStreamReader(inputStream), len);
                    }

                    String line;
                    StringBuilder sb = new StringBuilder();

                    try {
                        // readLine strips line endings, so lines are joined with nothing between
                        // them: "a\nb" becomes "ab".
                        while ((line = reader.readLine()) != null) {
                            sb.append(line);
                        }
                    } finally {
                        // a body cut short is not returned: the error reaches the catch below
                        reader.close();
                    }

                    clientStr = sb.toString();
                }
            } else {
                // An empty string, unlike the error marker, makes a type 2 reply take neither
                // branch in handleResponse.
                Live4DActivity.mainView.pauseRequested = true;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            Live4DActivity.mainView.pauseRequested = true;
            clientStr = "<getfromurlerror/>";
        } finally {
            if (connection != null) {
                // Runs on every path, releasing the connection after success, a non-200 status and
                // exceptions alike.
                connection.disconnect();
            }
        }

        return clientStr;
    }

    @Override
    protected Object doInBackground(Object[] params) {
        // The first execute argument must be a String URL; other arguments are ignored.
        return fetchUrl((String) params[0]);
    }

    /**
     * Called on the main thread through onPostExecute. When the activity is null or finishing it
     * returns at once, skipping every branch and dismissDialog.
     */
    protected void handleResponse(String result) {
        try {
            Activity activity = Live4DActivity.mainView.activity;
            if (activity == null || activity.isFinishing()) {
                return;
            }

            if (this.requestType == 99) { // payment
                try {
                    // An empty string or the error marker is not JSON, so parsing throws and the
                    // catch below sets paymentPending to false.
                    JSONObject jObj = new JSONObject(result);

                    // Without a "result" object no branch below runs and paymentPending keeps its
                    // earlier value.
                    if (jObj.optJSONObject("result") != null) {
                        JSONObject jResult = jObj.getJSONObject("result");
                        // A missing "payment" object throws and is handled by the outer catch as a
                        // failed payment.
                        JSONObject jPayment = jResult.getJSONObject("payment");
                        String paymentStatus = Live4DActivity.optStringSafe(jPayment, "status");

                        if ("1".equals(paymentStatus)) { // success, clear buyReq

                            SQLiteDatabase dbSqlite = null;

                            try {
                                // Flags 0 is OPEN_READWRITE; a failure to open or update is
                                // swallowed, so paymentPending is still set and the reply still
                                // handled.
                                dbSqlite = SQLiteDatabase.openDatabase("/data/data/com.live.livemy4d/databases/result4D.db", null, 0);
                                // With no WHERE clause, buyReq is cleared in every row of
                                // user_rdcd2.
                                dbSqlite.execSQL("UPDATE user_rdcd2 SET buyReq=NULL");
                            } catch (Exception ex) {
                                ex.toString();
                            } finally {
                                if (dbSqlite != null) {
                                    dbSqlite.close();
                                }
                            }

                            Live4DActivity.paymentPending = true;
                            Live4DActivity.mainView.activity.handleInfoResponse(result);
                        } else {
                            Live4DActivity.paymentPending = false;
                        }
                    }
                } catch (Exception ex) {
                    ex.toString();
                    ex.printStackTrace();
                    Live4DActivity.paymentPending = false;
                }

                // Reset after every type 99 reply, whether the payment succeeded, failed or did
                // not parse.
                Live4DActivity.mainView.requestDelay = -1;
                Live4DActivity.mainView.paymentProcessing = false;

                // While checkingPurchase is set, an unconfirmed payment opens a mail chooser
                // listing the purchase and device details; without the flag, the app is started
                // again from its launch intent.
                if (Live4DActivity.checkingPurchase) {
                    if (!Live4DActivity.paymentPending) {
                        Intent intent = new Intent("android.intent.action.SEND");
                        intent.setType("plain/text");
                        intent.putExtra("android.intent.extra.EMAIL", new String[]{"support@mail.example"});
                        intent.putExtra("android.intent.extra.SUBJECT", "Purchase failed to process");
                        intent.putExtra("android.intent.extra.TEXT",
                                "App version MY: " + Live4DActivity.appVersion + "\nPurchase identifier: "
                                + Live4DActivity.buyRequest + "\nRenew Date: " + Live4DActivity.renewDate
                                + "\nDevice ID: " + Live4DActivity.deviceId + "\nDevice ID2: " + Live4DActivity.deviceIdAlt
                                + "\n(Device ID will be needed for inquiries)\nUrl: " + Live4DActivity.paymentRequestUrl
                                + "\n-----------------------\n");
                        Live4DActivity.mainView.getContext()
                                .startActivity(Intent.createChooser(intent, "Send mail..."));
                    }
                    // Cleared whatever the outcome, so the mail is offered at most once each time
                    // the flag is set.
                    Live4DActivity.checkingPurchase = false;
                } else {
                    // relaunch the app
                    Intent launchIntent = Live4DActivity.mainView.activity.getBaseContext().getPackageManager()
                            .getLaunchIntentForPackage(Live4DActivity.mainView.activity.getBaseContext().getPackageName());
                    // CLEAR_TOP removes the activities above the launcher activity when it is
                    // already in the task.
                    launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    Live4DActivity.mainView.activity.startActivity(launchIntent);
                }
            } else if (this.requestType == 98) {
                // The device id is saved under stat3 and hasStat3 set, so later type 5 replies no
                // longer start a stat task.
                Live4DActivity.mainView.activity.handleInfoResponse(result);
                Live4DActivity.mainView.activity.saveStatField("stat3", Live4DActivity.deviceId);

                Live4DActivity.hasStat3 = true;
            } else if (this.requestType == 1) {
                Live4DActivity.mainView.activity.handleInfoResponse(result);
            } else if (this.requestType == 5) { // settings, urls and push token
                try {
                    JSONObject jObj = new JSONObject(result);

                    if (jObj.optJSONObject("result") != null) {
                        // feedLoaded and urlsReady are set only when a "result" object is
                        // present; later steps test them.
                        Live4DActivity.mainView.activity.feedLoaded = true;
                        Live4DView.urlsReady = true;

                        Live4DActivity.mainView.activity.handleUrlsResponse(result);
                        Live4DActivity.mainView.activity.handleSettingsResponse(result);
                        Live4DActivity.mainView.activity.handleInfoResponse(result);
                        // the urls are known: a purchase left unconfirmed by an earlier run is sent again
                        Live4DActivity.mainView.activity.loadLiveOnStart(true);

                        // currentTag is regDate plus one as a string, e.g. 20 gives "21".
                        Live4DActivity.mainView.currentTag = "" + (Integer.valueOf(Live4DActivity.regDate) + 1);

                        // ask for sdkToken when none is stored
                        String savedToken = Live4DActivity.prefs.getString("token", "0");
                        // The stored token, or "0" when none was saved, replaces sdkToken before
                        // the check below.
                        Live4DActivity.sdkToken = savedToken;

                        if (savedToken == null || savedToken.equals("0")) {
                            // The token arrives later in this callback, which stores and registers
                            // it only when task.o() is true and task.k() is non-null; otherwise
                            // sdkToken keeps the value read from prefs.
                            FirebaseMessaging.n().q().c(task -> {
                                if (task.o() && task.k() != null) {
                                    Live4DActivity.sdkToken = task.k();
                                    Live4DActivity.registerPushToken();
                                }
                            });
                        }
                    }

                    // A response without "result" leaves feedLoaded false and shows the retry dialog
                    // here.
                    if (!Live4DActivity.mainView.activity.feedLoaded) { // request failure
                        Live4DActivity.moneyUrl = "";
                        Live4DActivity.mainView.activity.showRetryDialog();
                    } else if (!Live4DActivity.hasStat3) {
                        String urlSeparator = "?";

                        // For example, a liveUrl already holding "?a=1" gets "&" before the query
                        // string, while one without "?" gets "?".
                        if (Live4DActivity.liveUrl.contains("?")) {
                            urlSeparator = "&";
                        }

                        String statUrl;

                        if (Live4DActivity.hasStat2) {
                            statUrl = Live4DActivity.liveUrl + urlSeparator + Live4DActivity.buildQueryString() + "&typ=jLive";
                        } else {
                            statUrl = Live4DActivity.liveUrl + urlSeparator +
                                         Live4DActivity.buildQueryString() + "&typ=jLive";
                        }

                        // The new task's reply is handled later by its own handleResponse as type
                        // 98.
                        UrlFetchTask downloadTaskStat = new UrlFetchTask(98);

                        try {
                            downloadTaskStat.execute(new String[]{statUrl});
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                } catch (Exception ex) {
                    // A parse failure, or an exception from any handler, shows the retry dialog;
                    // if urlsReady was set before the throw, the data request below still runs.
                    ex.printStackTrace();

                    Live4DActivity.mainView.activity.showRetryDialog();
                }

                // The data request follows only once the urls are ready; a failed settings response
                // leaves them unready.
                Live4DActivity.mainView.requestDelay = -1;

                // urlsReady is static on Live4DView, so a value set by an earlier type 5 reply
                // also lets the request run after a failure now.
                if (Live4DView.urlsReady) {
                    Live4DActivity.mainView.activity.requestData("live", "", 0);
                }
            } else if (this.requestType == 6) { // number registration
                Live4DActivity.mainView.activity.handleInfoResponse(result);

                // Only a number longer than 7 characters gets the alert; a parse failure or a
                // missing "set" object skips it without a message.
                if (Live4DActivity.phoneNumber.length() > 7) {
                    try {
                        JSONObject jObj = new JSONObject(result);
                        JSONObject jSettings = jObj.getJSONObject("set");
                        String annouceMsg = Live4DActivity.optStringSafe(jSettings, "annouceMsg");

                        // The registered number is put on the first line, above the announcement
                        // text from the reply.
                        annouceMsg = "Number: " + Live4DActivity.phoneNumber + '\n' + annouceMsg;

                        Live4DActivity.mainView.activity.showAlert("Number Registered", annouceMsg);
                    } catch (Exception e) {

                    }
                }

                // Reset after every type 6 reply, whether or not the alert was shown.
                Live4DActivity.mainView.board.busy = false;
                Live4DActivity.mainView.loadingVisible = false;
            } else if (this.requestType == 2) { // data request
                // Stored before the checks so the handlers and save calls below all read this
                // reply, including when it is the error marker.
                Live4DActivity.mainView.activity.pendingContent = result;

                // A reply counts as content only when non-null, non-empty and not the error
                // marker; the "" returned for a non-200 status matches neither branch, so only
                // pendingContent changes.
                if (result != null && result.length() > 0 && !"<getfromurlerror/>".equals(result)) {
                    Live4DActivity.mainView.activity.handleInfoResponse(Live4DActivity.mainView.activity.pendingContent);
                    Live4DActivity.mainView.activity.handleUrlsResponse(Live4DActivity.mainView.activity.pendingContent);
                    Live4DActivity.mainView.activity.handleSettingsResponse(Live4DActivity.mainView.activity.pendingContent);

                    // For a "list" action the reply is saved in slot 1 and pendingLoad set only
                    // when it contains "datelist"; any other action goes to
                    // mainView.handleResponse at once.
                    if ("list".equals(Live4DActivity.lastAction)) {
                        if (Live4DActivity.mainView.activity.pendingContent.contains("datelist")) {
                            Live4DActivity.mainView.activity.saveResponseData(1, Live4DActivity.mainView.activity.pendingContent);
                            Live4DActivity.mainView.pendingLoad = true;
                        }
                    } else {
                        Live4DActivity.mainView.handleResponse(Live4DActivity.lastAction);
                    }

                    // Substring tests choose the slot: text with "mbox" goes to 2, otherwise text
                    // with "result" goes to 0 unless the action was "mb" or "dream". A "list"
                    // reply holding both "datelist" and "result" is therefore saved under 1 and 0.
                    if (Live4DActivity.mainView.activity.pendingContent.contains("mbox")) {
                        Live4DActivity.mainView.activity.saveResponseData(2, Live4DActivity.mainView.activity.pendingContent);
                    } else {
                        if (Live4DActivity.mainView.activity.pendingContent.contains("result") && !"mb".equals(Live4DActivity.lastAction) && !"dream".equals(Live4DActivity.lastAction)) {
                            Live4DActivity.mainView.activity.saveResponseData(0, Live4DActivity.mainView.activity.pendingContent);
                        }
                    }
                } else if ("<getfromurlerror/>".equals(Live4DActivity.mainView.activity.pendingContent)) { // failed to get from server
                    // After a failed download the view is told to show results and, unless
                    // emptyFlag is 1, the last request is made again with third argument 1; "live"
                    // and "hist" are resent as "urlfaillive" and "urlfailback" with the same
                    // lastParam.
                    Live4DActivity.mainView.showResult = true;

                    if (Live4DActivity.emptyFlag != 1) {
                        if ("live".equals(Live4DActivity.lastAction)) {
                            Live4DActivity.mainView.activity.requestData("urlfaillive", Live4DActivity.lastParam, 1);
                        } else if ("hist".equals(Live4DActivity.lastAction)) {
                            Live4DActivity.mainView.activity.requestData("urlfailback", Live4DActivity.lastParam, 1);
                        } else {
                            Live4DActivity.mainView.activity.requestData(Live4DActivity.lastAction, Live4DActivity.lastParam, 1);
                        }
                    }
                }
            }
            // Runs when handling finishes; the catches below dismiss the dialog after a failure.
            dismissDialog();
        } catch (IllegalArgumentException ex) {
            // Both catches act alike: an exception inside a branch skips the rest of it, and the
            // dialog is still dismissed.
            ex.printStackTrace();
            dismissDialog();
        } catch (Exception ex) {
            ex.printStackTrace();
            dismissDialog();
        }
    }

    protected void updateProgress(Integer... progress) {

    }

    @Override
    protected void onPostExecute(Object result) {
        // fetchUrl always returns a String, so this cast holds for every completed task.
        handleResponse((String) result);
    }

    @Override
    protected void onPreExecute() {
        Activity activity = Live4DActivity.mainView.activity;
        if (activity != null && !activity.isFinishing()) {
            // The dialog is built with Live4DActivity.appContext; with no live activity it is not
            // shown and dialog stays null.
            dialog = LoadingDialog.show(Live4DActivity.appContext, null, null);
        }
    }

    @Override
    protected void onProgressUpdate(Object[] values) {
        updateProgress((Integer[]) values);
    }
}
