/*
 * Robolectric tests of the login screen against the portal server from the test base class. They
 * cover the start state, logins that open the course list, wrong passwords and an unreachable
 * portal. They also cover the dialogs shown when a user already has other devices registered,
 * continuing with saved credentials, and the secondary buttons. Most tests enter credentials and
 * then poll with waitFor, since the answer arrives later. A started activity or the progress
 * marker turning GONE marks the end of a login.
 */
package de.selnoro.freiwerkelearning;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import de.selnoro.freiwerkelearning.api.APIManagerVDA;
import de.selnoro.freiwerkelearning.api.APIRequestVDA;
import de.selnoro.freiwerkelearning.api.APIRequestVDAType;
import de.selnoro.freiwerkelearning.api.APIResponseVDA;
import de.selnoro.freiwerkelearning.datamanager.LoginCredentialsModel;
import de.selnoro.freiwerkelearning.datamanager.SavePathManager;
import de.selnoro.freiwerkelearning.datamanager.WBTModel;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

public class LoginActivityTest extends PortalTestBase {

    /**
     * Reads the course list the way MainActivity does: the "WBTs" list inside the "bundle" extra
     * of the started intent.
     */
    private static ArrayList<WBTModel> courses(Intent courseListIntent) {
        return courseListIntent.getBundleExtra("bundle").getParcelableArrayList("WBTs");
    }

