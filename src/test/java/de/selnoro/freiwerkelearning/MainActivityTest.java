/*
 * Robolectric tests of the course list, each starting MainActivity with the intent from a real
 * login against the portal of the test base class. They check thumbnail downloads and the path
 * from download through unpacking to the player. They also check a failed download, a cancelled
 * download, a course already on the device, and a zip entry that points outside the course folder.
 * waitFor and waitForRequests poll until the requests have had their effect.
 */
package de.selnoro.freiwerkelearning;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import de.selnoro.freiwerkelearning.api.APIManagerVDA;
import de.selnoro.freiwerkelearning.api.APIRequestVDA;
import de.selnoro.freiwerkelearning.api.APIResponseVDA;
import de.selnoro.freiwerkelearning.api.interfaces.APIRequestController;
import de.selnoro.freiwerkelearning.datamanager.SavePathManager;
import de.selnoro.freiwerkelearning.datamanager.WBTModel;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

public class MainActivityTest extends PortalTestBase {

    private MainActivity startCourseList() throws InterruptedException {
        // Logging in first yields the intent with the course list, so the activity gets the same
        // models as after a real login.
        return Robolectric.buildActivity(MainActivity.class, login("anna", "lernen2024")).setup().get();
    }

    private static ListView list(MainActivity activity) {
        return activity.findViewById(R.id.wbt_list);
    }

    @Test
    public void listsCoursesAndDownloadsMissingThumbnails() throws Exception {
        MainActivity activity = startCourseList();
        // Lets the thumbnail downloads started in onCreate finish before the rows are inspected.
        waitForRequests();

        ListView list = list(activity);
        assertEquals(2, list.getCount());
        // Builds row 1 directly through the adapter, with no view to recycle.
        View row = list.getAdapter().getView(1, null, list);
        assertEquals("Datenschutz", ((TextView) row.findViewById(R.id.wbt_name)).getText().toString());
        assertEquals("Datenschutz im Alltag", ((TextView) row.findViewById(R.id.wbt_description)).getText().toString());
        assertNotNull(((ImageView) row.findViewById(R.id.wbt_thumbnail)).getDrawable());
        // Thumbnails are stored in the files directory as "<id>.png". An equal length with the
        // served file shows that the whole image arrived.
        assertEquals(new File(activity.getFilesDir(), "102.png").length(), new File("stubs/portal/data/courses/102/thumbnail.png").length());

        // fetched again (as after an interrupted download that left no image): the file is replaced
        new APIManagerVDA(activity).downloadWBTThumbnail((WBTModel) list.getAdapter().getItem(1)).execute();
        waitForRequests();
        // The length is unchanged after a second download, so the file is replaced rather than
        // appended to.
        assertEquals(new File(activity.getFilesDir(), "102.png").length(), new File("stubs/portal/data/courses/102/thumbnail.png").length());
    }

    @Test
    public void tappingACourseDownloadsUnpacksAndOpensThePlayer() throws Exception {
        MainActivity activity = startCourseList();
        shadowOf(list(activity)).performItemClick(0);
        // A course not yet on the device is downloaded behind a progress dialog.
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);

        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(WBTPlayerActivity.class.getName(), intent.getComponent().getClassName());
        WBTModel wbt = intent.getBundleExtra("bundle").getParcelable("WBT_MODEL");
        assertEquals("101", wbt.id);
        // Both the entry page and a nested file exist, so the archive was unpacked with its
        // folders under savePath/101.
        assertTrue(new File(SavePathManager.getSavePath(), "101/index.html").exists());
        assertTrue(new File(SavePathManager.getSavePath(), "101/include/menu.html").exists());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void failedDownloadShowsAlertAndOpensNothing() throws Exception {
        MainActivity activity = startCourseList();
        ((WBTModel) list(activity).getItemAtPosition(1)).id = "999"; // a course the portal doesn't know
        // The unknown id makes the portal answer 404. The alert shows that status and no player
        // starts.
        shadowOf(list(activity)).performItemClick(1);

        // Waits until the progress dialog has been replaced by the alert.
        waitFor(() -> !(ShadowDialog.getLatestDialog() instanceof ProgressDialog));
        assertEquals("Error: HTTP Code 404", dialogMessage(latestDialog()));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void cancelStopsTheDownload() throws Exception {
        MainActivity activity = startCourseList();
        shadowOf(list(activity)).performItemClick(0);
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        // Tapping Cancel stops the request. After the pending requests settle, the dialog is gone
        // and the player was never started.
        progress.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();

        waitForRequests();
        assertFalse(progress.isShowing());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void tappingACourseOnTheDeviceOpensThePlayerDirectly() throws Exception {
        MainActivity activity = startCourseList();
        File index = new File(SavePathManager.getSavePath(), "102/index.html");
        index.getParentFile().mkdirs();
        // An empty index.html is enough for the tap handler to treat course 102 as present.
        assertTrue(index.createNewFile());
        // With the portal stopped, opening the player shows that no request is needed.
        portal.stop();

        shadowOf(list(activity)).performItemClick(1);
        // No waiting is needed, because the player is started inside the click handler.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(WBTPlayerActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("102", ((WBTModel) intent.getBundleExtra("bundle").getParcelable("WBT_MODEL")).id);
    }

    @Test
    public void zipEntryLeavingTheCourseFolderAbortsTheDownload() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            // The single entry's name climbs out of the folder the course would be unpacked into.
            zip.putNextEntry(new ZipEntry("../escaped.txt"));
            zip.write("x".getBytes());
        }
        // Port 0 lets the system pick a free loopback port, and every path returns the same zip.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, bytes.size());
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes.toByteArray());
            }
        });
        server.start();
        try {
            MainActivity activity = startCourseList();
            // Redirected only after startCourseList, because the login itself still needs the
            // portal.
            APIRequestVDA.VDA_BASE_URL = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
            // One-element array so the anonymous listener can record the message.
            String[] error = new String[1];
            new APIManagerVDA(activity).downloadWBT((WBTModel) list(activity).getItemAtPosition(0))
                    .setOnRequestStateChange(new APIRequestController.OnRequestStateChange() {
                        public void onRequestStarted(APIRequestVDA req) {}
                        public void onRequestFinished(APIResponseVDA res) {}
                        public void onRequestError(APIRequestVDA req, String errorMessage) { error[0] = errorMessage; }
                        public void onRequestCancel(APIResponseVDA res) {}
                    }).execute();

            waitFor(() -> error[0] != null);
            assertEquals("Error: Invalid zip entry: ../escaped.txt", error[0]);
            // Nothing was written next to the course folders.
            assertFalse(new File(SavePathManager.getSavePath(), "escaped.txt").exists());
        } finally {
            // Stops the server even when an assertion fails.
            server.stop(0);
        }
    }
}
