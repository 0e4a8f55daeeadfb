package de.selnoro.freiwerkelearning;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.webkit.WebView;

import de.selnoro.freiwerkelearning.api.APIManagerVDA;
import de.selnoro.freiwerkelearning.api.APIRequestVDA;
import de.selnoro.freiwerkelearning.api.APIResponseVDA;
import de.selnoro.freiwerkelearning.api.interfaces.APIRequestController;
import de.selnoro.freiwerkelearning.datamanager.JSDataManager;
import de.selnoro.freiwerkelearning.datamanager.JSDataModel;
import de.selnoro.freiwerkelearning.datamanager.WBTModel;
import de.selnoro.freiwerkelearning.datamanager.interfaces.JSDataManagerDelegate;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class ScormSyncTest extends PortalTestBase {

    private WBTModel loginAndTakeFirstCourse() throws InterruptedException {
        return login("anna", "lernen2024").getBundleExtra("bundle").<WBTModel>getParcelableArrayList("WBTs").get(0);
    }

    @Test
    public void updateSessionTimeUploadsResetsAndChecksTheTimestamp() throws Exception {
        WBTModel wbt = loginAndTakeFirstCourse();
        AtomicInteger inits = new AtomicInteger();
        WebView webView = new WebView(RuntimeEnvironment.getApplication());
        JSDataManager manager = new JSDataManager(webView, new JSDataManagerDelegate() {
            public void JSDataChanged(JSDataModel data, String firedFromFunction) {}
            public void jsDataReceived(String jsClass, String jsData) {}
            public void playerConfigLoaded(String jsData) {}
            public void jsDataManagerDidInit() { inits.incrementAndGet(); }
        }, wbt);
        waitFor(() -> inits.get() == 1);
        JSDataManager.JavaScriptInterfaceAPI api = (JSDataManager.JavaScriptInterfaceAPI) shadowOf(webView).getJavascriptInterface("API");
        Thread.sleep(20);
        api.SetValue("cmi.core.lesson_location", "1_0_0");
        assertTrue(Long.parseLong(api.GetValue("wbt_session_time")) > 0);

        manager.updateSessionTimeOnServerAndInitScorm(1500L);
        waitFor(() -> inits.get() == 2);
        assertEquals(1500, portal.sessionTime("anna", "101"));
        assertEquals("0", api.GetValue("wbt_session_time"));

        api.SetValue("wbt_session_time", "700");
        portal.stop();
        manager.updateSessionTimeOnServerAndInitScorm(700L);
        waitFor(() -> inits.get() == 3); // offline: the course opens with the local data
        assertTrue(Long.parseLong(api.GetValue("wbt_session_time")) >= 700); // kept for a later upload
    }

    @Test
    public void scormGetValueReturnsThePortalsValue() throws Exception {
        WBTModel wbt = loginAndTakeFirstCourse();
        Context context = RuntimeEnvironment.getApplication();
        new APIManagerVDA(context).scormSetValue(wbt, "cmi.suspend_data", "kapitel-3").execute();
        waitForRequests();

        String[] value = new String[1];
        new APIManagerVDA(context).scormGetValue(wbt, "cmi.suspend_data").setOnRequestStateChange(new APIRequestController.OnRequestStateChange() {
            public void onRequestStarted(APIRequestVDA req) {}
            public void onRequestFinished(APIResponseVDA res) { value[0] = res.getResponseString(); }
            public void onRequestError(APIRequestVDA req, String errorMessage) {}
            public void onRequestCancel(APIResponseVDA res) {}
        }).execute();
        waitFor(() -> value[0] != null);
        assertEquals("kapitel-3", value[0]);
    }
}
