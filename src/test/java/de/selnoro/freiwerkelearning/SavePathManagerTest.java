package de.selnoro.freiwerkelearning;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.widget.ListView;
import android.widget.TextView;

import de.selnoro.freiwerkelearning.datamanager.SavePathManager;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.stream.Stream;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SavePathManagerTest {

    /** surefire names this folder in SECONDARY_STORAGE; it is a storage only while it exists */
    private final File card = new File(System.getenv("SECONDARY_STORAGE"));

    @After
    public void removeCard() throws IOException {
        if (!card.exists())
            return;
        try (Stream<Path> files = Files.walk(card.toPath())) {
            files.sorted(Comparator.reverseOrder()).forEach(path -> path.toFile().delete());
        }
    }

    @Test
    public void theChosenStorageGetsTheAppFolder() {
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
    public void aStoredFolderThatIsGoneBringsTheNotFoundAlertAndThenANewChoice() {
        RuntimeEnvironment.getApplication().getSharedPreferences("FreiwerkPreferences", Context.MODE_PRIVATE).edit()
                .putBoolean("hasSelectedSaveLocation", true).putString("savePath", "/removed-card/de.selnoro.freiwerkelearning.lfs").commit();
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();

        AlertDialog alert = (AlertDialog) ShadowDialog.getLatestDialog();
        TextView message = alert.findViewById(android.R.id.message);
        assertEquals(activity.getString(R.string.alert_save_path_not_found), message.getText().toString());
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // one storage only: OK settles on the default instead of the same alert again
        assertEquals("[default]", activity.getSharedPreferences("FreiwerkPreferences", Context.MODE_PRIVATE).getString("savePath", null));
        assertEquals(activity.getFilesDir().toString(), SavePathManager.getSavePath());
    }
}
