package de.selnoro.freiwerkelearning;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.widget.SeekBar;
import android.widget.TextView;

import de.selnoro.freiwerkelearning.api.AeSimpleSHA1;
import de.selnoro.freiwerkelearning.api.APIManagerService;
import de.selnoro.freiwerkelearning.api.APIManagerVDA;
import de.selnoro.freiwerkelearning.datamanager.JSDataManager;
import de.selnoro.freiwerkelearning.datamanager.JSDataModel;
import de.selnoro.freiwerkelearning.datamanager.SavePathManager;
import de.selnoro.freiwerkelearning.datamanager.WBTModel;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWebView;

@Config(shadows = WBTPlayerActivityTest.RecordingWebView.class)
public class WBTPlayerActivityTest extends PortalTestBase {

    /** Keeps every script the player evaluates, not only the last. */
    @Implements(WebView.class)
    public static class RecordingWebView extends ShadowWebView {
        final List<String> scripts = new ArrayList<>();

        @Implementation
        @Override
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            scripts.add(script);
            super.evaluateJavascript(script, callback);
        }
    }

    private static final String COURSE_URL = "http://localhost:8085/101/index.html?isIOSApp=1";

    private ActivityController<WBTPlayerActivity> controller;
    private WBTModel wbt;

    /** Logs in, taps the first course in the list and returns the intent the list opens the player with. */
    private Intent downloadFirstCourse() throws InterruptedException {
        MainActivity list = Robolectric.buildActivity(MainActivity.class, login("anna", "lernen2024")).setup().get();
        shadowOf((android.widget.ListView) list.findViewById(R.id.wbt_list)).performItemClick(0);
        waitFor(() -> shadowOf(list).peekNextStartedActivity() != null);
        Intent intent = shadowOf(list).getNextStartedActivity();
        wbt = intent.getBundleExtra("bundle").getParcelable("WBT_MODEL");
        return intent;
    }

    private WBTPlayerActivity open(Intent intent) throws InterruptedException {
        controller = Robolectric.buildActivity(WBTPlayerActivity.class, intent).setup();
        WBTPlayerActivity activity = controller.get();
        waitFor(() -> COURSE_URL.equals(shadowOf(webView(activity)).getLastLoadedUrl()));
        waitForRequests();
        return activity;
    }

    private static WebView webView(WBTPlayerActivity activity) {
        return (WebView) ((ViewGroup) activity.findViewById(R.id.webview_container)).getChildAt(0);
    }

    private static JSDataManager.JavaScriptInterfaceAPI api(WBTPlayerActivity activity) {
        return (JSDataManager.JavaScriptInterfaceAPI) shadowOf(webView(activity)).getJavascriptInterface("API");
    }

    private static List<String> scripts(WBTPlayerActivity activity) {
        return ((RecordingWebView) Shadow.extract(webView(activity))).scripts;
    }

    private static String text(WBTPlayerActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Leaves the player and runs the finish service from the intent the app sent, as Android would. */
    private void leaveAndRunFinishService() throws InterruptedException {
        controller.pause();
        waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService() != null);
        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals("finish", service.getStringExtra("method"));
        Robolectric.buildService(APIManagerService.class, service).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        waitForRequests();
    }

    private static long timerThreads() {
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().startsWith("Timer-")).count();
    }

    private void setAtPortal(String element, String value) throws InterruptedException {
        new APIManagerVDA(RuntimeEnvironment.getApplication()).scormSetValue(wbt, element, value).execute();
        waitForRequests();
    }

    @Test
    public void firstOpenInitializesFromThePortalThenLoadsTheCourse() throws Exception {
        Intent intent = downloadFirstCourse();
        setAtPortal("cmi.core.lesson_location", "1_2_0");
        WBTPlayerActivity activity = open(intent);

        assertEquals("Arbeitsschutz", text(activity, R.id.tvNavbarTitle));
        assertEquals("1_2_0", api(activity).LMSGetValue("cmi.core.lesson_location"));
    }

    @Test
    public void secondOpenUploadsNewerLocalData() throws Exception {
        Intent intent = downloadFirstCourse();
        api(open(intent)).LMSSetValue("cmi.core.lesson_location", "2_1_0");
        controller.pause(); // the finish never reaches the portal: the local state stays newer
        waitForRequests();

        open(intent);
        assertEquals("2_1_0", portal.scormValue("anna", "101", "cmi.core.lesson_location"));
    }

    @Test
    public void secondOpenLoadsNewerPortalData() throws Exception {
        Intent intent = downloadFirstCourse();
        api(open(intent)).LMSSetValue("cmi.core.lesson_location", "2_1_0");
        leaveAndRunFinishService();
        setAtPortal("cmi.core.lesson_location", "3_0_0");

        assertEquals("3_0_0", api(open(intent)).LMSGetValue("cmi.core.lesson_location"));
    }

    @Test
    public void scormBridgeKeepsValuesPerLoginAndCourseAndCommitsThem() throws Exception {
        WBTPlayerActivity activity = open(downloadFirstCourse());
        JSDataManager.JavaScriptInterfaceAPI api = api(activity);

        assertSame(api, shadowOf(webView(activity)).getJavascriptInterface("API_1484_11"));
        assertEquals("true", api.LMSInitialize(""));
        assertEquals("Frau Musterfrau", api.LMSGetValue("cmi.core.student_name"));
        assertEquals("incomplete", api.GetValue("cmi.core.lesson_status"));
        assertNull(api.GetValue("cmi.unknown"));
        assertEquals("true", api.LMSSetValue("cmi.suspend_data", "seite=3&4"));
        assertEquals("seite=3&4", api.GetValue("cmi.suspend_data"));
        assertEquals("0", api.LMSGetLastError());

        assertEquals("true", api.LMSCommit(""));
        // Commit asks initialize first and sends the values only when that answer is in
        waitFor(() -> "seite=3&4".equals(portal.scormValue("anna", "101", "cmi.suspend_data")));
        File saved = new File(activity.getFilesDir(), AeSimpleSHA1.SHA1("anna" + "lernen2024") + "wbt-arbeitsschutz.jsdml");
        assertTrue(saved.exists());
        assertEquals("seite=3&4", JSDataModel.loadFromFile("wbt-arbeitsschutz").cmiSuspendData);

        assertEquals("true", api.LMSFinish(""));
        waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService() != null);
        assertEquals("finish", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getStringExtra("method"));
    }

    @Test
    public void leavingThePlayerSendsFinishAndResetsTheSessionTime() throws Exception {
        WBTPlayerActivity activity = open(downloadFirstCourse());
        api(activity).LMSSetValue("cmi.core.lesson_status", "completed");
        Thread.sleep(20);
        leaveAndRunFinishService();

        assertTrue(activity.isFinishing());
        assertEquals("completed", portal.scormValue("anna", "101", "cmi.core.lesson_status"));
        assertTrue(portal.sessionTime("anna", "101") > 0);
        assertEquals("0", JSDataModel.loadFromFile("wbt-arbeitsschutz").wbtSessionTime);

        long timers = timerThreads();
        controller.stop().destroy();
        waitFor(() -> timerThreads() < timers); // the player's 800 ms timer ends with it
    }

    @Test
    public void offlineOpenKeepsTheProgressMadeOffline() throws Exception {
        Intent intent = downloadFirstCourse();
        portal.stop();
        api(open(intent)).LMSSetValue("cmi.core.lesson_location", "2_1_0");
        controller.pause();
        waitForRequests();

        assertEquals("2_1_0", api(open(intent)).LMSGetValue("cmi.core.lesson_location"));
    }

    @Test
    public void controlsEvaluateTheirPlayerCallsAndFollowTheCourse() throws Exception {
        WBTPlayerActivity activity = open(downloadFirstCourse());
        activity.findViewById(R.id.bt_player_play).performClick();
        activity.findViewById(R.id.bt_player_play).performClick();
        activity.findViewById(R.id.bt_player_back).performClick();
        activity.findViewById(R.id.bt_player_forward).performClick();
        activity.findViewById(R.id.bt_player_glossary).performClick();
        assertEquals(List.of("fwp._handlePlayStop('pause');", "fwp._handlePlayStop('play');", "fwp.gotoPrevPage();",
                "fwp.gotoNextPage();", "fwp._showGlossary();"), scripts(activity));

        api(activity).LMSSetValue("wbt.duration", "100");
        api(activity).LMSSetValue("wbt.currentTime", "25");
        api(activity).LMSSetValue("wbt.lesson", "Lektion 2");
        shadowOf(Looper.getMainLooper()).idle();
        SeekBar seekBar = activity.findViewById(R.id.seekBar);
        assertEquals(seekBar.getMax() / 4, seekBar.getProgress());
        assertEquals("00:25", text(activity, R.id.textViewTime));
        assertEquals("01:40", text(activity, R.id.textViewDuration));
        assertEquals("Lektion 2", text(activity, R.id.textViewLesson));

        ((SeekBar) activity.findViewById(R.id.seekbar_volumne)).setProgress(3);
        assertEquals(3, ((AudioManager) activity.getSystemService(Context.AUDIO_SERVICE)).getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    @Test
    public void toolbarHidesAfterSevenSecondsAndTheShowButtonBringsItBack() throws Exception {
        WBTPlayerActivity activity = open(downloadFirstCourse());
        View show = activity.findViewById(R.id.showPlayerButton);
        long now = SystemClock.uptimeMillis();
        activity.findViewById(R.id.player_toolbar).dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertEquals(View.GONE, show.getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(View.VISIBLE, show.getVisibility());
        show.performClick();
        assertEquals(View.GONE, show.getVisibility());
    }

    @Test
    public void playerConfigHidesTheButtonsItTurnsOff() throws Exception {
        WBTPlayerActivity activity = open(downloadFirstCourse());
        api(activity).configReady("{\"params\":{},\"playerConfig\":{\"btn_abbreviation\":{\"visible\":true},"
                + "\"btn_audiotext\":{\"visible\":true},\"btn_glossary\":{\"visible\":false},\"btn_imprint\":{\"visible\":true},"
                + "\"btn_notes\":{\"visible\":true},\"btn_print\":{\"visible\":false},\"btn_search\":{\"visible\":true},"
                + "\"btn_subtitle\":{\"visible\":true}}}");
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(View.GONE, activity.findViewById(R.id.bt_player_glossary).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.bt_player_print).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.bt_player_search).getVisibility());
    }

    @Test
    public void menuTreeFromTheCourseOpensItsSections() throws Exception {
        WBTPlayerActivity activity = open(downloadFirstCourse());
        View menu = activity.findViewById(R.id.menu_wbt_layout);
        activity.findViewById(R.id.bt_player_menu).performClick();
        assertEquals(View.VISIBLE, menu.getVisibility());
        activity.findViewById(R.id.bt_player_menu).performClick();
        assertEquals(View.GONE, menu.getVisibility());

        activity.findViewById(R.id.bt_player_menu).performClick();
        clickEntry(menu, "Einführung"); // opens its entries, no section of its own
        assertEquals(View.VISIBLE, menu.getVisibility());
        clickEntry(menu, "Gefährdungen"); // without data-main: the parent's section
        assertEquals(List.of("javascript:fwp.openMenu('',1,2,2);", "fwp._handlePlayStop('play');"), scripts(activity));
        assertEquals(View.GONE, menu.getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.menu_wbt_back).getVisibility());
    }

    private static void clickEntry(View menu, String text) {
        View view = findText(menu, text);
        while (!view.hasOnClickListeners())
            view = (View) view.getParent();
        view.performClick();
    }

    @Test
    public void webViewClientServesLocalFilesAndSetsTheLessonLocation() throws Exception {
        WBTPlayerActivity activity = open(downloadFirstCourse());
        WebView webView = webView(activity);
        api(activity).LMSSetValue("wbt.lesson", "Lektion 1");

        WebResourceResponse page = shadowOf(webView).getWebViewClient().shouldInterceptRequest(webView, request("/101/index.html", Map.of()));
        assertEquals("text/html", page.getMimeType());
        assertEquals(new String(Files.readAllBytes(new File(SavePathManager.getSavePath(), "101/index.html").toPath())),
                new String(page.getData().readAllBytes()));
        assertNull(shadowOf(webView).getWebViewClient().shouldInterceptRequest(webView, request("/101/index.html", Map.of("Range", "bytes=0-9"))));

        shadowOf(webView).getWebViewClient().shouldInterceptRequest(webView, request("/101/010203.html", Map.of()));
        assertEquals("0_1_2", api(activity).GetValue("cmi.core.lesson_location"));
    }

    private static WebResourceRequest request(String path, Map<String, String> headers) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse("http://localhost:8085" + path); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return headers; }
        };
    }
}
