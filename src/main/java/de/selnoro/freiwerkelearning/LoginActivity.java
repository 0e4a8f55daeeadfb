/*
 * Drives the login screen: on creation it starts the local server, applies the per-variant
 * branding and base URL, and scales the background; on each resume it sizes fonts and button
 * corners, wires the click handlers and shows either the login form or a single Continue button,
 * depending on the saved isLoggedIn flag. A login runs through firstInitAndCheckLogin (Freiwerk
 * variant only) and checkLogin, whose replies reach didFinishLoginWithState. That either opens a
 * device-choice dialog, whose pick sends changeDeviceList and loops back, or saves the credentials
 * and starts MainActivity. loginState gates these steps and drives the progress spinner, and
 * vdaRequestError resets it on failures.
 */
package de.selnoro.freiwerkelearning;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import de.selnoro.freiwerkelearning.api.APIManagerVDA;
import de.selnoro.freiwerkelearning.api.APIParserVDA;
import de.selnoro.freiwerkelearning.api.APIRequestVDA;
import de.selnoro.freiwerkelearning.api.APIRequestVDAType;
import de.selnoro.freiwerkelearning.api.APIResponseVDA;
import de.selnoro.freiwerkelearning.api.interfaces.APIRequestController;
import de.selnoro.freiwerkelearning.datamanager.LoginCredentialsModel;
import de.selnoro.freiwerkelearning.datamanager.SavePathManager;
import de.selnoro.freiwerkelearning.datamanager.WBTModel;
import de.selnoro.freiwerkelearning.httpserver.CustomServerRunner;

import java.util.ArrayList;
import java.util.List;

public class LoginActivity extends AppCompatActivity {

    /**
     * Login phases: idle accepts a new first init; IN_INIT_PROGRESS is the only state in which
     * checkLogin sends a request; IN_PROGRESS is set once the login request has been sent. Both
     * busy states show the spinner.
     */
    public enum LoginState {
        LS_IDLE,
        LS_IN_INIT_PROGRESS,
        LS_IN_PROGRESS
    }

    private static final boolean ENABLE_TEST_LOGIN = false;
    private static final String LOGGER_TAG = "LoginActivity";

    /**
     * Current login phase; starts at LS_IDLE and is reset to it after each finished login outcome,
     * each handled request error and a cancelled device list.
     */
    private LoginState loginState;
    /**
     * True while the continue-only layout is shown, so logout knows whether the form must be
     * restored.
     */
    private boolean isContinueLoginScreen;
    private Context applicationContext;
    /**
     * Sends the first-init, login and device-list requests; created in onCreate after the variant
     * base URL has been set.
     */
    private APIManagerVDA vdaAPIManager;

    private Button btLogin;
    private Button btCancel;
    private EditText tfUsername;
    private EditText tfPassword;
    private ProgressBar pbActivityIndicator;
    private Button btForgotPassword;
    private Button btPrivacyPolicy;
    private ImageView imgBackground;
    private ImageView imgLogo;
    private Button btContinue;
    private ImageView imgLoginOben;
    private ImageView imgLoginUnten;

