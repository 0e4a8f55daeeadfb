/*
 * Plays a stored course inside a WebView and mirrors its state in a native toolbar. Once the
 * JSDataManager reports it is ready, the page is loaded from a localhost base URL, and on Lollipop
 * and later, files that exist under the save path are served straight from disk by
 * ExtendedWebViewClient. Toolbar buttons and the seek bar drive the page by running calls on its
 * fwp object, while JSDataChanged feeds the model back into the seek bar, the time labels and the
 * lesson label. An 800 ms timer makes the play and forward buttons blink, and a 7 second handler
 * fades the toolbar out after touches or page loads. The course menu is parsed from menu.html into
 * a tree whose clicks open sections, and a settings observer keeps the volume bar in step with the
 * system volume.
 */
package de.selnoro.freiwerkelearning;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.res.Resources;
import android.database.ContentObserver;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import android.provider.Settings;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.unnamed.b.atv.model.TreeNode;
import com.unnamed.b.atv.view.AndroidTreeView;

import de.selnoro.freiwerkelearning.datamanager.JSDataManager;
import de.selnoro.freiwerkelearning.datamanager.JSDataModel;
import de.selnoro.freiwerkelearning.datamanager.SavePathManager;
import de.selnoro.freiwerkelearning.datamanager.WBTModel;
import de.selnoro.freiwerkelearning.datamanager.interfaces.JSDataManagerDelegate;
import de.selnoro.freiwerkelearning.guicomponents.TouchListenerLinearLayout;
import de.selnoro.freiwerkelearning.guicomponents.WBTMenuHolder;
import de.selnoro.freiwerkelearning.guicomponents.WBTMenuItem;
import de.selnoro.freiwerkelearning.guicomponents.WBTPlayerToolBarFragment;
import de.selnoro.freiwerkelearning.guicomponents.interfaces.TouchListenerLinearLayoutDelegate;
import de.selnoro.freiwerkelearning.httpserver.HTTPDServer;

import fi.iki.elonen.NanoHTTPD;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;
import org.xwalk.core.XWalkResourceClient;
import org.xwalk.core.XWalkView;

public class WBTPlayerActivity extends AppCompatActivity implements WBTPlayerToolBarFragment.OnFragmentInteractionListener, TreeNode.TreeNodeClickListener, JSDataManagerDelegate, MediaPlayer.OnCompletionListener {


    // Log tag
    private static final String LOGGER_TAG = "FWAPP_WBTPlayerActivity";

    public static final boolean USE_XWALK_WEBVIEW = false;
    /**
     * When true, devices on API 21 or later get ExtendedWebViewClient; older devices always get
     * the plain WebViewClient.
     */
    public static final boolean USE_EXTENDED_WEBVIEW_CLIENT = true;
    /**
     * Even when true, DevTools debugging is switched on only if the installed app also carries
     * FLAG_DEBUGGABLE.
     */
    public static final boolean ENABLE_CHROME_DEBUG_MODE = false;
    public static final boolean ENABLE_LOCAL_FWPLAYER = false;
    public static final boolean ENABLE_LOCAL_INDEX_HTML = false;
    public static final boolean ENABLE_LOCAL_SCORMCONTENT = false;
    public static final boolean ENABLE_LOCAL_TESTVIDEO = false;

    // Eine auf local host umgebogene base request URI fuer die SCORM Inhalte
    private static final String BASE_REQ_URL = "http://localhost:" + (GlobalConstants.CURRENT_APP_ID + 8083) + "/";

    /**
     * ARGB colour parsed by setMainColor; used for the status bar and the back button text, and as
     * the second blink colour of the play and forward buttons.
     */
    private int currentMainColor;


    private XWalkView xWalkWebView;

    // WebView, in dem die animierten SCORM Inhalte laufen.
    private WebView webView;
    private WebChromeClient chromeClient;
    /**
     * Holds ExtendedWebViewClient only on API 21 or later, because its interception override takes
     * a WebResourceRequest, which that level introduced.
     */
    private WebViewClient webviewClient;

    // Ueber diesen Timer werden regelmaessig die Player Buttons aktualisiert.
    private Timer tiktakTimer;

    // Aktuelles WBT Model (per Intent uebergeben)
    private WBTModel wbt;

    // Container Layout fuer die WebView
    private LinearLayout webviewContainer;

    // Manager fuer den Datenaustausch mit dem SCORM Inhalt
    private JSDataManager mScormManager;

    // Unterelemente als Zugriffspointer
    Button btBack;
    /**
     * Faded in and out by alpha animations rather than by visibility changes; every touch on it
     * restarts the 7 second hide countdown.
     */
    TouchListenerLinearLayout bottomToolbar;
    /**
     * Position mirrors currentTime / duration from the JS model. While the user drags it,
     * inSeekbarEditMode stops model updates from moving it.
     */
    SeekBar seekBar;
    TextView textViewTime;
    ImageButton menuButton;
    ImageButton backButton;
    ImageButton playerButton;
    ImageButton forwardButton;
    TextView textViewLesson;

    ImageButton abbreviationButton;
    ImageButton audioTextButton;
    ImageButton subtitlesButton;
    ImageButton glossaryButton;
    ImageButton imprintButton;
    ImageButton printButton;
    ImageButton searchButton;
    ImageButton sitemapButton;
    ImageButton notesButton;
    ImageButton bookmarkButton;

    /**
     * Looked up again on every call to adjustSpecialButtonContainerWidth, so it is only valid
     * after the first of those calls.
     */
    LinearLayout specialButtonContainer;

    TextView textViewDuration;
    /**
     * Its maximum is the maximum music-stream volume, so one step of the bar equals one volume
     * step.
     */
    SeekBar seekBarVolumne;

    /**
     * Shown only while the toolbar is faded out; a tap on it fades the toolbar back in.
     */
    Button showPlayerButton;

    // Zuletzt aus JS erhaltenes Datenmodell
    private JSDataModel mJSDataModel;

    /**
     * When a media player reports completion, the player layout is set again as the content view.
     */
    @Override
    public void onCompletion(MediaPlayer mp){
        setContentView(R.layout.activity_wbtplayer);
    }

    /**
     * Returns the text after the last dot, e.g. "/abc/010203.html" gives "html". A string without
     * a dot comes back whole, and because split drops trailing empty parts, "name." gives "name".
     */
    private String getFileExtension(String s) {
        String[] filenameArray = s.split("\\.");
        String extension = filenameArray[filenameArray.length - 1];
        return extension;
    }
    /**
     * Only ASCII digits may remain after trimming, e.g. "07" is true and "7a" is false. Because of
     * the * quantifier, a string that is empty after trimming also matches.
     */
    public boolean isIntNumber(String s) {
        String regexStr = "^[0-9]*$";
        return s.trim().matches(regexStr);
    }
    /**
     * Turns a one-based number into a zero-based one, e.g. "03" gives 2 and "00" gives -1. Text
     * that is not a number is logged and gives 0.
     */
    public int s2ln(String s) {
        int nr = 0;
        try {
            int i = Integer.parseInt(s);
            nr = i - 1;
        } catch (NumberFormatException ex) {
            Log.i(LOGGER_TAG,"s2ln no number!");
        }
        return nr;
    }

