/*
 * Decides where course data is stored and asks the user to pick among storage locations. The
 * Context sits in a static field set by the constructor, so the static getters depend on an
 * instance existing: getFilePath returns the app's files directory, or "" before any instance
 * exists, while savePathForWBTs follows the stored preference. checkSaveLocation is the entry
 * point: it reads "FreiwerkPreferences", then stores the default when only one location exists,
 * asks the user when there are several, or rechecks a saved custom path. It always ends with
 * refreshSavePath. The alerts' OK buttons call checkSaveLocation again, so the choice repeats
 * until a usable folder is saved.
 */
package de.selnoro.freiwerkelearning.datamanager;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.support.v7.app.AlertDialog;
import android.util.Log;

import de.selnoro.freiwerkelearning.R;

import java.io.File;
import java.util.Map;

public class SavePathManager
{
    /**
     * Static and shared by all instances; each new SavePathManager replaces it.
     */
    private static Context mContext;
    /**
     * Holds the "[default]" marker until refreshSavePath replaces it with a real path.
     */
    private static String savePathForWBTs = "[default]";

    public static String getFilePath()
    {
        return mContext != null ? mContext.getFilesDir().getPath() : "";
    }

    public SavePathManager(Context context)
    {
        mContext = context;
    }

    /**
     * Shown when the chosen folder can't be created. Because the selection flag is still false, OK
     * leads back to the location choice when several locations exist; this dialog is cancelable,
     * and cancelling skips that recheck.
     */
    public void showCantWriteToStorageAlert()
    {
        AlertDialog.Builder dlgBuilder = new AlertDialog.Builder(mContext);
        dlgBuilder.setTitle(R.string.alert_default_title);
        dlgBuilder.setMessage(mContext.getString(R.string.alert_cant_write));
        dlgBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialogInterface, int i)
            {
                checkSaveLocation();
            }
        });
        dlgBuilder.create().show();
    }

    /**
     * Not cancelable, so the user must press OK, which runs checkSaveLocation again after the flag
     * was cleared.
     */
    public void showSavePathNotFound()
    {
        AlertDialog.Builder dlgBuilder = new AlertDialog.Builder(mContext);
        dlgBuilder.setCancelable(false);
        dlgBuilder.setTitle(R.string.alert_default_title);
        dlgBuilder.setMessage(mContext.getString(R.string.alert_save_path_not_found));
        dlgBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialogInterface, int i)
            {
                checkSaveLocation();
            }
        });
        dlgBuilder.create().show();
    }

    public static String getSavePath()
    {
        return savePathForWBTs;
    }

    public void refreshSavePath()
    {
        SharedPreferences sp= mContext.getApplicationContext().getSharedPreferences("FreiwerkPreferences", Context.MODE_PRIVATE);
        // A missing preference reads as "", which is not the marker, so savePathForWBTs becomes
        // "".
        String savePath = sp.getString("savePath", "");

        // The marker maps to getFilesDir(), the same directory that getFilePath returns.
        if (savePath.equals("[default]"))
        {
            savePathForWBTs = mContext.getFilesDir().toString();
        }
        else
        {
            savePathForWBTs = savePath;
        }
    }

    public void checkSaveLocation()
    {
        SharedPreferences sp = mContext.getApplicationContext().getSharedPreferences("FreiwerkPreferences", Context.MODE_PRIVATE);
        boolean hasSelectedSaveLocation = sp.getBoolean("hasSelectedSaveLocation", false);
        Map<String, File> allStorageLocs = ExternalStorage.getAllStorageLocations();
        // More than one storage location means the user has a real choice.
        Boolean canChoosePath = allStorageLocs.keySet().size() > 1;

        if (!hasSelectedSaveLocation)
        {
            if (canChoosePath) // Ask user where to save data:
            {
                showSaveLocationAlert();
            }
            else // User doesn't need to set the save location:
            {
                // With a single location, the default marker is stored and marked as chosen
                // without a dialog; commit writes synchronously.
                SharedPreferences.Editor editor = sp.edit();
                editor.putString("savePath","[default]");
                editor.putBoolean("hasSelectedSaveLocation", true);
                editor.commit();
            }
        }
        else // Check if saved save Location is still valid
        {
            String savePath = sp.getString("savePath", "");
            // Only custom paths are checked; the default marker always stays valid.
            if (!savePath.equals("[default]"))
            {
                File f = new File(savePath);
                // The saved folder may have disappeared, for example a removed card, or it may no
                // longer be writable or no longer be a directory.
                if (!f.exists() || !f.canWrite() || !f.isDirectory())
                {
                    // OK then checks again and offers the choice (or the default) anew
                    sp.edit().putBoolean("hasSelectedSaveLocation", false).commit();
                    showSavePathNotFound();
                }
            }
        }
        // Runs right after a dialog opens and before the user picks, so it reflects the previously
        // stored value; the item click handler calls it again after saving.
        refreshSavePath();
    }

    /**
     * Returns rootPath + "/de.selnoro.freiwerkelearning.lfs", or null if it can't be created. A folder
     * that exists but is not writable also gives null, since mkdirs then returns false.
     */
    private String createSavePathFolder(String rootPath)
    {
        String freiwerkFolderPath = rootPath + "/" + "de.selnoro.freiwerkelearning.lfs";

        File freiwerkFolder = new File(freiwerkFolderPath);

        // An existing, writable folder is returned as it is, without mkdirs.
        if (!freiwerkFolder.exists() || !freiwerkFolder.canWrite())
        {
            if (!freiwerkFolder.mkdirs())
            {
                freiwerkFolderPath = null;
            }
        }
        return freiwerkFolderPath;
    }

    public void showSaveLocationAlert()
    {
        Map<String, File> allStorageLocs = ExternalStorage.getAllStorageLocations();

        // Two parallel arrays filled at the same index k, so the dialog's which index selects the
        // matching path in locations.
        final CharSequence[] locationsInfo = new CharSequence[allStorageLocs.keySet().size()];
        final CharSequence[] locations = new CharSequence[allStorageLocs.keySet().size()];
        int k = 0;
        for(String sName: allStorageLocs.keySet())
        {
            // Only the "externalSdCard" entry shows its path in the label; every other key is
            // labelled as internal memory.
            if (sName.equals("externalSdCard"))
                locationsInfo[k] = mContext.getString(R.string.external_sdcard) + " (" + allStorageLocs.get(sName).toString()  + ")";
            else
                locationsInfo[k] = mContext.getString(R.string.internal_memory);

            locations[k] = allStorageLocs.get(sName).toString();
            k++;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setCancelable(false);
        builder.setTitle(mContext.getString(R.string.alert_title_choose_savepath));

        builder.setItems(locationsInfo, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                SharedPreferences sp = mContext.getApplicationContext().getSharedPreferences("FreiwerkPreferences", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = sp.edit();
                Log.e("value is", "" + which);
                String rootPath = locations[which].toString();

                // The stored savePath is the app subfolder under the chosen root, not the root
                // itself.
                String savePath = createSavePathFolder(rootPath);

                if (savePath != null)
                {
                    editor.putString("savePath",savePath);
                    editor.putBoolean("hasSelectedSaveLocation", true);
                    editor.commit(); // commit changes
                    refreshSavePath(); // update current save path
                }
                else // can't write!
                {
                    showCantWriteToStorageAlert();
                }
            }

        });
        builder.show();
    }
}
