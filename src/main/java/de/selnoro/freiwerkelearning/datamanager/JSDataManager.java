/*
 * Connects the SCORM runtime API of a learning module in an Android WebView or Crosswalk XWalkView
 * to a locally saved JSDataModel and to server requests through APIManagerVDA. Construction binds
 * one JavaScriptInterfaceAPI object under both SCORM names and loads or creates the model for the
 * WBT. On a first run it then pulls the server's state; otherwise it compares local and remote
 * last-access timestamps and either pushes local values or pulls the server's, and on the paths
 * that complete the delegate receives jsDataManagerDidInit. Afterwards SetValue updates the model
 * and the accumulated session time, GetValue reads it with defaults, and Commit, Finish or
 * Terminate save the model and send it on. The JavaScript bridge callbacks and the network
 * callbacks share currentData, sessionTimeStart and mDelegate.
 */
package de.selnoro.freiwerkelearning.datamanager;

import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.Toast;

import de.selnoro.freiwerkelearning.api.APIManagerService;
import de.selnoro.freiwerkelearning.api.APIManagerVDA;
import de.selnoro.freiwerkelearning.api.APIParserVDA;
import de.selnoro.freiwerkelearning.api.APIRequestVDA;
import de.selnoro.freiwerkelearning.api.APIResponseVDA;
import de.selnoro.freiwerkelearning.api.interfaces.APIRequestController;
import de.selnoro.freiwerkelearning.datamanager.interfaces.JSDataManagerDelegate;

import java.util.HashMap;
import java.util.Map;

import org.xwalk.core.XWalkView;

public class JSDataManager {

    private static final String LOGGER_TAG = "FWAPP_JSDataManager";
    private JSDataManagerDelegate mDelegate;
    private APIManagerVDA mApiManager;
    private APIParserVDA mApiParser;
    /**
     * The single model that all reads and writes go through. initScormWithServerData2 can replace
     * it wholesale with parsed server data.
     */
    private JSDataModel currentData;

    WBTModel mWbt;
    XWalkView mXWalkWebView;
    WebView mWebview;
    Context mContext;

    /**
     * -1 means no session is running. Otherwise it holds the System.currentTimeMillis() value of
     * the last point up to which time was added to wbtSessionTime.
     */
    long sessionTimeStart = -1;
    /**
     * The last timestamp received from the server, or null before the first check.
     * initScormWithServerData2 copies it into the pulled model's wbtLastAccess.
     */
    String mRemoteTimestamp;

    /**
     * Both annotations are present so that the same object can be exposed by the Android WebView
     * and by Crosswalk. By SCORM convention, 1.2 content calls the LMS-prefixed functions on "API"
     * and 2004 content calls the unprefixed ones on "API_1484_11". Each LMS-prefixed method here
     * delegates to its unprefixed twin, and results are returned as strings as SCORM expects.
     */
    public class JavaScriptInterfaceAPI {
        JavaScriptInterfaceAPI() {}
        @JavascriptInterface
        @org.xwalk.core.JavascriptInterface
        public String LMSSetValue(String parameter, String value) {
            return SetValue(parameter, value);
        }
        @JavascriptInterface
        @org.xwalk.core.JavascriptInterface
        public String SetValue(String parameter, String value) {
            if (parameter.equals("cmi.core.lesson_location")) {
                Log.i(LOGGER_TAG, "SetValue: parameter:" + parameter + " value:" + value);
            }
            if (parameter.equals("cmi.suspend_data")) {
                Log.i(LOGGER_TAG, "SetValue: parameter:" + parameter + " value:" + value);
            }
            evaluateReceivedData(parameter, value);
            // Each write also adds the time since the last write to the stored session time, but
            // only once Initialize has started the session.
            refreshSessionTime();
            return "true";
        }

        @JavascriptInterface
        @org.xwalk.core.JavascriptInterface
        public void configReady(String json) {
            Log.i(LOGGER_TAG, "configReady: " + json);
            if(mDelegate != null){
                mDelegate.playerConfigLoaded(json);
            }
        }

