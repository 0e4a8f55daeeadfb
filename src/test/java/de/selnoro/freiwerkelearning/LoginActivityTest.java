package de.selnoro.freiwerkelearning;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import org.junit.Test;

public class LoginActivityTest extends PortalTestBase {

    @Test
    public void startShowsLoginFields() {
        LoginActivity activity = startLoginActivity();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tf_username).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tf_password).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.button_continue).getVisibility());
    }

    @Test
    public void loginOpensCourseList() throws Exception {
        LoginActivity activity = startLoginActivity();
        enterCredentials(activity, "anna", "lernen2024");
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
        assertNotNull(intent.getBundleExtra("bundle"));
    }
}