    /**
     * Derives the SCORM lesson location from a page file name made of three two-digit fields
     * followed by ".html". For "020103.html", main is "02", sub is "01" and page is "03", which
     * gives "1_0_2". Names shorter than 11 characters are ignored, as are all calls made before a
     * JS model exists.
     */
    public void readCMILessonLocation(String path) {
        String fileName = path.substring(path.lastIndexOf('/') + 1);
        if (fileName.length() >= 11 && mJSDataModel != null) {
            String main = fileName.substring(0, 2);
            String sub = fileName.substring(2, 4);
            String page = fileName.substring(4, 6);
            // Exactly the five characters after the digits must be ".html", so "020103x.html"
            // yields "x.htm" and is rejected.
            String extension = fileName.substring(6, 11);

            if (isIntNumber(main) && isIntNumber(sub) && isIntNumber(page) && extension.equals(".html")) {
                String coreLoc = String.format("%d_%d_%d", s2ln(main), s2ln(sub), s2ln(page));
                Log.i(LOGGER_TAG,"SET cmi.core.lesson_location = " + coreLoc);
                mJSDataModel.cmiCoreLessonLocation = coreLoc;
                // Each recognised page load restarts the 7 second countdown that fades the toolbar
                // out.
                hideToolbarAfter7Secs();
            }
        }
    }

    /**
     * Starts true and is flipped by the play button. Seek bar activity sets it back to true, and
     * it decides the icon and the blinking in refreshPlayButton.
     */
    private boolean mIsPlaying = true;

    /**
     * Registered in onCreate and unregistered in onDestroy, so it reports volume changes only
     * while the activity exists.
     */
    private SettingsContentObserver mSettingsContentObserver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Register the SettingsContentObserver to receive notifications about changes in system settings
        mSettingsContentObserver = new SettingsContentObserver(this, new Handler());
        // With descendants set to true, any change below Settings.System reaches the observer,
        // which then filters for changes in music volume itself.
        this.getApplicationContext().getContentResolver().registerContentObserver(
                Settings.System.CONTENT_URI, true, mSettingsContentObserver);

        // Allow web view issue network connections on main thread
        if (android.os.Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD) {
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
        }

        // The layout must be in place before initPlayerToolbar and the findViewById calls below,
        // which all look up views from it.
        setContentView(R.layout.activity_wbtplayer);

        // Get the ActionBar here to configure the way it behaves.
        final ActionBar actionBar = getSupportActionBar();

        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        // The back button is part of this custom action bar view, so it can only be found after
        // setCustomView.
        actionBar.setCustomView(R.layout.actionbar_backbutton);

        // WBT Controller erzeugen
        initPlayerToolbar();

