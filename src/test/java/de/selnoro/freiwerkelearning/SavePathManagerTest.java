package de.selnoro.freiwerkelearning;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.support.v7.app.AlertDialog;
import android.widget.ListView;
import android.widget.TextView;

import de.selnoro.freiwerkelearning.datamanager.SavePathManager;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Runs in a surefire execution of its own, with SECONDARY_STORAGE naming a card folder under target/. */
@RunWith(RobolectricTestRunner.class)
public class SavePathManagerTest {

    @Test
    public void theChosenStorageGetsTheAppFolder() {
        File card = new File(System.getenv("SECONDARY_STORAGE"));
        card.mkdirs();
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();

        ListView choices = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        assertEquals(2, choices.getCount());
        assertEquals(activity.getString(R.string.internal_memory), choices.getItemAtPosition(0).toString());
        assertEquals(activity.getString(R.string.external_sdcard) + " (" + card + ")", choices.getItemAtPosition(1).toString());
        shadowOf(choices).performItemClick(1);

        File folder = new File(card, "de.selnoro.freiwerkelearning.lfs");
        assertTrue(folder.isDirectory());
        assertEquals(folder.toString(), activity.getSharedPreferences("FreiwerkPreferences", Context.MODE_PRIVATE).getString("savePath", null));
        assertEquals(folder.toString(), SavePathManager.getSavePath());
    }

    @Test
    public void aStoredFolderThatIsGoneBringsTheNotFoundAlert() {
        RuntimeEnvironment.getApplication().getSharedPreferences("FreiwerkPreferences", Context.MODE_PRIVATE).edit()
                .putBoolean("hasSelectedSaveLocation", true).putString("savePath", "/removed-card/de.selnoro.freiwerkelearning.lfs").commit();
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();

        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals(activity.getString(R.string.alert_save_path_not_found), message.getText().toString());
    }
}