        @JavascriptInterface
        @org.xwalk.core.JavascriptInterface
        public String LMSInitialize(String name) {
           return Initialize(name);
        }
        @JavascriptInterface
        @org.xwalk.core.JavascriptInterface
        public String Initialize(String name) {
            startSession();
            Log.i(LOGGER_TAG, "Initialize " + name);
            return "true";
        }
        @JavascriptInterface
        @org.xwalk.core.JavascriptInterface
        public String LMSCommit(String name) {
            Log.i(LOGGER_TAG, "LMSCommit");
            return Commit(name);
        }
        @JavascriptInterface
        @org.xwalk.core.JavascriptInterface
        public String Commit(String name) {
            Log.i(LOGGER_TAG, "Commit");
            exchangeDataWithLMSFinishCommitwithState("commit");
            return "true";
        }

        @JavascriptInterface
        @org.xwalk.core.JavascriptInterface
        public String LMSFinish(String name) {
            Log.i(LOGGER_TAG, "LMSFinish");
            return Finish(name);
        }
        @JavascriptInterface
        @org.xwalk.core.JavascriptInterface
        public String Finish(String name) {
            Log.i(LOGGER_TAG, "Finish");
            exchangeDataWithLMSFinishCommitwithState("finish");
            return "true";
        }

        @JavascriptInterface
        @org.xwalk.core.JavascriptInterface
        public String LMSGetLastError() {
            Log.i(LOGGER_TAG, "LMSGetLastError");
            return GetLastError();
        }
        @JavascriptInterface
        @org.xwalk.core.JavascriptInterface
        public String GetLastError() {
            Log.i(LOGGER_TAG, "GetLastError");
            return "0";
        }

        @JavascriptInterface
        @org.xwalk.core.JavascriptInterface
        public String LMSGetErrorString(String error) {
            Log.i(LOGGER_TAG, "LMSGetErrorString: " + error);
            return GetErrorString(error);
        }

        @JavascriptInterface
        @org.xwalk.core.JavascriptInterface
        public String GetErrorString(String error) {
            Log.i(LOGGER_TAG, "GetErrorString: " + error);
            return "";
        }

        @JavascriptInterface
        @org.xwalk.core.JavascriptInterface
        public String LMSGetDiagnostic() {
            // This no-argument overload passes 0 to GetDiagnostic, which returns an empty string
            // for every input.
            Log.i(LOGGER_TAG, "LMSGetDiagnosticNoINT");
            return GetDiagnostic(0);
        }

        @JavascriptInterface
        @org.xwalk.core.JavascriptInterface
        public String LMSGetDiagnostic(int name) {
            Log.i(LOGGER_TAG, "LMSGetDiagnostic");
            return GetDiagnostic(name);
        }
        @JavascriptInterface
        @org.xwalk.core.JavascriptInterface
        public String GetDiagnostic(int name) {
            Log.i(LOGGER_TAG, "GetDiagnostic");
            return "";
        }

        @JavascriptInterface
        @org.xwalk.core.JavascriptInterface
        public String LMSGetValue(String name) {
            Log.i(LOGGER_TAG, "LMSGetValue: name:" + name);
            return GetValue(name);
        }

        @JavascriptInterface
        @org.xwalk.core.JavascriptInterface
        public String GetValue(String name) {
            // Stored values that are null or empty fall back to the defaults table. A key with
            // neither a stored value nor a default returns null to JavaScript.
            String result = getJsDataValue(name);
            Log.i(LOGGER_TAG, "GetValue: name:" + name + " Return: " + result);
            if(name.equals("cmi.core.lesson_location"))
                Log.i(LOGGER_TAG, "GetValue: parameter:" + name);
            return result;
        }
        @JavascriptInterface
        @org.xwalk.core.JavascriptInterface
        public String Terminate(String name) {
            Log.i(LOGGER_TAG, "Terminate");
            exchangeDataWithLMSFinishCommitwithState("finish");
            return "true";
        }