        // Action Bar Elemente links, Home und Backbutton
        btBack = (Button) findViewById(R.id.btnBack);
        // The activity is only finished here; the SCORM finish commit happens in onPause, which
        // runs as part of finishing.
        btBack.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });

        // Title der Navigationleiste dem WBT Namen angleichen
        Bundle bundle = getIntent().getBundleExtra("bundle");
        // The intent must carry a bundle under "bundle" holding a parcelable under "WBT_MODEL";
        // without it, the next access to wbt.id throws.
        wbt = bundle.getParcelable("WBT_MODEL");

        // console out WBT vars.
        Log.i(LOGGER_TAG, "Starte WBT_ID: " + wbt.id);

        TextView navBarTextView = (TextView) findViewById(R.id.tvNavbarTitle);
        navBarTextView.setVisibility(View.VISIBLE);
        navBarTextView.setText(wbt.name);

        // -------- ANIMIERTE WebView Eigenschaften einstellen ----------
        webviewContainer = (LinearLayout) findViewById(R.id.webview_container);

        // The WebView is created in code and fills the container that the layout provides.
        webView = new WebView(this);
        webView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        webviewContainer.addView(webView);
        webView.setVisibility(View.VISIBLE);
        webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);

        chromeClient = new WebChromeClient();
        webView.setWebChromeClient(chromeClient);

        // Both conditions must hold for the intercepting client; otherwise every resource is
        // loaded by the plain client through BASE_REQ_URL.
        if (USE_EXTENDED_WEBVIEW_CLIENT && android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            webviewClient = new ExtendedWebViewClient();
        } else {
            webviewClient = new WebViewClient();
        }
        webView.setWebViewClient(webviewClient);

        // WebView Einstellungen
        webView.getSettings().setJavaScriptEnabled(true);
        // Lets course audio and video start without a user tap, which autoplaying scenes need.
        webView.getSettings().setMediaPlaybackRequiresUserGesture(false);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setAllowFileAccessFromFileURLs(true);
        webView.getSettings().setAllowUniversalAccessFromFileURLs(true);
        webView.getSettings().setAllowContentAccess(true);
        webView.getSettings().setNeedInitialFocus(false);
        webView.getSettings().setSupportMultipleWindows(true);

        webView.getSettings().setAllowFileAccess(true);
        webView.getSettings().setAppCacheEnabled(false);
        webView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
        webView.getSettings().setBlockNetworkLoads(false);
        webView.getSettings().setBlockNetworkImage(false);

        webView.getSettings().setAppCachePath(this.getApplicationContext().getCacheDir().getAbsolutePath());
        webView.getSettings().setAppCacheMaxSize(50 * 1024 * 1024); // 50MB

        // Make it a Chrome:Devtools debugable webview
        if (ENABLE_CHROME_DEBUG_MODE && android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
            // The flag test reads the debuggable bit of the running app's ApplicationInfo.
            if (0 != (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE)) {
                WebView.setWebContentsDebuggingEnabled(true);
            }
        }

        // Builds the menu tree from the stored menu.html before the page is loaded, so the menu is
        // ready when the course starts.
        initMenuOverlay(wbt.id);

        // Timer Taktgeber anlegen
        initTiktakTimer();

        // Scorm Manager Init und Zuweisung der WebView
        mScormManager = new JSDataManager(webView, this, wbt);

        // Die Player Buttons und Seekbar werden in RELATIVEN Verhaeltniss zur
        // Groesse der Anwendungsflaeche eines Devices dargestellt und nicht
        // in absoluten Pixelzahlen oder der Option WRAP_CONTENT.
        adjustPlayerSize();

        // Keeps the screen on during playback; onDestroy clears the flag again.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // getColor returns an ARGB int, so an opaque colour such as 0xFF2196F3 becomes
        // "#ff2196f3", a form that Color.parseColor reads as #AARRGGBB. btBack must already be set
        // at this point, because setMainColor colours it.
        String defaultColor = "#" + Integer.toHexString(getResources().getColor(R.color.playerMainColor));
        this.setMainColor(defaultColor);
    }

    private void initTiktakTimer() {
        // The timer thread fires once immediately and then every 800 ms. Because blinking follows
        // the parity of the tick count, each colour lasts 800 ms and a full blink takes 1.6 s.
        tiktakTimer = new Timer();
        tiktakTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                timerTickCount++;
                onTimerTick();
            }
        }, 0, 800);
    }

    /**
     * Incremented on the timer thread and read on the UI thread; only whether it is even or odd
     * matters.
     */
    private long timerTickCount = 0;

    private void onTimerTick() {
        // Timer ticks run on a background thread, and views may only be changed on the UI thread,
        // so the refresh is posted there.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                refreshPlayButton();
                refreshForwardButton();
            }
        });
    }

    /**
     * While playing, the button shows the stop icon in steady white. While paused, it shows the
     * play icon and switches between white and the main colour on every tick.
     */
    private void refreshPlayButton() {
        if (mIsPlaying) {
            playerButton.setColorFilter(Color.WHITE);
            playerButton.setImageResource(R.drawable.btn_stop);
        } else {
            playerButton.setImageResource(R.drawable.btn_play);
            if (timerTickCount % 2 == 0) {
                playerButton.setColorFilter(Color.WHITE);
            } else {
                playerButton.setColorFilter(currentMainColor);
            }
        }
    }

    private void refreshForwardButton() {
        // The forward button blinks only when the seek bar is at its maximum and the model does
        // not report the last scene, e.g. progress 100 of 100 with the last-scene flag false.
        // Without a model, isLastScene is false.
        boolean isLastScene = (mJSDataModel != null) && (mJSDataModel.getWbtLastScene()); // Ob es sich um die letzte Scene handelt
        if ((seekBar.getProgress() == seekBar.getMax()) && (!isLastScene)) {
            if (timerTickCount % 2 == 0) {
                forwardButton.setColorFilter(Color.WHITE);
            } else {
                forwardButton.setColorFilter(currentMainColor);
            }
        } else {
            forwardButton.setColorFilter(Color.WHITE);
        }
    }

    /**
     * The manager is invalidated first and then sends the "finish" commit. Because finish()
     * follows, leaving the foreground always ends this activity.
     */
    @Override
    protected void onPause() {
        super.onPause();

        if (mScormManager != null) {
            mScormManager.invalidateManager();
            mScormManager.exchangeDataWithLMSFinishCommitwithState("finish");
        }

        if (xWalkWebView != null) {
            xWalkWebView.onHide();
        }
        if (webView != null) {
            webView.onPause();
            // pauseTimers pauses layout, parsing and JavaScript timers for all WebViews in the
            // process, not only this one; onResume resumes them.
            webView.pauseTimers();
        }

        finish();
    }

    /**
     * Runs after onCreate as well, so startSession always follows the creation of the manager.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (xWalkWebView != null) {
            xWalkWebView.resumeTimers();
            xWalkWebView.onShow();
        }
        if (webView != null) {
            webView.onResume();
            webView.resumeTimers();
        }

        if (mScormManager != null) {
            mScormManager.startSession();
        }
    }

    /**
     * The timer is cancelled first so that no later tick posts refreshes against views that are
     * being destroyed.
     */
    @Override
    protected void onDestroy() {

        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        if (tiktakTimer != null) {
            tiktakTimer.cancel();
        }

        if (xWalkWebView != null) {
            // Clean up WebView Container
            webviewContainer.removeView(xWalkWebView);
            xWalkWebView.onDestroy();
            xWalkWebView = null;
        }

        this.getApplicationContext().getContentResolver().unregisterContentObserver(mSettingsContentObserver);

        if (webView != null) {
            // The WebView is detached from its container before it is destroyed, and loading
            // about:blank stops the course page before the teardown calls.
            webviewContainer.removeAllViews();
            webView.clearHistory();
            webView.loadUrl("about:blank");
            webView.onPause();
            webView.removeAllViews();
            webView.destroyDrawingCache();
            webView.destroy();
            webView = null;
        }

        super.onDestroy();
    }

    /**
     * Kopiert eine Ressource aus 'res/raw' in einen Hilfsordner im internen Speicher'filesPath'.
     *
     * @param ressourceID  ID der Ressource
     * @param destFilePath Pfad.
     */
    private void copyResourceToFilesPath(int ressourceID, String destFilePath) throws IOException {
        // Copies the resource in 1 KB chunks and overwrites any existing file, since append is
        // false. Read errors are printed and swallowed, and both streams are then closed in
        // finally. If the destination can't be opened, the FileNotFoundException is printed and
        // the method returns normally.
        Resources r = this.getResources();
        InputStream in = r.openRawResource(ressourceID);
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(destFilePath, false);

            byte[] buff = new byte[1024];
            int read = 0;
            try {
                while ((read = in.read(buff)) > 0) {
                    out.write(buff, 0, read);
                }
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                in.close();
                out.close();
            }
        } catch (FileNotFoundException e1) {
            e1.printStackTrace();
        }
    }

    /**
     * Fuehrt JS im WebView aus (evaluateJavascript ab API 19, sonst loadUrl).
     *
     * @param script JS Script
     */
    private void execJS(final String script) {

        // The result of the script is discarded in both cases, because the callback is null or
        // loadUrl returns nothing. WebView calls like these must come from the UI thread.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
            webView.evaluateJavascript(script, null);
        } else {
            webView.loadUrl("javascript:" + script);
        }
    }

    /**
     * Null or empty input leaves the colours unchanged. Color.parseColor accepts #RRGGBB or
     * #AARRGGBB and throws IllegalArgumentException for anything else.
     */
    public void setMainColor(String hexColor) {

        if (hexColor != null && !hexColor.isEmpty()) {
            currentMainColor = Color.parseColor(hexColor);

            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.setStatusBarColor(currentMainColor);
            btBack.setTextColor(currentMainColor);

        }
    }

    /**
     * The work is posted to the main looper, so button visibility changes run on the UI thread
     * whatever thread delivered the config. Null or empty input is ignored.
     */
    private void parsePlayerConfig(String jsonConfig) {

        final String fJsonStr = jsonConfig;

        Handler mainHandler = new Handler(this.getMainLooper());

        Runnable myRunnable = new Runnable() {
            @Override
            public void run() {

                JSONObject json;
                if (fJsonStr != null && fJsonStr.length() > 0) {
                    try {
                        json = new JSONObject(fJsonStr);

                        // "params" muss vorhanden sein, sonst ist die Config ungueltig
                        json.getJSONObject("params");

                        // Lade Player Config mit Visibility Informationen
                        JSONObject playerConfig = json.getJSONObject("playerConfig");


                        // Abbrev Button
                        boolean isVisible = playerConfig.getJSONObject("btn_abbreviation").getBoolean("visible");
                        // Each btn_* entry must be an object with a boolean "visible". A missing
                        // key throws and skips all later buttons, while those already set keep
                        // their new visibility. Sitemap and bookmark are not in the config and
                        // keep their layout visibility.
                        abbreviationButton.setVisibility(isVisible ? View.VISIBLE : View.GONE);

                        isVisible = playerConfig.getJSONObject("btn_audiotext").getBoolean("visible");
                        audioTextButton.setVisibility(isVisible ? View.VISIBLE : View.GONE);

                        isVisible = playerConfig.getJSONObject("btn_glossary").getBoolean("visible");
                        glossaryButton.setVisibility(isVisible ? View.VISIBLE : View.GONE);

                        isVisible = playerConfig.getJSONObject("btn_imprint").getBoolean("visible");
                        imprintButton.setVisibility(isVisible ? View.VISIBLE : View.GONE);

                        isVisible = playerConfig.getJSONObject("btn_notes").getBoolean("visible");
                        notesButton.setVisibility(isVisible ? View.VISIBLE : View.GONE);

                        isVisible = playerConfig.getJSONObject("btn_print").getBoolean("visible");
                        printButton.setVisibility(isVisible ? View.VISIBLE : View.GONE);

                        isVisible = playerConfig.getJSONObject("btn_search").getBoolean("visible");
                        searchButton.setVisibility(isVisible ? View.VISIBLE : View.GONE);

                        isVisible = playerConfig.getJSONObject("btn_subtitle").getBoolean("visible");
                        // Visibility has changed at this point, so the container weight that
                        // follows is computed from the new set of visible buttons.
                        subtitlesButton.setVisibility(isVisible ? View.VISIBLE : View.GONE);

                        // Die Breite des Parent Layout Containers entsprechend der Buttons anpassen
                        // und Button Container Layout Container positionieren.
                        adjustSpecialButtonContainerWidth();

                    } catch (JSONException e) {
                        e.printStackTrace();
                        Log.i("fwp.playerConfig", "Kein gueltiges JSON!");
                    }
                }
            }
        };
        mainHandler.post(myRunnable);

    }


    /**
     * Wird mit der Player Config (JSON mit "params" und "playerConfig") aufgerufen.
     */
    @Override
    public void playerConfigLoaded(String jsonConfig) {
        parsePlayerConfig(jsonConfig);
    }

    /**
     * Laedt playerConfig in GUI neu.
     */
    private void execJS_playerConfig() {
        // On API 19 or later, the page value arrives JSON-encoded: an object comes back as JSON
        // text, and undefined comes back as "null", which fails to parse and is only logged. Below
        // API 19, the loadUrl result is lost, so nothing reaches parsePlayerConfig.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {


            webView.evaluateJavascript("fwp.playerConfig", new ValueCallback<String>() {
                @Override
                public void onReceiveValue(String s) {
                    Log.i("fwp.playerConfig", "fwp.playerConfig:" + s);

                    if (s != null && s.length() > 0) {
                        parsePlayerConfig(s);
                    }
                }
            });

        } else {
            webView.loadUrl("javascript:fwp.playerConfig");

        }
    }

    /**
     * Conversion from px to dp.
     * example
     * px = 60;
     * dp = convertYPixelsToDp(px, getApplicationContext());
     *
     * @param px Value in physical pixel to be converted
     * @param ctx Platform context
     * @return dp value.
     */
    public static float convertYPixelsToDp(float px, Context ctx) {

        // Uses the vertical physical dpi rather than the density bucket: 1920 px at a ydpi of 480
        // gives 1920 / (480 / 160) = 640 dp.
        Resources resources = ctx.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        float dp = px / (metrics.ydpi / DisplayMetrics.DENSITY_DEFAULT);

        return dp;
    }


    /**
     * Die Player bottom Leiste besteht ueber ein Fragment.
     */
    private void adjustPlayerSize() {

        // Erstelle hier einen Layout Listener um bei abgeschlossener View Initialisierung
        // die grundlegenden Daten ermitteln zu koennen
        final View content = findViewById(android.R.id.content);
        // Heights are 0 until the first layout pass, so sizing waits for the first global layout.
        content.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            // Der Listener wird nach dem ersten Layout wieder entfernt
            @Override
            public void onGlobalLayout() {
                // The listener removes itself at once, so later layout passes don't resize the
                // toolbar again.
                content.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                // Zeigt standardmaessig Playerbar 10 v.h. an
                float fractionWeight = 0.1f;
                float parentHeightDP = convertYPixelsToDp(content.getHeight(), getApplicationContext());
                float minimumFragmentHeightDP = 60;

                // Normally 10 % of the height: 640 dp gives 64 dp, which passes the 60 dp minimum
                // and keeps weight 0.1. At 500 dp, 10 % would be 50 dp, so the weight becomes 60 /
                // 500 = 0.12, which is exactly 60 dp.
                float fractionSize = parentHeightDP * fractionWeight;

                if (fractionSize < minimumFragmentHeightDP) {
                    // Passe Relation an damit Minimale Hoehe noch sichtbar
                    fractionWeight = minimumFragmentHeightDP / parentHeightDP;
                    fractionSize = parentHeightDP * fractionWeight;
                }

                Log.i(LOGGER_TAG, String.format("Fragment height: %f dp", fractionSize));


                // --- Adjust Size of Fragment and MainFrame ---
                View frag = findViewById(R.id.toolbarFragment);
                LinearLayout.LayoutParams paramToolbarFrame =
                        new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                                0,
                                fractionWeight);
                // The height is 0 with a weight, so the fragment and the main frame split the
                // parent by weights that always add up to 1.
                frag.setLayoutParams(paramToolbarFrame);


                RelativeLayout mainFrameLayout = (RelativeLayout) findViewById(R.id.mainframe_layout);
                LinearLayout.LayoutParams paramMainFrame =
                        new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                                0,
                                1f - fractionWeight);
                mainFrameLayout.setLayoutParams(paramMainFrame);

                // Breite des mittleren Button Containers anpassen
                adjustSpecialButtonContainerWidth();

            }
        });
    }


    /**
     * Passt die Gewichtung des Button Containers 'specialButtonContainer' an die Anzahl
     * der sichtbaren Buttons an und aktualisiert die Gewichtssumme der Bottomtoolbar.
     */
    private void adjustSpecialButtonContainerWidth() {

        // Ten is the total number of panel buttons counted below, so the visible share ranges from
        // 0 to 1.
        final float numButtons = 10; /* Summe aller Buttons */


        // Anpassen Button Container Breite und
        float countVisibleButtons = 0f;
        countVisibleButtons += (abbreviationButton.getVisibility() == View.VISIBLE) ? 1f : 0f;
        countVisibleButtons += (audioTextButton.getVisibility() == View.VISIBLE) ? 1f : 0f;
        countVisibleButtons += (subtitlesButton.getVisibility() == View.VISIBLE) ? 1f : 0f;
        countVisibleButtons += (glossaryButton.getVisibility() == View.VISIBLE) ? 1f : 0f;
        countVisibleButtons += (imprintButton.getVisibility() == View.VISIBLE) ? 1f : 0f;
        countVisibleButtons += (printButton.getVisibility() == View.VISIBLE) ? 1f : 0f;
        countVisibleButtons += (searchButton.getVisibility() == View.VISIBLE) ? 1f : 0f;
        countVisibleButtons += (sitemapButton.getVisibility() == View.VISIBLE) ? 1f : 0f;
        countVisibleButtons += (notesButton.getVisibility() == View.VISIBLE) ? 1f : 0f;
        countVisibleButtons += (bookmarkButton.getVisibility() == View.VISIBLE) ? 1f : 0f;

        // Anteil der sichtbaren Buttons bestimmt die Container Gewichtung
        float newContainerWeight = ((countVisibleButtons / numButtons) * 1.3f);

        // Delta zum default start (0.3f) anpassen
        float diffToDefault = newContainerWeight - 0.3f;
        // The weight sum is always 0.7 plus the container weight, e.g. 2.0 for 10 buttons, 1.09
        // for 3 and 0.7 for none. This keeps the weight left for the other toolbar children at
        // 0.7.
        float newParentContainerWeight = 1f + diffToDefault;

        // Aktualisiere GUI Widths
        bottomToolbar.setWeightSum(newParentContainerWeight);

        specialButtonContainer = (LinearLayout) findViewById(R.id.special_bt_container);
        LinearLayout.LayoutParams loparams = ((LinearLayout.LayoutParams) specialButtonContainer.getLayoutParams());
        loparams.weight = newContainerWeight;
        specialButtonContainer.setLayoutParams(loparams);
    }

    /**
     * Initialisiert den Player-Toolbar (Bottomleiste des Players)
     * Erzeugt die Komponenten und fuegt den Code.
     */
    private void initPlayerToolbar() {

        // Fragment Referenz
        View frag = findViewById(R.id.toolbarFragment);

        // The custom layout reports touches through its delegate; each touch restarts the 7 second
        // hide countdown.
        bottomToolbar = (TouchListenerLinearLayout) findViewById(R.id.player_toolbar);
        bottomToolbar.setTouchListenerLinearLayoutDelegate(new TouchListenerLinearLayoutDelegate() {
            @Override
            public void onLinearLayoutTouch() {

                hideToolbarAfter7Secs();
            }
        });

        // --------------------------------------------- Controls Player-Fragment ---------------------------------------------

        showPlayerButton = (Button) frag.findViewById(R.id.showPlayerButton);
        // Shows the toolbar again, and through the one-argument overload it also schedules the
        // next fade-out.
        showPlayerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideBottomMenuBar(false);
            }
        });

        // TextView Time
        textViewTime = (TextView) findViewById(R.id.textViewTime);

        // SeekBar
        seekBar = (SeekBar) findViewById(R.id.seekBar);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                // Fires for programmatic progress changes from refreshSeekbar as well as for
                // drags, so page progress sets mIsPlaying to true. The nanoTime check limits this
                // to once per 500,000,000 ns, which is 0.5 s.
                long now = System.nanoTime();
                // Hoechstens alle 0,5 Sekunden aktualisieren
                if ((now - lastUpdateTime) > 500000000) {
                    // update
                    mIsPlaying = true;
                    lastUpdateTime = now;
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // While this flag is set, JSDataChanged leaves the bar alone, so a drag is not
                // overwritten by page progress.
                inSeekbarEditMode = true;
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Jump to the scene position
                if (mJSDataModel != null) {
                    if ((mJSDataModel.getWbtDuration() > 0) && (mJSDataModel.getWbtCurrentTime() > 0)) {
                        // The new time is the fraction of the bar times the duration: progress 50
                        // of 100 with a duration of 240 s sends
                        // "fwp._gotoTimeCodeAndPlay(120.000000);". Locale.US keeps the decimal
                        // point a dot. Nothing is sent until the model reports a positive duration
                        // and a positive current time.
                        double newWbtCurrentTime = (((double) seekBar.getProgress()) / ((double) seekBar.getMax())) * mJSDataModel.getWbtDuration();

                        String jsGotoTimeAndPlay = String.format(Locale.US, "fwp._gotoTimeCodeAndPlay(%f);", newWbtCurrentTime);
                        execJS(jsGotoTimeAndPlay);
                        mIsPlaying = true;
                    }
                }
                inSeekbarEditMode = false;
            }
        });

        // TextView Duration
        textViewDuration = (TextView) findViewById(R.id.textViewDuration);

        // menu button
        menuButton = (ImageButton) findViewById(R.id.bt_player_menu);
        menuButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The menu layout's current visibility decides the toggle, so the menu button and
                // btCloseMenu share that one state.
                LinearLayout menuContent = (LinearLayout) findViewById(R.id.menu_wbt_layout);
                if (menuContent.getVisibility() == View.VISIBLE) {
                    // set  not visible
                    setMenuVisibility(false);
                } else {
                    //set visible
                    setMenuVisibility(true);
                }
            }
        });

        // back button
        backButton = (ImageButton) findViewById(R.id.bt_player_back);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                execJS("fwp.gotoPrevPage();");
            }
        });

        // playerButton
        playerButton = (ImageButton) findViewById(R.id.bt_player_play);
        playerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The local state flips whether or not the page acts on the call, and the icon is
                // refreshed at once instead of waiting up to 800 ms for the next tick.
                if (mIsPlaying) {
                    // Aktueller ZUSATAND ist PLAYEN, also PAUSE.
                    execJS("fwp._handlePlayStop('pause');");
                    mIsPlaying = false;
                } else {
                    // Aktueller ZUSTAND ist im PAUSE, also PLAYEN.
                    execJS("fwp._handlePlayStop('play');");
                    mIsPlaying = true;
                }

            refreshPlayButton();
            }
        });

        // forwardButton
        forwardButton = (ImageButton) findViewById(R.id.bt_player_forward);
        forwardButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                execJS("fwp.gotoNextPage();");
            }
        });

        textViewLesson = (TextView) findViewById(R.id.textViewLesson);

        abbreviationButton = (ImageButton) findViewById(R.id.bt_player_abbreviation);
        // Each panel button triggers one fwp function on the page; parsePlayerConfig decides which
        // of them are shown.
        abbreviationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                execJS("fwp._showAbbreveation();");
            }
        });

        audioTextButton = (ImageButton) findViewById(R.id.bt_player_audiotext);
        audioTextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                execJS("fwp._showAudiotext();");
            }
        });

        subtitlesButton = (ImageButton) findViewById(R.id.bt_player_subtitles);
        subtitlesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                execJS("fwp._showSubtitle();");
            }
        });

        glossaryButton = (ImageButton) findViewById(R.id.bt_player_glossary);
        glossaryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                execJS("fwp._showGlossary();");
            }
        });

        imprintButton = (ImageButton) findViewById(R.id.bt_player_imprint);
        imprintButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                execJS("fwp._showImprint();");
            }
        });

        printButton = (ImageButton) findViewById(R.id.bt_player_print);
        printButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                execJS("fwp._print();");
            }
        });

        searchButton = (ImageButton) findViewById(R.id.bt_player_search);
        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                execJS("fwp._showSearch();");
            }
        });

        sitemapButton = (ImageButton) findViewById(R.id.bt_player_sitemap);
        sitemapButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                execJS("fwp._showSitemap();");
            }
        });

        notesButton = (ImageButton) findViewById(R.id.bt_player_notes);
        notesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                execJS("fwp._showNotes();");
            }
        });

        bookmarkButton = (ImageButton) findViewById(R.id.bt_player_bookmark);
        bookmarkButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                execJS("fwp._showBookmarks();");
            }
        });


        // Volume Control
        final AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        // The bar starts at the current music volume and uses its maximum as the range.
        seekBarVolumne = (SeekBar) findViewById(R.id.seekbar_volumne);

        // Maximale und aktuelle Lautstaerke des Musik Streams uebernehmen
        final int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        //set max value
        seekBarVolumne.setMax(maxVolume);

        final int currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        seekBarVolumne.setProgress(currentVolume);

        //set the AudioManager seekbar listener.
        //this changes the volume

        seekBarVolumne.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            // Changes from the observer also call this, which sets the stream to the value it
            // already has. Flags 0 means no system volume UI is shown.
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress,
                                          boolean fromUser) {
                //set the volume based on the progress
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, progress,
                        0);
            }

            @Override
            public void onStartTrackingTouch(SeekBar arg0) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar arg0) {

            }

        });

    }

    /**
     * Hides the eight buttons that the player config controls; sitemap and bookmark are left as
     * they are.
     */
    private void initButtonVisibility() {

        abbreviationButton.setVisibility(View.GONE);
        audioTextButton.setVisibility(View.GONE);
        subtitlesButton.setVisibility(View.GONE);
        glossaryButton.setVisibility(View.GONE);
        imprintButton.setVisibility(View.GONE);
        printButton.setVisibility(View.GONE);
        searchButton.setVisibility(View.GONE);
        notesButton.setVisibility(View.GONE);

    }

    /**
     * Decodes with the given charset and appends '\n' after every line, so CRLF line ends become
     * LF and the text always ends with a newline. try-with-resources closes the reader and the
     * stream it wraps. An unsupported encoding name throws UnsupportedEncodingException.
     */
    public static String getFileContent(FileInputStream fis, String encoding) throws IOException {
        try (BufferedReader br = new BufferedReader(new InputStreamReader(fis, encoding))) {
            StringBuilder sb = new StringBuilder();
            String line;
            while ((line = br.readLine()) != null) {
                sb.append(line);
                sb.append('\n');
            }
            return sb.toString();
        }
    }

    /**
     * Only <li> children whose first child is an <a> become nodes; any other <li> is skipped along
     * with its nested lists. Missing data-* attributes come back from Jsoup as "", never null.
     * Each nested <ul> inside such an <li> becomes the children of that node.
     */
    private void parseMainMenuElement(TreeNode tn, Element ele) {

        for (Element eIL : ele.children()) {
            if (eIL.tagName().equals("li")) {
                if (eIL.children().size() >= 1) {
                    if (eIL.children().get(0).tagName().equals("a")) {
                        Element eA = eIL.children().get(0);
                        WBTMenuItem item = new WBTMenuItem();
                        item.text = eA.text();
                        item.mainSectionId = eA.attr("data-main");
                        item.subSectionId = eA.attr("data-sub");
                        item.numPages = eA.attr("data-numpages");

                        // Every node is given this activity as its click listener, so any menu
                        // click ends up in onClick(TreeNode, Object).
                        TreeNode newNode = new TreeNode(item).setViewHolder(new WBTMenuHolder(this));
                        newNode.setClickListener(this);
                        tn.addChild(newNode);

                        // Gibt es eine UL als Child Eintrag?
                        for (Element eUL : eIL.children()) {
                            if (eUL.tagName().equals("ul")) {
                                parseMainMenuElement(newNode, eUL);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Liest die menu.html des WBT aus dem Speicherpfad und baut daraus das Menue auf.
     */
    private void initMenuOverlay(String wbtId) {

        // Menu Close Button
        Button closeMenuButton = (Button) findViewById(R.id.btCloseMenu);
        closeMenuButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setMenuVisibility(false);
            }
        });


        // The menu is read from "<save path>/<WBT id>/include/menu.html"; if the file is missing,
        // no tree is added and the menu stays empty.
        String filepathName = SavePathManager.getSavePath() + "/" + wbtId + "/include/menu.html";

        File file = new File(filepathName);

        if (file.exists()) {

            try {
                String htmlStr = getFileContent(new FileInputStream(filepathName), "utf-8");
                Document doc = Jsoup.parse(htmlStr);

                // The page must contain an element with id "menubody", and only the first element
                // with class "mainmenu" inside it is used as the menu list.
                Elements elementBody = doc.body().getElementById("menubody").getElementsByClass("mainmenu");
                Element mainMenuULElement = elementBody.first();

                if (mainMenuULElement != null) {
                    WBTMenuItem item = new WBTMenuItem();
                    item.text = "";

                    // The root carries an item with empty text and no section ids; the parsed
                    // entries hang below it.
                    TreeNode rootTree = new TreeNode(item).setViewHolder(new WBTMenuHolder(this));

                    // Rekursiv hierarchies Elemente hinzufuegen
                    parseMainMenuElement(rootTree, mainMenuULElement);

                    // Tree View erzeugen und einbinden
                    AndroidTreeView tView = new AndroidTreeView(this, rootTree);
                    // The tree view is added to the same layout that setMenuVisibility shows and
                    // hides.
                    tView.setDefaultContainerStyle(R.style.TreeNodeStyleCustom, true);
                    LinearLayout containerView = (LinearLayout) findViewById(R.id.menu_wbt_layout);
                    containerView.addView(tView.getView());
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Blendet das WBT Menue ein oder aus.
     *
     * @param value true zum Einblenden
     */
    private void setMenuVisibility(boolean value) {

        // The menu and its backdrop are always switched together, so neither is left visible
        // alone.
        LinearLayout menuContent = (LinearLayout) findViewById(R.id.menu_wbt_layout);
        View menuBack = findViewById(R.id.menu_wbt_back);

        if (value) {
            menuBack.setVisibility(View.VISIBLE);
            menuContent.setVisibility(View.VISIBLE);
        } else {
            menuBack.setVisibility(View.GONE);
            menuContent.setVisibility(View.GONE);
        }
    }

    @Override
    public void onFragmentInteraction(Uri uri) {
    }

    /**
     * Opens a section from a clicked menu item. With main "2", sub "" and numPages "5", the empty
     * sub becomes "0", and "fwp.openMenu('',2,0,5);" runs, followed by play, before the menu
     * closes. If the main id or the page count is still empty, nothing is sent and the menu stays
     * open.
     */
    @Override
    public void onClick(TreeNode node, Object value) {

        Log.i(LOGGER_TAG, "Menu Item Clicked: " + ((WBTMenuItem) value).text);

        WBTMenuItem item = (WBTMenuItem) value;

        String mainSectionId = null;
        String subSectionId = item.subSectionId;
        String numPages = null;

        if (subSectionId != null) {

            numPages = item.numPages;
            mainSectionId = item.mainSectionId;

            // Falls Sub-Eintrag ohne Main-Referenz ist, nimm Elternid als MainId
            if ((item.mainSectionId == null || mainSectionId.length() == 0) && node.getParent() != null) {
                // An entry without its own main id inherits the main id of its parent node in the
                // tree.
                mainSectionId = ((WBTMenuItem) node.getParent().getValue()).mainSectionId;
            }

            // Leere Sub-Id als 0 behandeln
            if (subSectionId.length() == 0) {
                subSectionId = "0";
            }

            if (mainSectionId != null && numPages != null &&
                    mainSectionId.length() > 0 && subSectionId.length() > 0 && numPages.length() > 0) {

                // The ids are inserted without quotes, so the page receives them as JavaScript
                // expressions such as numbers. The leading "javascript:" is read as a statement
                // label when the script is evaluated, so the call still runs.
                String jsOpenSection = String.format("javascript:fwp.openMenu('',%s,%s,%s);", mainSectionId, subSectionId, numPages);
                execJS(jsOpenSection);
                execJS("fwp._handlePlayStop('play');");

                // Schliesse das Menu
                setMenuVisibility(false);
            }
        }
    }


    // -------------------- Hilfsfunktionen --------------------

    private boolean inSeekbarEditMode = false;
    private long lastUpdateTime = 0;

    /**
     * Hilfsfunktion
     * Seekbar Fortschrittsleiste aktualisieren
     *
     * @param progress von 0.0 - 1.0 = 0%-100%
     */
    private void refreshSeekbar(double progress) {

        // The fraction is truncated: 0.257 with a maximum of 100 gives 25.
        seekBar.setProgress((int) (seekBar.getMax() * progress));
    }

    /**
     * Hiding fades the toolbar over 1 s, and fillAfter keeps the final alpha. The toolbar's
     * visibility does not change, which is why the show button is brought to the front so that
     * taps reach it. Showing fades back in and may start a new countdown.
     */
    private void hideBottomMenuBar(boolean doHide, boolean enableAutoFadeOut) {
        if (doHide) {

            // hide
            AlphaAnimation anim = new AlphaAnimation(1f, 0f);
            anim.setDuration(1000);
            anim.setFillAfter(true);
            bottomToolbar.startAnimation(anim);

            showPlayerButton.setVisibility(View.VISIBLE);
            showPlayerButton.bringToFront();
        } else {

            // show
            AlphaAnimation anim = new AlphaAnimation(0f, 1f);
            anim.setDuration(1000);
            anim.setFillAfter(true);
            bottomToolbar.startAnimation(anim);

            showPlayerButton.setVisibility(View.GONE);

            if (enableAutoFadeOut) {
                hideToolbarAfter7Secs();
            }
        }
    }

    /**
     * Defaults to an automatic fade-out, so showing the toolbar this way always starts the 7
     * second countdown.
     */
    private void hideBottomMenuBar(boolean doHide) {
        hideBottomMenuBar(doHide, true);
    }

    /**
     * Created while the activity is constructed on the main thread, so the hide runnables run on
     * the UI thread.
     */
    final Handler toolbarHideHandler = new Handler();
    Runnable toolbarHideRunnable = null;

    /**
     * Any pending countdown is removed before a new one is posted, so only one is ever queued and
     * each call restarts the 7 s: a touch at 0 s and a page load at 5 s hide the bar at 12 s. The
     * bar hides only when a model exists and its wbtDuration is null or not "ended".
     */
    private void hideToolbarAfter7Secs() {
        if (toolbarHideRunnable != null) {
            toolbarHideHandler.removeCallbacks(toolbarHideRunnable);
        }

        toolbarHideRunnable = new Runnable() {
            @Override
            public void run() {
                if (mJSDataModel != null) {
                    if (mJSDataModel.wbtDuration == null) {
                        hideBottomMenuBar(true);
                    } else {
                        if ((mJSDataModel.wbtDuration != null) && (!mJSDataModel.wbtDuration.equals("ended"))) {
                            hideBottomMenuBar(true);
                        }
                    }
                }
            }
        };
        toolbarHideHandler.postDelayed(toolbarHideRunnable, 7000);
    }


    /**
     * Callback fuer empfangene JS Daten, hier ohne Funktion.
     *
     * @param parameter
     * @param value
     */
    @Override
    public void jsDataReceived(String parameter, String value) {

    }

    /**
     * Wird aufgerufen, wenn sich die JSModel Daten geaendert haben.
     * In dieser Methode wird die GUI mit den aktualisierten Modeldaten aktualisiert.
     * @param jsDataModel
     * @param parameter, den AUSLOESER fuer das update
     */
    @Override
    public void JSDataChanged(JSDataModel jsDataModel, String parameter) {
        // The model is stored even for "INITIALIZED", so later readers such as
        // readCMILessonLocation and the blink check see it; only the UI refresh is skipped.
        mJSDataModel = jsDataModel;
        final JSDataModel fdata = jsDataModel;

        // Ignoriere interne Nachricht
        if (!parameter.equals("INITIALIZED")) {

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Seekbar nicht Animieren, wenn User zum Skip in den Edit Modus gewechselt ist.
                    if (!inSeekbarEditMode) {

                        // Seekbar Progress
                        if ((fdata.getWbtDuration() > 0) && (fdata.getWbtCurrentTime() > 0)) {
                            // Times are in seconds: a current time of 125.7 with a duration of 600
                            // gives progress 0.2095, "02:05" and "10:00".
                            refreshSeekbar(fdata.getWbtCurrentTime() / fdata.getWbtDuration());

                            // Zeit MM:SS
                            int progressMin = (int) (fdata.getWbtCurrentTime() / 60);
                            int progressSek = (int) (fdata.getWbtCurrentTime() % 60);
                            String progressTime = String.format(Locale.US, "%02d:%02d", progressMin, progressSek);
                            textViewTime.setText(progressTime);

                            // Gesamtdauer MM:SS
                            int durationMin = (int) (fdata.getWbtDuration() / 60);
                            int durationSek = (int) (fdata.getWbtDuration() % 60);
                            String durationTime = String.format(Locale.US, "%02d:%02d", durationMin, durationSek);
                            textViewDuration.setText(durationTime);
                        }
                    }
                    // Am Ende des WBT die Steuerleiste dauerhaft einblenden
                if (((fdata.wbtDuration != null)
                        && (fdata.wbtDuration.equals("ended"))
                        && (parameter != null)
                        && (parameter.equals("wbt.duration")))) {
                        // When the page reports "ended" through "wbt.duration", the bar is shown
                        // without a new countdown, and any countdown still pending skips hiding
                        // because of the same "ended" check.
                        hideBottomMenuBar(false,false);
                }

                    // An empty lesson leaves the previous text in place instead of clearing the
                    // label.
                    if ((fdata.wbtLesson != null) && (fdata.wbtLesson.length() > 0)) {
                        textViewLesson.setText(fdata.wbtLesson);
                    }
                }
            });
        }
    }

    @Override
    public void jsDataManagerDidInit() {

        // Der JS Datenmanager ist bereit. Lade nun Seite.

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                webView.loadUrl(BASE_REQ_URL + wbt.id + "/index.html?isIOSApp=1");
            }
        });
    }


    /**
     * An inner class, so onChange can reach the volume seek bar of the enclosing activity.
     * Callbacks arrive on the thread of the Handler given to it, which here is the main thread.
     */
    public class SettingsContentObserver extends ContentObserver {
        private static final String SO_LOGGER_TAG = "FWAPP_SCO";
        Context context;
        int previousVolume;

        public SettingsContentObserver(Context c, Handler handler) {
            super(handler);
            context = c;
            AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            previousVolume = audio.getStreamVolume(AudioManager.STREAM_MUSIC);
        }

        @Override
        public boolean deliverSelfNotifications() {
            return super.deliverSelfNotifications();
        }

        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);

            // Lautstaerke Seekbar an geaenderte System Lautstaerke angleichen
            AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            int currentVolume = audio.getStreamVolume(AudioManager.STREAM_MUSIC);

            // Settings changes of any kind trigger this method, but the bar moves only when music
            // volume differs from the last value seen: a previous 7 and a current 5 give delta 2
            // and "Decreased". An equal value does nothing.
            int delta = previousVolume - currentVolume;

            if (delta > 0) {
                Log.i(SO_LOGGER_TAG, "Decreased");
                previousVolume = currentVolume;
                seekBarVolumne.setProgress(currentVolume);
            } else if (delta < 0) {
                Log.i(SO_LOGGER_TAG, "Increased");
                previousVolume = currentVolume;
                seekBarVolumne.setProgress(currentVolume);
            }
        }
    }


    /**
     * Crosswalk counterpart of the client below: it derives the lesson location from HTML loads
     * and logs load progress and errors.
     */
    class ExtendedXWalkResourceClient extends XWalkResourceClient {

        public ExtendedXWalkResourceClient(XWalkView xwalkWebView) {
            super(xwalkWebView);
        }

        @Override
        public void onLoadStarted(XWalkView view, String url) {
            // The extension is taken from the full URL, so a query string such as
            // "index.html?isIOSApp=1" yields "html?isIOSApp=1", and that load is not treated as
            // HTML.
            String ext = getFileExtension(url);
            if (getFileExtension(url).equals("html")) {
                readCMILessonLocation(url);
            }

            if (ext.equals("mp4")) {
            }

            Log.i(LOGGER_TAG, "LOADING URL: " + url);
        }

        @Override
        public void onLoadFinished(XWalkView view, String url) {
            Log.i(LOGGER_TAG, "LOADING URL FINISHED: " + url);
        }

        @Override
        public void onProgressChanged(XWalkView view, int progressInPercent) {
            Log.i(LOGGER_TAG, "LOADING PROGRESS: " + progressInPercent);
        }

        @Override
        public void onReceivedLoadError(XWalkView view, int errorCode, String description, String failingUrl) {
            Log.i(LOGGER_TAG, "LOADING onReceivedLoadError: " + description + " URL: " + failingUrl);
        }
    }

    class ExtendedWebViewClient extends WebViewClient {

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
            // Lokal vorhandene Dateien direkt ausliefern (ausser bei Range Requests)

            String uri = request.getUrl().getPath();


            if (getFileExtension(uri).equals("html")) {
                // This runs on a WebView thread; the data model and the toolbar belong to the UI thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        readCMILessonLocation(uri);
                    }
                });
            }

            WebResourceResponse webres = null;

            // File
            String filepathNameURI = SavePathManager.getSavePath() + uri;

            // The path is appended to the save path and then read back through Uri.parse, which
            // gives a plain file path such as "<save path>/abc/010101.html".
            String filepathName = Uri.parse(filepathNameURI).getPath();
            File file = new File(filepathName);

            // Paths that resolve outside the save folder, for example through "..", are never read
            // from disk here.
            if (!isInsideFolder(SavePathManager.getSavePath(), file)) {
                return null;
            }

            // NanoHTTPD picks the MIME type from the file extension.
            String mimeType = NanoHTTPD.getMimeTypeForFile(filepathName);
            Map<String, String> reqHeaders = request.getRequestHeaders();
            // Both spellings of the header are checked because the case of the map key can vary.
            // Range requests and missing files return null and go to the normal loading path.
            if (file.exists() && !reqHeaders.containsKey("Range") && !reqHeaders.containsKey("range")) {
                webres = getWebResponse(mimeType, file);
            }

            return webres;
        }

        /**
         * Canonical paths resolve ".." and symbolic links: with base "/sd/wbt", the file
         * "/sd/wbt/../x" becomes "/sd/x" and fails. The trailing separator keeps "/sd/wbt2/a" from
         * matching "/sd/wbt". If a path can't be resolved, the file counts as outside.
         */
        private boolean isInsideFolder(String baseFolder, File file) {
            try {
                String basePath = new File(baseFolder).getCanonicalPath();
                String filePath = file.getCanonicalPath();
                String basePrefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
                return filePath.startsWith(basePrefix);
            } catch (IOException e) {
                return false;
            }
        }

        /**
         * Answers with status 200 and no extra headers, streaming the whole file. If the file
         * can't be opened, null is returned and the WebView loads the request itself.
         */
        public WebResourceResponse getWebResponse(String mimeType, File file) {

            WebResourceResponse response = null;
            try {

                FileInputStream fileInputStream = new FileInputStream(file);

                HashMap<String,String> rspHeaders = new HashMap<String,String>();

                response = new WebResourceResponse(mimeType, "UTF-8", 200, "OK", rspHeaders, fileInputStream);

            } catch (Exception ignored) {
            }

            return response;
        }

        /**
         * Parses "bytes=start-end", "bytes=start-" or "bytes=-suffix". "bytes=100-199" gives 100
         * to 199, which is 100 bytes, and "bytes=-500" on a 2000 byte file gives 1500 to 1999. A
         * malformed header throws before the try block.
         */
        public WebResourceResponse getPartialWebResponse(String mimeType, String rangeHeader, File file) {


            // Range Header der Form "bytes=start-end" oder "bytes=-suffix"
            String rangeValue = rangeHeader.trim().substring("bytes=".length());
            long fileLength = file.length();

           Log.d("ContentValues", "HTTPD: Load File (range with filelength: " + fileLength + "):" + file.getAbsolutePath());
            long start, end;
            if (rangeValue.startsWith("-")) {
                end = fileLength - 1;
                start = fileLength
                        - Long.parseLong(rangeValue.substring("-".length()));
            } else {
                String[] range = rangeValue.split("-");
                start = Long.parseLong(range[0]);
                if (range.length > 1) {
                    end = Long.parseLong(range[1]);
                } else if (start + (1024 * 1024) > fileLength - 1) {
                    end = fileLength - 1;
                } else {
                    // Offene Ranges auf 1 MB begrenzen
                    end = start + (1024 * 1024);
                }
            }
            // An explicit end past the file is clamped to the last byte.
            if (end > fileLength - 1) {
                end = fileLength - 1;
            }

            Log.d("ContentValues", "HTTPD: Load File (range: bytes " + start + "-" + end + "/" + fileLength + "):" + file.getAbsolutePath());

            WebResourceResponse response = null;

            HashMap<String,String> rspHeaders = new HashMap<String,String>();

            // A start beyond the clamped end, such as "bytes=3000-" on a 2000 byte file, gives no
            // response, and null is returned.
            if (start <= end) {
                long contentLength = (end - start) + 1;
                try {

                    // available() reports the length of the range instead of the rest of the file,
                    // and skip moves the stream to the first byte of the range.
                    FileInputStream fileInputStream = new FileInputStream(file) {
                        @Override
                        public int available() throws IOException {
                            return (int) contentLength;
                        }
                    };

                    if (start != 0) {
                        fileInputStream.skip(start);
                    }

                    rspHeaders.put("content-length",  "" + contentLength);
                    rspHeaders.put("Content-Range", "bytes " + start + "-" + end + "/" + fileLength);

                    // Mediendauer ermitteln
                    String durationStr = HTTPDServer.getMediaDurationInSecAsString(file.getAbsolutePath(), WBTPlayerActivity.this.getApplicationContext());
                    // The duration headers are added only when the helper returns something other
                    // than "N/A".
                    if (!durationStr.equals("N/A")) {
                        rspHeaders.put("X-Content-Duration", durationStr);
                        rspHeaders.put("Content-Duration", durationStr);
                    }
                    rspHeaders.put("Accept-Ranges",  "bytes");

                    response = new WebResourceResponse(mimeType, "UTF-8", 200,"OK",rspHeaders,fileInputStream);

                } catch (Exception ex) {

                    Log.d("ContentValues", "HTTPD ERROR: " + ex.getLocalizedMessage());
                }
            } else {
                Log.d("ContentValues", "HTTPD RANGE_NOT_SATISFIABLE");
            }

            // Every failure path ends here with null, either after an exception or for an
            // unsatisfiable range.
            if (response == null) {
                Log.d("ContentValues", "HTTPD INTERNAL_ERROR");
            }

            return response;
        }


    }
}