    public LoginActivity() {
        this.loginState = LoginActivity.LoginState.LS_IDLE;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        // The number passed is derived from the variant id, e.g. LFS (2) gives 8085, so each
        // variant gets a distinct value.
        CustomServerRunner.startServer(getApplicationContext(), GlobalConstants.CURRENT_APP_ID + 8083);

        tfUsername = (EditText) findViewById(R.id.tf_username);
        tfPassword = (EditText) findViewById(R.id.tf_password);
        btLogin = (Button) findViewById(R.id.button_login);
        btCancel = (Button) findViewById(R.id.button_cancel);
        btContinue = (Button) findViewById(R.id.button_continue);
        btForgotPassword = (Button) findViewById(R.id.button_forgot_password);
        btPrivacyPolicy = (Button) findViewById(R.id.button_privacy_policy);
        imgLoginOben = (ImageView) findViewById(R.id.img_login_oben);
        imgLoginUnten = (ImageView) findViewById(R.id.img_login_unten);
        imgBackground = (ImageView) findViewById(R.id.img_login_background);
        imgLogo = (ImageView) findViewById(R.id.img_login_logo);
        pbActivityIndicator = (ProgressBar) findViewById(R.id.marker_progress);
        // Tints the indeterminate spinner with the app colour; SRC_IN keeps the drawable's shape
        // and replaces its colour.
        pbActivityIndicator.getIndeterminateDrawable().setColorFilter(
                ContextCompat.getColor(getApplicationContext(), R.color.freiwerkColor),
                PorterDuff.Mode.SRC_IN);

        // The variant hooks run before topAlignBackground, which measures the background drawable
        // they swap in, and before the API manager is created.
        if(GlobalConstants.CURRENT_APP_ID == GlobalConstants.INTUS_APP_ID) {
            modify4Intus();
        }

        if(GlobalConstants.CURRENT_APP_ID == GlobalConstants.LFS_APP_ID) {
            modify4LFS();
        }

        applicationContext = getApplicationContext();
        vdaAPIManager = new APIManagerVDA(applicationContext);

        topAlignBackground();

        SavePathManager savePathManager = new SavePathManager(this);
        savePathManager.checkSaveLocation();
    }

    /**
     * Rounds the login and cancel buttons with a radius of one twelfth of their width, e.g. 600 px
     * wide gives 50 px. Width is only known after layout, so the work runs in a one-shot global
     * layout listener.
     */
    private void adjustButtonCornerRadius() {

        final LoginActivity activity = this;
        ViewTreeObserver observerBT = btLogin.getViewTreeObserver();
        observerBT.addOnGlobalLayoutListener (
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {

                        // Removing the listener first keeps later layout passes from rebuilding
                        // the background each time; onResume registers a fresh one on every
                        // resume.
                        btLogin.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                        float btWidth = btLogin.getWidth();

                        GradientDrawable buttonDrawableBlue = (GradientDrawable) ContextCompat.getDrawable(activity, R.drawable.button_blue);
                        GradientDrawable buttonDrawableDarkBlue = (GradientDrawable) ContextCompat.getDrawable(activity, R.drawable.button_dark_blue);

                        // mutate gives this drawable its own state, so changing the corner radius
                        // does not alter other users of the same resource.
                        GradientDrawable newButtonDrawableBlue = (GradientDrawable) buttonDrawableBlue.mutate();
                        GradientDrawable newButtonDrawableDarkBlue = (GradientDrawable) buttonDrawableDarkBlue.mutate();

                        float newCornerRadius = btWidth / 12;
                        newButtonDrawableBlue.setCornerRadius(newCornerRadius);
                        newButtonDrawableDarkBlue.setCornerRadius(newCornerRadius);

                        StateListDrawable newbuttonDrawableLogin = new StateListDrawable();
                        // StateListDrawable picks the first matching entry; these four unpressed
                        // entries cover every focus and selection combination, so only a pressed
                        // button falls through to the dark variant.
                        newbuttonDrawableLogin.addState(new int[] { -android.R.attr.state_focused, -android.R.attr.state_selected, -android.R.attr.state_pressed },newButtonDrawableBlue);
                        newbuttonDrawableLogin.addState(new int[] { -android.R.attr.state_focused, android.R.attr.state_selected, -android.R.attr.state_pressed },newButtonDrawableBlue);
                        newbuttonDrawableLogin.addState(new int[] { android.R.attr.state_focused, -android.R.attr.state_selected, -android.R.attr.state_pressed },newButtonDrawableBlue);
                        newbuttonDrawableLogin.addState(new int[] { android.R.attr.state_focused, android.R.attr.state_selected, -android.R.attr.state_pressed },newButtonDrawableBlue);
                        newbuttonDrawableLogin.addState(new int[] {android.R.attr.state_pressed}, newButtonDrawableDarkBlue);

                        btLogin.setBackground(newbuttonDrawableLogin);
                    }
                }
        );