        @JavascriptInterface
        @org.xwalk.core.JavascriptInterface
        public void Trace(String log) {
            Log.i(LOGGER_TAG, "Trace: " + log);
        }

        @JavascriptInterface
        @org.xwalk.core.JavascriptInterface
        public void showToast(String message) {
            // Not part of SCORM: lets the page show a short Android toast using the view's
            // context.
            Toast.makeText(mContext, message, Toast.LENGTH_SHORT).show();
        }
    }

    //Für XWalk webview
    public JSDataManager(XWalkView webview, JSDataManagerDelegate delegate, WBTModel wbt) {
        mContext = webview.getContext();
        // mJavaScriptInterface is declared at the end of the class, but instance field
        // initializers run before any constructor body, so it is already set here. Both names map
        // to the same object, so 1.2 and 2004 content share one state.
        webview.addJavascriptInterface(mJavaScriptInterface, "API");
        webview.addJavascriptInterface(mJavaScriptInterface, "API_1484_11");
        mXWalkWebView = webview;
        initJSDataManager(delegate, wbt);
    }

    //Für WebView webview
    public JSDataManager(WebView webview, JSDataManagerDelegate delegate, WBTModel wbt) {
        mContext = webview.getContext();
        webview.addJavascriptInterface(mJavaScriptInterface, "API");
        webview.addJavascriptInterface(mJavaScriptInterface, "API_1484_11");
        mWebview = webview;
        initJSDataManager(delegate, wbt);
    }

    /**
     * Unbinds both JavaScript names from whichever view is set and drops the delegate. Callbacks
     * that arrive later still change the model, but they no longer notify anyone, because each
     * notification checks mDelegate for null.
     */
    public void invalidateManager(){
        if(mWebview != null){
            mWebview.removeJavascriptInterface("API");
            mWebview.removeJavascriptInterface("API_1484_11");
        }

        if(mXWalkWebView != null) {
            mXWalkWebView.removeJavascriptInterface("API");
            mXWalkWebView.removeJavascriptInterface("API_1484_11");
        }
        mDelegate = null;
    }

    /**
     * The delegate and wbt must be non-null here. Both are dereferenced without a check:
     * wbt.wbtKey selects the saved file, and the delegate is notified directly.
     */
    private void initJSDataManager(JSDataManagerDelegate delegate, WBTModel wbt){
        mWbt = wbt;
        mDelegate = delegate;
        mApiManager = new APIManagerVDA(mContext);
        mApiParser = new APIParserVDA();
        currentData = JSDataModel.loadFromFile(wbt.wbtKey);

        // With no saved model, a fresh one is created and saved at once, so the next start finds a
        // file. isFirstInit then decides that the server's state is pulled.
        if(currentData == null){
            currentData = new JSDataModel();
            currentData.wbtData = wbt;
            currentData.save2File();
            delegate.JSDataChanged(currentData, "INITIALIZED");
        }else {
            // A loaded model gets the current WBT object rather than the one it was saved with.
            currentData.wbtData = wbt;
            delegate.JSDataChanged(currentData, "LOADED_FROM_FILE");
        }

        if(currentData.isFirstInit) {
            initScormWithServerData();
        }else{
            initScormWithTimestampCheck();
        }
    }