    @Test
    public void startShowsVariantAndSettlesSaveLocation() {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();

        // Starting leaves the variant's base URL, background and logo in place. With no saved
        // credentials the input fields show and Continue stays hidden.
        assertEquals("https://learning-two.example/", APIRequestVDA.VDA_BASE_URL);
        assertEquals(R.drawable.login_background_lfs, shadowOf(((ImageView) activity.findViewById(R.id.img_login_background)).getDrawable()).getCreatedFromResId());
        assertEquals(R.drawable.logo_lfs, shadowOf(((ImageView) activity.findViewById(R.id.img_login_logo)).getDrawable()).getCreatedFromResId());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tf_username).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tf_password).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.button_continue).getVisibility());
        // one storage only: the default is stored without a dialog
        assertEquals("[default]", activity.getSharedPreferences("FreiwerkPreferences", Context.MODE_PRIVATE).getString("savePath", null));
        // The "[default]" preference maps to the app's internal files directory.
        assertEquals(activity.getFilesDir().toString(), SavePathManager.getSavePath());
    }

    @Test
    public void loginOpensCourseListWithTheUsersCourses() throws Exception {
        LoginActivity activity = startLoginActivity();
        enterCredentials(activity, "anna", "lernen2024");
        // The marker is visible right after submitting and must be GONE again once the course list
        // has been started.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.marker_progress).getVisibility());

        // Polls until the activity has requested another activity. Peeking leaves the intent in
        // place for the next line to take.
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
        List<WBTModel> wbts = courses(intent);
        assertEquals(2, wbts.size());
        assertEquals("101", wbts.get(0).id);
        assertEquals("wbt-arbeitsschutz", wbts.get(0).wbtKey);
        assertEquals("Arbeitsschutz", wbts.get(0).name);
        assertEquals("Grundlagen des Arbeitsschutzes", wbts.get(0).description);
        assertEquals("75", wbts.get(1).masteryScore);
        assertEquals(View.GONE, activity.findViewById(R.id.marker_progress).getVisibility());
        // APIManagerVDA.deviceID holds a URL-encoded form, so it is decoded before looking for it
        // in the user's device list at the portal.
        assertTrue(portal.devices("anna").contains(URLDecoder.decode(APIManagerVDA.deviceID, "UTF-8")));
    }

    @Test
    public void passwordWithFormCharactersLogsIn() throws Exception {
        // The password holds &, = and +, which have special meaning in form encoding. A login that
        // returns both courses shows that they reach the portal unchanged.
        assertEquals(2, courses(login("dora", "mond & sterne=42+")).size());
    }

    @Test
    public void loginAnswerWithoutCoursesOrDevicesEndsTheLogin() {
        LoginActivity activity = startLoginActivity();
        // Calls the completion handler directly with a successful answer that has a status but
        // neither courses nor devices, without any network request.
        LoginCredentialsModel credentials = new LoginCredentialsModel();
        APIResponseVDA response = new APIResponseVDA();
        response.request = new APIRequestVDA(APIRequestVDAType.ART_LOGIN, "", credentials);
        // Only status=true is present, so the login cannot go on and must end with the
        // not-reachable message.
        response.responseData = "status=true".getBytes();
        response.success = true;
        activity.didFinishLoginWithState(response);

        assertEquals(activity.getString(R.string.server_not_reachable), dialogMessage(latestDialog()));
        assertEquals(View.GONE, activity.findViewById(R.id.marker_progress).getVisibility());
    }

    @Test
    public void wrongPasswordShowsLoginFailedAndStays() throws Exception {
        LoginActivity activity = startLoginActivity();
        enterCredentials(activity, "anna", "falsch");
        // The marker vanishing is how the test detects that the failed login has been handled.
        waitFor(() -> activity.findViewById(R.id.marker_progress).getVisibility() == View.GONE);

        assertEquals(activity.getString(R.string.wrong_login_error), dialogMessage(latestDialog()));
        assertNull(shadowOf(activity).getNextStartedActivity());
        // The screen stays open so the user can correct the input.
        assertFalse(activity.isFinishing());
    }

    @Test
    public void unreachablePortalShowsTheError() throws Exception {
        LoginActivity activity = startLoginActivity();
        // Stopping the portal before the login makes the request fail with an error text starting
        // with "Error:".
        portal.stop();
        enterCredentials(activity, "anna", "lernen2024");
        waitFor(() -> activity.findViewById(R.id.marker_progress).getVisibility() == View.GONE);

        assertTrue(dialogMessage(latestDialog()).startsWith("Error:"));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void threeDevicesOfferThreeButtonsAndAPickCompletesLogin() throws Exception {
        LoginActivity activity = startLoginActivity();
        enterCredentials(activity, "bernd", "passwort1");
        // This user already has three other devices, so a dialog with one button per device
        // appears instead of the course list.
        waitFor(() -> latestDialogOrNull() != null);

        Dialog dialog = latestDialog();
        TextView second = dialog.findViewById(R.id.btnDevice1);
        assertEquals("Pixel 7", ((TextView) dialog.findViewById(R.id.btnDevice0)).getText().toString());
        assertEquals("Galaxy S21", second.getText().toString());
        assertEquals("Tablet", ((TextView) dialog.findViewById(R.id.btnDevice2)).getText().toString());
        // Picking the second device replaces it. The portal's list loses that entry in "name|id"
        // form and gains this app's device id.
        second.performClick();

        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        assertEquals(2, courses(shadowOf(activity).getNextStartedActivity()).size());
        List<String> devices = portal.devices("bernd");
        assertFalse(devices.contains("Galaxy S21|2222-bbbb"));
        assertTrue(devices.contains(URLDecoder.decode(APIManagerVDA.deviceID, "UTF-8")));
    }

    @Test
    public void deviceDialogsEndTheLoginWhenCancelledOrWhenTheChangeFails() throws Exception {
        LoginActivity activity = startLoginActivity();
        View progress = activity.findViewById(R.id.marker_progress);
        enterCredentials(activity, "carla", "geheim99");
        waitFor(() -> latestDialogOrNull() != null);
        // This user gets a different device dialog, and cancelling it must end the login and hide
        // the marker.
        latestDialog().cancel();
        // Runs pending main-looper tasks so the cancel listener has acted before the assertion.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, progress.getVisibility());

        enterCredentials(activity, "bernd", "passwort1");
        waitFor(() -> latestDialog().findViewById(R.id.btnDevice0) != null);
        // Stopping the portal between the device dialog and the click makes the device change
        // fail, which must show as an error dialog.
        portal.stop();
        latestDialog().findViewById(R.id.btnDevice0).performClick();
        waitFor(() -> progress.getVisibility() == View.GONE);
        assertTrue(dialogMessage(latestDialog()).startsWith("Error:"));
    }

    @Test
    public void otherDeviceCountOffersAListWithVisibleTitle() throws Exception {
        LoginActivity activity = startLoginActivity();
        enterCredentials(activity, "carla", "geheim99");
        waitFor(() -> latestDialogOrNull() != null);

        Dialog dialog = latestDialog();
        TextView title = findText(dialog.getWindow().getDecorView(), activity.getString(R.string.toomanylogins));
        // Alpha 0xFF means the title text is drawn fully opaque.
        assertEquals(0xFF, Color.alpha(title.getCurrentTextColor()));
        ListView list = ((android.support.v7.app.AlertDialog) dialog).getListView();
        // Here a list is offered instead of buttons, with four entries.
        assertEquals(4, list.getCount());
        // Choosing the last entry removes that device from the user's list at the portal and lets
        // the login finish.
        shadowOf(list).performItemClick(3);

        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        assertFalse(portal.devices("carla").contains("Nokia 8|7777-0000"));
    }

    @Test
    public void continueLogsInWithTheSavedCredentials() throws Exception {
        // A first successful login saves the credentials that the fresh activity below offers to
        // reuse.
        login("anna", "lernen2024");

        LoginActivity again = startLoginActivity();
        assertEquals(View.VISIBLE, again.findViewById(R.id.button_continue).getVisibility());
        // With saved credentials only Continue is offered; the input fields and the Login button
        // are hidden.
        assertEquals(View.GONE, again.findViewById(R.id.tf_username).getVisibility());
        assertEquals(View.GONE, again.findViewById(R.id.button_login).getVisibility());
        again.findViewById(R.id.button_continue).performClick();

        waitFor(() -> shadowOf(again).peekNextStartedActivity() != null);
        assertEquals(MainActivity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void continueWithARejectedPasswordForgetsIt() throws Exception {
        login("anna", "lernen2024");
        SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("FreiwerkPreferences", Context.MODE_PRIVATE);
        prefs.edit().putString("currentPassword", "altes-passwort").commit(); // changed at the portal since

        LoginActivity again = startLoginActivity();
        // Continue logs in with the saved but now wrong password. On rejection the input fields
        // return and the saved password is removed.
        again.findViewById(R.id.button_continue).performClick();
        waitFor(() -> again.findViewById(R.id.tf_password).getVisibility() == View.VISIBLE);
        assertEquals(again.getString(R.string.wrong_login_error), dialogMessage(latestDialog()));
        assertNull(prefs.getString("currentPassword", null));
    }

    @Test
    public void forgotPasswordOpensItsScreen() {
        LoginActivity activity = startLoginActivity();
        activity.findViewById(R.id.button_forgot_password).performClick();

        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(ForgotPasswordActivity.class.getName(), intent.getComponent().getClassName());
        // Builds the started screen from the captured intent to check that its back button
        // finishes it.
        ForgotPasswordActivity screen = Robolectric.buildActivity(ForgotPasswordActivity.class, intent).setup().get();
        screen.findViewById(R.id.button_back).performClick();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void privacyPolicyOpensTheBrowser() {
        LoginActivity activity = startLoginActivity();
        activity.findViewById(R.id.button_privacy_policy).performClick();

        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        // The privacy link is handed to another app through a VIEW intent rather than shown inside
        // the login screen.
        assertEquals(Uri.parse("https://www.portal.example/datenschutz.php"), intent.getData());
    }

    @Test
    public void cancelClosesTheLoginScreen() {
        LoginActivity activity = startLoginActivity();
        activity.findViewById(R.id.button_cancel).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void freiwerkVariantTakesThePortalUrlFromFirstInit() throws Exception {
        int variant = GlobalConstants.CURRENT_APP_ID;
        // The variant id is static, so it is switched for this test only and restored in finally,
        // which keeps the other tests on their variant.
        GlobalConstants.CURRENT_APP_ID = GlobalConstants.FREIWERKB_APP_ID;
        try {
            LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
            // another name for the same stand-in: firstinit answers with its own URL
            APIRequestVDA.VDA_BASE_URL = portal.baseUrl().replace("127.0.0.1", "localhost");
            enterCredentials(activity, "anna", "lernen2024");

            waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
            // After login the base URL equals the portal's own address, so the first-init answer
            // replaced the URL set above.
            assertEquals(portal.baseUrl(), APIRequestVDA.VDA_BASE_URL);
            assertEquals(2, courses(shadowOf(activity).getNextStartedActivity()).size());
        } finally {
            GlobalConstants.CURRENT_APP_ID = variant;
        }
    }

    private static Dialog latestDialogOrNull() {
        // Returns null while no dialog has been shown yet, which makes it usable as a wait
        // condition.
        return ShadowDialog.getLatestDialog();
    }
}