        ViewTreeObserver observerBTC = btCancel.getViewTreeObserver();
        observerBTC.addOnGlobalLayoutListener (
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {

                        // Same one-shot pattern as for the login button, with the default
                        // background at rest and blue while pressed.
                        btCancel.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                        float btWidth = btCancel.getWidth();

                        GradientDrawable buttonDrawableDefault = (GradientDrawable) ContextCompat.getDrawable(activity, R.drawable.button_default);
                        GradientDrawable buttonDrawableBlue = (GradientDrawable) ContextCompat.getDrawable(activity, R.drawable.button_blue);

                        GradientDrawable newButtonDrawableDefault = (GradientDrawable) buttonDrawableDefault.mutate();
                        GradientDrawable newButtonDrawableBlue = (GradientDrawable) buttonDrawableBlue.mutate();

                        float newCornerRadius = btWidth / 12;
                        newButtonDrawableDefault.setCornerRadius(newCornerRadius);
                        newButtonDrawableBlue.setCornerRadius(newCornerRadius);

                        StateListDrawable newbuttonDrawableLogin = new StateListDrawable();
                        newbuttonDrawableLogin.addState(new int[] { -android.R.attr.state_focused, -android.R.attr.state_selected, -android.R.attr.state_pressed },newButtonDrawableDefault);
                        newbuttonDrawableLogin.addState(new int[] { -android.R.attr.state_focused, android.R.attr.state_selected, -android.R.attr.state_pressed },newButtonDrawableDefault);
                        newbuttonDrawableLogin.addState(new int[] { android.R.attr.state_focused, -android.R.attr.state_selected, -android.R.attr.state_pressed },newButtonDrawableDefault);
                        newbuttonDrawableLogin.addState(new int[] { android.R.attr.state_focused, android.R.attr.state_selected, -android.R.attr.state_pressed },newButtonDrawableDefault);

                        newbuttonDrawableLogin.addState(new int[] {android.R.attr.state_pressed}, newButtonDrawableBlue);

                        btCancel.setBackground(newbuttonDrawableLogin);
                    }
                }
        );
    }

    /**
     * Points the VDA requests at the Intus host by overwriting the shared static base URL, and
     * swaps the background and logo.
     */
    private void modify4Intus() {
        APIRequestVDA.VDA_BASE_URL = "https://lms-one.example/lms/";
        imgBackground.setImageResource(R.drawable.login_background_intus);
        imgLogo.setImageResource(R.drawable.logo_intus);
    }

    /**
     * LFS counterpart of modify4Intus: replaces the static base URL and the branding images.
     */
    private void modify4LFS() {
        APIRequestVDA.VDA_BASE_URL = "https://learning-two.example/";
        imgBackground.setImageResource(R.drawable.login_background_lfs);
        imgLogo.setImageResource(R.drawable.logo_lfs);
    }

    /**
     * Handlers and sizes are reapplied on every resume, and the layout is refreshed so returning
     * from another screen shows the current saved login state.
     */
    @Override
    protected void onResume() {
        super.onResume();

        adjustFonts();
        adjustButtonCornerRadius();
        initActions();
        refreshGUIForLoginState();
    }

    /**
     * Reads isLoggedIn from FreiwerkPreferences (false when absent): a saved session hides the
     * form and shows only Continue; otherwise the full form appears and Continue is hidden.
     */
    private void refreshGUIForLoginState() {

        SharedPreferences prefs = getApplicationContext().getSharedPreferences("FreiwerkPreferences", Context.MODE_PRIVATE);
        Boolean isLoggedIn = prefs.getBoolean("isLoggedIn", false);

        if(isLoggedIn) {
            btForgotPassword.setVisibility(View.GONE);
            btLogin.setVisibility(View.GONE);
            btCancel.setVisibility(View.GONE);
            tfUsername.setVisibility(View.GONE);
            tfPassword.setVisibility(View.GONE);
            imgLoginOben.setVisibility(View.GONE);
            imgLoginUnten.setVisibility(View.GONE);
            btContinue.setVisibility(View.VISIBLE);
            isContinueLoginScreen = true;
        } else {
            btForgotPassword.setVisibility(View.VISIBLE);
            btLogin.setVisibility(View.VISIBLE);
            btCancel.setVisibility(View.VISIBLE);
            tfUsername.setVisibility(View.VISIBLE);
            tfPassword.setVisibility(View.VISIBLE);
            imgLoginOben.setVisibility(View.VISIBLE);
            imgLoginUnten.setVisibility(View.VISIBLE);
            btContinue.setVisibility(View.GONE);
            isContinueLoginScreen = false;
        }
    }

    /**
     * Replays the login with the credentials stored by saveLogin, using the same variant branch as
     * the login button.
     */
    private void loginWithSavedUser() {

        SharedPreferences prefs = getApplicationContext().getSharedPreferences("FreiwerkPreferences", Context.MODE_PRIVATE);
        String username = prefs.getString("currentUsername", null);
        String password = prefs.getString("currentPassword", null);

        // Logout removes only the password, so after a logout this check fails even though a
        // username remains, and the user gets the wrong-login alert.
        if(username != null && password != null) {

            if(GlobalConstants.CURRENT_APP_ID == GlobalConstants.FREIWERKB_APP_ID) {
                firstInitAndCheckLogin(username, password);
            } else {
                // State is set directly rather than through setLoginProgressState, so the spinner
                // appears only when checkLogin moves to IN_PROGRESS.
                loginState = LoginActivity.LoginState.LS_IN_INIT_PROGRESS;
                checkLogin(username, password);
            }


        } else {
            showLoginFailedAlert(getString(R.string.wrong_login_error));
            logoutUserAndRefreshGui();
        }
    }

    /**
     * Clears the logged-in flag and the stored password but keeps the username; commit writes
     * synchronously before the layout is refreshed.
     */
    private void logoutUserAndRefreshGui() {

        SharedPreferences prefs = getApplicationContext().getSharedPreferences("FreiwerkPreferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();

        editor.putBoolean("isLoggedIn", false);
        editor.remove("currentPassword");
        editor.commit();

        // Only the continue layout needs switching back; otherwise the form is already visible.
        if(isContinueLoginScreen) {
            refreshGUIForLoginState();
        }
    }

    /**
     * Sizes text in pixels relative to the display height: 3% for the main controls and 2.5% for
     * the privacy button, e.g. 1920 px gives 57.6 px and 48 px.
     */
    private void adjustFonts() {

        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);

        int height = size.y;

        float relfontSize = 0.03f * height;
        float relsmallFontSize = 0.025f * height;

        Button bt = (Button) findViewById(R.id.button_login);
        bt.setTextSize(TypedValue.COMPLEX_UNIT_PX, relfontSize);
        Button bt1 = (Button) findViewById(R.id.button_cancel);
        bt1.setTextSize(TypedValue.COMPLEX_UNIT_PX, relfontSize);
        Button bt2 = (Button) findViewById(R.id.button_forgot_password);
        bt2.setTextSize(TypedValue.COMPLEX_UNIT_PX, relfontSize);
        Button bt3 = (Button) findViewById(R.id.button_privacy_policy);
        bt3.setTextSize(TypedValue.COMPLEX_UNIT_PX, relsmallFontSize);
        tfUsername.setTextSize(TypedValue.COMPLEX_UNIT_PX, relfontSize);
        tfPassword.setTextSize(TypedValue.COMPLEX_UNIT_PX, relfontSize);
    }

    /**
     * Scales the background uniformly so its width matches the screen width, e.g. a 720 px image
     * on a 1080 px screen gets a ratio of 1.5. imageWidth is a float, so the division keeps the
     * fraction.
     */
    private void topAlignBackground() {

        Matrix matrix = imgBackground.getImageMatrix();
        float imageWidth = imgBackground.getDrawable().getIntrinsicWidth();

        int screenWidth = getResources().getDisplayMetrics().widthPixels;
        float scaleRatio = screenWidth / imageWidth;
        // postScale multiplies onto the current image matrix rather than replacing it.
        matrix.postScale(scaleRatio, scaleRatio);

        imgBackground.setImageMatrix(matrix);
    }

    /**
     * Registers the click handlers; called on every resume, and each setOnClickListener replaces
     * the listener set before.
     */
    private void initActions() {

        btContinue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                loginWithSavedUser();
            }
        });

        btLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The trimmed text is written back into the fields so the user sees exactly what
                // is sent.
                tfUsername.setText(tfUsername.getText().toString().trim());
                tfPassword.setText(tfPassword.getText().toString().trim());

                String username = tfUsername.getText().toString();
                String password = tfPassword.getText().toString();

                // Only the Freiwerk variant needs the first-init round trip; other variants go
                // straight to checkLogin, whose guard requires IN_INIT_PROGRESS.
                if(GlobalConstants.CURRENT_APP_ID == GlobalConstants.FREIWERKB_APP_ID) {
                    firstInitAndCheckLogin(username, password);
                } else {
                    loginState = LoginActivity.LoginState.LS_IN_INIT_PROGRESS;
                    checkLogin(username, password);
                }
            }
        });

        btCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        final LoginActivity activity = this;
        btForgotPassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent intent = new Intent(activity, ForgotPasswordActivity.class);
                startActivity(intent);
            }
        });

        btPrivacyPolicy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Opens the privacy page in an external browser through an implicit view intent.
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.portal.example/datenschutz.php"));
                startActivity(browserIntent);
            }
        });
    }

    /**
     * Stores the phase and toggles the spinner: hidden for idle, visible for both busy phases.
     */
    private void setLoginProgressState(LoginState state) {
        loginState = state;

        if(loginState == LoginState.LS_IDLE) {
            pbActivityIndicator.setVisibility(View.GONE);
        }

        if(loginState == LoginState.LS_IN_PROGRESS || loginState == LoginState.LS_IN_INIT_PROGRESS) {
            pbActivityIndicator.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Freiwerk-only first step, accepted only while idle, so a second tap cannot start a parallel
     * first init. Its parsed reply supplies the credentials passed on to checkLogin.
     */
    public void firstInitAndCheckLogin(final String username, final String password) {

        if(loginState == LoginState.LS_IDLE) {
            setLoginProgressState(LoginState.LS_IN_INIT_PROGRESS);

                vdaAPIManager.firstInit(username, password).setOnRequestStateChange(
                        new APIRequestController.OnRequestStateChange() {
                            @Override
                            public void onRequestStarted(APIRequestVDA request) {}

                            @Override
                            public void onRequestFinished(APIResponseVDA response) {
                                new APIParserVDA().parseFirstInit(response, new APIParserVDA.OnParserFirstInit() {
                                    @Override
                                    public void completed(LoginCredentialsModel credentials, String state) {

                                        // On "true" the state is still IN_INIT_PROGRESS, which is
                                        // what lets checkLogin proceed with the server-supplied
                                        // credentials.
                                        if (state != null && state.equals("true") &&
                                                credentials != null) {

                                            checkLogin(credentials.username, credentials.password);

                                        } else if (state != null && state.equals("false")) {
                                            showLoginFailedAlert(getString(R.string.wrong_login_error));
                                            logoutUserAndRefreshGui();
                                            setLoginProgressState(LoginState.LS_IDLE);
                                        } else {
                                            showLoginFailedAlert(getString(R.string.server_not_reachable));
                                            setLoginProgressState(LoginState.LS_IDLE);
                                        }
                                    }
                                });
                            }

                            @Override
                            public void onRequestError(APIRequestVDA request, String error) {
                                vdaRequestError(request, error);
                            }

                            @Override
                            public void onRequestCancel(APIResponseVDA request) {}
                        }
                ).execute();
        }
    }

    /**
     * Persists the credentials and the logged-in flag; commit finishes before MainActivity is
     * started, so the next resume sees the saved session.
     */
    private void saveLogin(String username, String password) {

        SharedPreferences prefs = getApplicationContext().getSharedPreferences("FreiwerkPreferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();

        editor.putString("currentUsername", username);
        editor.putString("currentPassword", password);
        editor.putBoolean("isLoggedIn", true);
        editor.commit();
    }

    /**
     * Sends the login request only in IN_INIT_PROGRESS and then moves to IN_PROGRESS; a later call
     * is ignored unless the state is set back to IN_INIT_PROGRESS, as the login and Continue
     * handlers do.
     */
    public void checkLogin(final String username, final String password) {

        if(loginState == LoginState.LS_IN_INIT_PROGRESS) {

            vdaAPIManager.checkLogin(username, password).setOnRequestStateChange(
                    new APIRequestController.OnRequestStateChange() {
                        @Override
                        public void onRequestStarted(APIRequestVDA request) {}

                        @Override
                        public void onRequestFinished(APIResponseVDA response) {
                            didFinishLoginWithState(response);
                        }

                        @Override
                        public void onRequestError(APIRequestVDA request, String error) {
                            vdaRequestError(request, error);
                        }

                        @Override
                        public void onRequestCancel(APIResponseVDA request) {}
                    }
            ).execute();

            // The phase changes right after execute is called; the reply is delivered through the
            // listener to didFinishLoginWithState.
            setLoginProgressState(LoginState.LS_IN_PROGRESS);
        }
    }

    /**
     * Maps each device entry to its text before the first '|', e.g. "Tablet|42" gives "Tablet"; an
     * entry without '|' is kept whole. The output order matches the input list.
     */
    public CharSequence[] getDeviceNamesCharSequence(List<String> devices) {

        CharSequence[] cs = new CharSequence[devices.size()];

        int k=0;
        for (String s : devices) {
            // split takes a regular expression, so the pipe must be escaped.
            String[] splittedS = s.split("\\|");
            String devName = splittedS[0];
            cs[k] = devName;
            k++;
        }

        return cs;
    }

    /**
     * The receiving activity must read the list under "WBTs" inside the "bundle" extra.
     */
    public void showMainActivity(ArrayList<WBTModel> wbts) {

        Bundle b = new Bundle();
        b.putParcelableArrayList("WBTs",wbts);

        Intent intent = new Intent(this, MainActivity.class);
        intent.putExtra("bundle", b);
        startActivity(intent);
    }

    /**
     * Modal alert with the login-failed title and the given message; OK only closes it.
     */
    public void showLoginFailedAlert(String errorDetails) {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.alert_title_login_failed);
        builder.setMessage(errorDetails);
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                    }
                });

        AlertDialog diag = builder.create();
        diag.show();
    }

    /**
     * Exactly three devices use the custom layout with three fixed buttons; any other count falls
     * back to a list dialog.
     */
    public void showAlertDeviceList(List<String> devices) {
        if (devices.size() == 3) {
            View promptView = LayoutInflater.from(this).inflate(R.layout.alert_devicelist, null);

            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
            alertDialogBuilder.setView(promptView);

            // Not cancelable, so the user must pick a device; loginState stays busy until the
            // resulting request finishes or fails.
            alertDialogBuilder.setCancelable(false);

            final List<String> hDevices = devices;
            final CharSequence[] cs = getDeviceNamesCharSequence(devices);

            Button btDev0 = (Button) promptView.findViewById(R.id.btnDevice0);
            btDev0.setText(cs[0]);
            // The tag keeps the full entry, including the part after '|', and that full string is
            // what changeDeviceList receives.
            btDev0.setTag(hDevices.get(0));

            Button btDev1 = (Button) promptView.findViewById(R.id.btnDevice1);
            btDev1.setText(cs[1]);
            btDev1.setTag(hDevices.get(1));

            Button btDev2 = (Button) promptView.findViewById(R.id.btnDevice2);
            btDev2.setText(cs[2]);
            btDev2.setTag(hDevices.get(2));

            final AlertDialog alertD = alertDialogBuilder.create();

            View.OnClickListener btClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    String choosedDevName = ((Button) v).getTag().toString();

                    // The reply is handled like a login reply, so it may again yield a device list
                    // or the final state.
                    vdaAPIManager.changeDeviceList(choosedDevName).setOnRequestStateChange(new APIRequestController.OnRequestStateChange() {
                        @Override
                        public void onRequestStarted(APIRequestVDA request) {
                        }

                        @Override
                        public void onRequestFinished(APIResponseVDA response) {
                            didFinishLoginWithState(response);
                        }

                        @Override
                        public void onRequestError(APIRequestVDA request, String error) {
                            vdaRequestError(request, error);
                        }

                        @Override
                        public void onRequestCancel(APIResponseVDA request) {
                        }
                    }).execute();

                    // Dismissed right after execute is called, not when the reply arrives.
                    alertD.dismiss();
                }
            };

            btDev0.setOnClickListener(btClickListener);
            btDev1.setOnClickListener(btClickListener);
            btDev2.setOnClickListener(btClickListener);

            alertD.show();
        } else {
            showAlertDeviceListAsStandardDialog(devices);
        }
    }

    /**
     * List dialog for any number of devices; the chosen index maps back to the full entry at the
     * same position.
     */
    public void showAlertDeviceListAsStandardDialog(List<String> devices) {

        Log.i(LOGGER_TAG, devices.toString());
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        TextView textView = new TextView(this);
        textView.setText(R.string.toomanylogins);
        textView.setPadding(10, 10, 10, 10);
        textView.setTextColor(0xFF999999);
        textView.setGravity(Gravity.CENTER);

        builder.setCustomTitle(textView);

        final List<String> hDevices = devices;
        final CharSequence[] cs = getDeviceNamesCharSequence(devices);

        builder.setItems(cs, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

                vdaAPIManager.changeDeviceList(hDevices.get(which)).setOnRequestStateChange(new APIRequestController.OnRequestStateChange() {
                    @Override
                    public void onRequestStarted(APIRequestVDA request) {}

                    @Override
                    public void onRequestFinished(APIResponseVDA response) {
                        didFinishLoginWithState(response);
                    }

                    @Override
                    public void onRequestError(APIRequestVDA request, String error) {
                        vdaRequestError(request, error);
                    }

                    @Override
                    public void onRequestCancel(APIResponseVDA request) {}
                }).execute();
            }
        });

        // Cancelling ends the attempt by returning to idle; without this the busy state and the
        // spinner would remain.
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                setLoginProgressState(LoginState.LS_IDLE);
            }
        });

        builder.setTitle("Example E-Learning");

        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Final step of every login path: parses a login or device-change reply. A device list opens
     * the chooser and leaves loginState busy; a state result ends the attempt.
     */
    public void didFinishLoginWithState(APIResponseVDA response) {

        new APIParserVDA().parseLoginResponse(response, new APIParserVDA.OnParserLogin() {
            @Override
            public void completedDeviceList(List<String> devices) {
                showAlertDeviceList(devices);
            }

            @Override
            public void completedState(LoginCredentialsModel credentials, String state, ArrayList<WBTModel> wbtList) {

                // Success requires both "true" and a WBT list; the credentials are saved and the
                // login hash is set before MainActivity starts.
                if (state != null && state.equals("true") && wbtList != null) {
                    saveLogin(credentials.username, credentials.password);
                    Log.i(LOGGER_TAG, wbtList.toString());
                    LoginCredentialsModel.setLoginHash(credentials.username, credentials.password);
                    showMainActivity(wbtList);
                } else if (state != null && state.equals("false")) {
                    showLoginFailedAlert(getString(R.string.wrong_login_error));
                    logoutUserAndRefreshGui();
                } else {
                    showLoginFailedAlert(getString(R.string.server_not_reachable));
                }

                // Reached after every state outcome, success included, so a return to this screen
                // accepts a new login.
                setLoginProgressState(LoginState.LS_IDLE);
            }
        });
    }

    /**
     * Only login, first-init and device-change errors are shown and reset the state; errors from
     * other request types are ignored here.
     */
    public void vdaRequestError(APIRequestVDA requestVDA, String error) {

        if (requestVDA.type == APIRequestVDAType.ART_LOGIN || requestVDA.type == APIRequestVDAType.ART_FIRST_INIT
                || requestVDA.type == APIRequestVDAType.ART_CHANGE_DEVICE_LIST) {
            showLoginFailedAlert(error);
            setLoginProgressState(LoginState.LS_IDLE);
        }
    }
}