    //lädt die Session-Zeit hoch, setzt sie lokal auf 0 und prüft danach den Timestamp
    public void updateSessionTimeOnServerAndInitScorm(Long sessionTime){
        // sessionTime must not be null, because comparing it with 0 unboxes it. A value of 0 or
        // less skips the upload and goes straight to the timestamp check.
        if(sessionTime > 0){
            String strSessionTime = String.valueOf(sessionTime);
            mApiManager.scormUpdateSessiontime(mWbt, strSessionTime).setOnRequestStateChange(new APIRequestController.OnRequestStateChange() {
                @Override
                public void onRequestStarted(APIRequestVDA req) {
                }

                @Override
                public void onRequestFinished(APIResponseVDA res) {
                    // Nach erfolgreichem Upload sofort lokal speichern
                    // Only a successful upload resets the time to "0". A failed request also ends
                    // here, after onRequestError: the local value stays, and the timestamp check
                    // runs either way. On cancel neither happens.
                    if (res.success)
                        currentData.wbtSessionTime = "0";
                    currentData.save2File();
                    initScormWithTimestampCheck();
                }

                @Override
                public void onRequestError(APIRequestVDA req, String errorMessage) {
                }

                @Override
                public void onRequestCancel(APIResponseVDA res) {
                }
            }).execute();
        }else{
            initScormWithTimestampCheck();
        }

    }

    /**
     * Defaults returned by getJsDataValue when the model has no value for a key. They are held in
     * an anonymous HashMap subclass filled by its instance initializer.
     */
    private final Map<String, String> default_key_value_consts = new HashMap<String, String>() {
        {
            put("cmi.completion_status", "incomplete");
            put("cmi.core.lesson_status", "incomplete");
            put("cmi._version", "3.4");
            put("vda.version", "1.2");
            put("cmi.core.student_name", "Frau Musterfrau");
            put("cmi.core.lesson_location", "0_0_0");
            put("cmi.suspend_data", "");
            put("cmi.core.exit", "suspend");
            put("wbt.lastaccess", "0");
            put("wbt_session_time", "0");
        }
    };

    public String getJsDataValue(String key){
        String result = currentData.getValue(key);
        if(result == null || result.length() == 0){
            result = default_key_value_consts.get(key);
        }
        return result;
    }

    public void evaluateReceivedData(String ... values) {
        // Only calls with exactly two arguments, a key and a value, have any effect; any other
        // count is silently ignored. The delegate receives the key as the reason for the change.
        if(values.length == 2) {
            currentData.setValue(values[0], values[1]);

            if (mDelegate != null)
                mDelegate.JSDataChanged(currentData, values[0]);

        }
    }

    /**
     * If no session is running, no time is added, and only a null wbtSessionTime is normalised to
     * "0".
     */
    public void refreshSessionTime() {
        if (sessionTimeStart != -1) {
            Long oldSessionTime = JSDataModel.getLong(currentData.wbtSessionTime);
            // Adds the elapsed milliseconds to the stored total. For example, a stored "5000" with
            // sessionTimeStart 3000 ms ago becomes "8000".
            Long sessionTimeDelta = (System.currentTimeMillis() - sessionTimeStart) + oldSessionTime;
            currentData.wbtSessionTime = String.valueOf(sessionTimeDelta);
            // Moving the start to now means the next call adds only the time after this one, so no
            // span is counted twice.
            sessionTimeStart = System.currentTimeMillis();
        }else{
            if(currentData.wbtSessionTime == null){
                currentData.wbtSessionTime = "0";
            }
        }

    }

    public void startSession() {
        sessionTimeStart = System.currentTimeMillis();
    }

    public void endSession() {
        sessionTimeStart = -1;
    }

