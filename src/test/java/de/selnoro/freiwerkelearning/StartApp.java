package de.selnoro.freiwerkelearning;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import de.selnoro.freiwerkelearning.api.APIRequestVDA;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import vdaportal.PortalServer;

/**
 * Starts the app in its host (Robolectric) from the launcher activity the manifest declares, against the
 * portal stand-in of stubs/, and prints what the screen shows. Run: mvn -B -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        PortalServer portal = new PortalServer(new File("stubs/portal/data"), 0);
        try {
            Context context = RuntimeEnvironment.getApplication();
            Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(context.getPackageName());
            ResolveInfo info = context.getPackageManager().queryIntentActivities(launcher, 0).get(0);
            Activity activity = Robolectric.buildActivity(Class.forName(info.activityInfo.name).asSubclass(Activity.class), launcher).setup().get();
            APIRequestVDA.VDA_BASE_URL = portal.baseUrl();

            System.out.println("Launcher activity: " + info.activityInfo.name);
            System.out.println("Portal (stand-in): " + APIRequestVDA.VDA_BASE_URL);
            print(activity.getWindow().getDecorView());
        } finally {
            portal.stop();
        }
    }

    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE)
            return;
        String name = view.getId() > 0 ? view.getResources().getResourceEntryName(view.getId()) : "";
        if (view instanceof EditText)
            System.out.println("  [field " + name + "] hint: " + ((EditText) view).getHint());
        else if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            System.out.println("  [" + view.getClass().getSimpleName() + " " + name + "] " + ((TextView) view).getText());
        else if (view instanceof ImageView && ((ImageView) view).getDrawable() != null)
            System.out.println("  [image " + name + "] " + view.getResources().getResourceEntryName(
                    shadowOf(((ImageView) view).getDrawable()).getCreatedFromResId()));
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                print(((ViewGroup) view).getChildAt(i));
        }
    }
}
