package de.selnoro.freiwerkelearning;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import de.selnoro.freiwerkelearning.api.APIRequestVDA;

import java.io.File;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import vdaportal.PortalServer;

/** Starts the portal stand-in of stubs/ for each test; the app is pointed at it after the login screen's onCreate. */
@RunWith(RobolectricTestRunner.class)
public abstract class PortalTestBase {

    protected PortalServer portal;

    @Before
    public void startPortal() throws Exception {
        portal = new PortalServer(new File("stubs/portal/data"), 0);
    }

    @After
    public void stopPortal() {
        portal.stop();
    }

    /** Runs the main looper until the condition holds (AsyncTask results arrive through it). */
    protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue("condition not reached in time", condition.getAsBoolean());
    }

    /** Waits for the requests started so far (AsyncTasks run one after another) and delivers their results. */
    protected static void waitForRequests() throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
        waitFor(() -> done.getCount() == 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected LoginActivity startLoginActivity() {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        APIRequestVDA.VDA_BASE_URL = portal.baseUrl();
        return activity;
    }

    protected static void enterCredentials(LoginActivity activity, String username, String password) {
        ((EditText) activity.findViewById(R.id.tf_username)).setText(username);
        ((EditText) activity.findViewById(R.id.tf_password)).setText(password);
        activity.findViewById(R.id.button_login).performClick();
    }

    /** Logs in on the login screen and returns the intent it starts the course list with. */
    protected Intent login(String username, String password) throws InterruptedException {
        LoginActivity activity = startLoginActivity();
        enterCredentials(activity, username, password);
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        return shadowOf(activity).getNextStartedActivity();
    }

    protected static Dialog latestDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull("no dialog shown", dialog);
        return dialog;
    }

    /** The first TextView in the tree below view that shows this text. */
    protected static TextView findText(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText()))
            return (TextView) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = findText(((ViewGroup) view).getChildAt(i), text);
                if (found != null)
                    return found;
            }
        }
        return null;
    }

    protected static String dialogMessage(Dialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }
}