    /**
     * Runs after the scormInit request in exchangeDataWithLMSFinishCommitwithState. state is
     * "finish" or "commit", and any value other than "finish" takes the commit branch.
     */
    public void exchangeDataWithLMSFinishCommitwithStatePost(final String state){

        currentData.refreshLastAccess();

        // A finish is handed to APIManagerService along with the model and the current
        // credentials, so the upload runs in a separate Android service. Passing currentData as an
        // extra requires JSDataModel to be Serializable or Parcelable.
        if(state.equals("finish")){
            currentData.save2File();
            Intent intent = new Intent(mContext, APIManagerService.class);
            intent.putExtra("method", "finish");
            intent.putExtra("wbtData", currentData);
            intent.putExtra("username", APIManagerVDA.currentUsername);
            intent.putExtra("password", APIManagerVDA.currentPassword);
            intent.putExtra("deviceID", APIManagerVDA.deviceID);
            intent.putExtra("baseurl", APIRequestVDA.VDA_BASE_URL);
            mContext.startService(intent);
        }else {
            // The commit request's outcome is ignored because every callback is empty. In this
            // branch the refreshed last-access time is sent but not written to the file here.
            mApiManager.scormCommit(currentData).setOnRequestStateChange(new APIRequestController.OnRequestStateChange() {
                @Override
                public void onRequestStarted(APIRequestVDA req) {
                }

                @Override
                public void onRequestFinished(APIResponseVDA res) {
                }

                @Override
                public void onRequestError(APIRequestVDA req, String errorMessage) {
                }

                @Override
                public void onRequestCancel(APIResponseVDA res) {
                }
            }).execute();
        }
    }

    public void exchangeDataWithLMSFinishCommitwithState(final String state) {

        // The session time and the file are brought up to date before any network call, so the
        // local copy holds the latest state even if the requests never finish.
        refreshSessionTime();
        currentData.save2File();

        // A scormInit request is sent first, and the commit or finish step follows from both its
        // finished and its error callback. On cancel that step does not run.
        mApiManager.scormInit(mWbt).setOnRequestStateChange(new APIRequestController.OnRequestStateChange() {
            @Override
            public void onRequestStarted(APIRequestVDA req) {
            }

            @Override
            public void onRequestFinished(APIResponseVDA res) {
                exchangeDataWithLMSFinishCommitwithStatePost(state);
            }

            @Override
            public void onRequestError(APIRequestVDA req, String errorMessage) {
                exchangeDataWithLMSFinishCommitwithStatePost(state);
            }

            @Override
            public void onRequestCancel(APIResponseVDA res) {
            }
        }).execute();
    }

    /**
     * Pushes local progress to the server as up to four separate scormSetValue requests, with no
     * callbacks. Fields that are null or empty are skipped, so they never overwrite the server's
     * value with nothing.
     */
    public void exchangeDataWithLMS() {

        if(currentData.cmiCoreExit != null && currentData.cmiCoreExit.length() > 0) {
            mApiManager.scormSetValue(mWbt, "cmi.core.exit", currentData.cmiCoreExit).execute();
        }

        if(currentData.cmiCoreLessonLocation != null && currentData.cmiCoreLessonLocation.length() > 0) {
            mApiManager.scormSetValue(mWbt, "cmi.core.lesson_location", currentData.cmiCoreLessonLocation).execute();
        }

        if(currentData.cmiCoreLessonStatus != null && currentData.cmiCoreLessonStatus.length() > 0) {
            mApiManager.scormSetValue(mWbt, "cmi.core.lesson_status", currentData.cmiCoreLessonStatus).execute();
        }

        if(currentData.cmiSuspendData != null && currentData.cmiSuspendData.length() > 0) {
            mApiManager.scormSetValue(mWbt, "cmi.suspend_data", currentData.cmiSuspendData).execute();
        }
    }

    public void setDelegate(JSDataManagerDelegate delegate){
        mDelegate = delegate;
    }

    /**
     * Replaces the local model with the server's state whenever parseInitSCORM returns data, and
     * keeps the current model when it returns null. In both cases the session timer starts and the
     * delegate is told that init is complete.
     */
    private void initScormWithServerData2(){
        mApiManager.scormInit(mWbt).setOnRequestStateChange(new APIRequestController.OnRequestStateChange() {
            @Override
            public void onRequestStarted(APIRequestVDA req) {
            }

            @Override
            public void onRequestFinished(APIResponseVDA res) {

                JSDataModel data = mApiParser.parseInitSCORM(res);

                if(data != null){
                    currentData = data;
                    // The parsed model does not carry the WBT object, so it is reattached before
                    // the model is saved.
                    currentData.wbtData = mWbt;

                    // On the timestamp-check path this aligns the local last access with the
                    // server's, so the next check sees equal values and pulls again until
                    // refreshLastAccess changes the local value. On a first run mRemoteTimestamp
                    // is still null, and the parsed value is kept.
                    if(mRemoteTimestamp != null)
                        currentData.wbtLastAccess = mRemoteTimestamp;

                    // Clearing the flag and saving means the next start takes the timestamp-check
                    // path instead of a full pull.
                    currentData.isFirstInit = false;
                    currentData.save2File();
                }
                startSession();
                if(mDelegate != null)
                    mDelegate.jsDataManagerDidInit();
            }

            // A failed request also reaches onRequestFinished above, with no data to parse. On
            // cancel jsDataManagerDidInit is never called.
            @Override
            public void onRequestError(APIRequestVDA req, String errorMessage) {
            }

            @Override
            public void onRequestCancel(APIResponseVDA res) {
            }
        }).execute();
    }

    private void initScormWithServerData(){
        initScormWithServerData2();
    }

    /**
     * If the timestamp request fails or is cancelled, initScormAfterGotTimestamp is never reached,
     * so jsDataManagerDidInit is not sent on that path.
     */
    private void initScormWithTimestampCheck(){
        mApiManager.getTimestampForWbt(mWbt).setOnRequestStateChange(new APIRequestController.OnRequestStateChange() {
            @Override
            public void onRequestStarted(APIRequestVDA req) {
            }

            @Override
            public void onRequestFinished(APIResponseVDA res) {
                mApiParser.parseGetTimestamp(res, new APIParserVDA.OnParserGetTimestamp() {
                    @Override
                    public void completed(String status, String timestamp, String lessonstatus) {
                        initScormAfterGotTimestamp(status, timestamp, lessonstatus);
                    }
                });
            }

            @Override
            public void onRequestError(APIRequestVDA req, String errorMessage) {
            }

            @Override
            public void onRequestCancel(APIResponseVDA res) {
            }
        }).execute();
    }

    // lokale Daten neuer und nicht abgeschlossen -> hochladen, sonst Daten vom Server laden
    private void initScormAfterGotTimestamp(String status, String timestamp, String lessonstatus){

        // The timestamp is stored before any branch so that a pull started below can use it.
        mRemoteTimestamp = timestamp;

        // Any status other than "true" skips syncing altogether and reports init with whatever
        // model is loaded locally.
        if(status != null && status.equals("true")){
            if(timestamp != null && timestamp.length() > 0){
                // A non-empty timestamp must be numeric, and so must a non-null local
                // wbtLastAccess, or Long.parseLong throws NumberFormatException. A missing local
                // value counts as 0.
                Long remoteTimestamp = Long.parseLong(timestamp);
                Long localTimestamp = 0L;
                if(currentData.wbtLastAccess != null) {
                    localTimestamp = Long.parseLong(currentData.wbtLastAccess);
                }

                // lessonstatus must be non-null on this path. Local data wins only if it is
                // strictly newer and the server has not marked the lesson completed: local 200
                // against remote 150 with "incomplete" pushes, while 150 against 150 or a
                // "completed" lesson pulls.
                if(localTimestamp > remoteTimestamp && !lessonstatus.equals("completed")){
                    exchangeDataWithLMS();
                    if (mDelegate != null)
                        mDelegate.jsDataManagerDidInit();

                }else {
                    initScormWithServerData();
                }
            }else {
                // With no timestamp on the server, local data is pushed as if it were newer.
                exchangeDataWithLMS();
                if (mDelegate != null)
                    mDelegate.jsDataManagerDidInit();
            }
        }else{
            if (mDelegate != null)
                mDelegate.jsDataManagerDidInit();

        }
    }
    /**
     * Instance initializers run in textual order, so this object already exists when the
     * constructor bodies register it.
     */
    private JavaScriptInterfaceAPI mJavaScriptInterface = new JavaScriptInterfaceAPI();
}
