/*
 * Holds one course's player state as string fields reached through dotted keys, and stores the
 * whole object with Java serialization in the app's files directory. The file name is the login
 * hash, then wbtData.wbtKey, then ".jsdml". save2File builds that name and records it in
 * tempFilePath, loadFromFile rebuilds the same name and sets tempFilePath again, and
 * save2TempFilePath writes back to that recorded path. Static parse helpers turn stored strings
 * into numbers with a fallback default, and the typed getters build on them. getRelevantJSONData
 * copies four cmi.* values into a JSONObject.
 */
package de.selnoro.freiwerkelearning.datamanager;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class JSDataModel implements Serializable
{
    /**
     * Path of the last file written by save2File or read by loadFromFile; save2TempFilePath writes
     * only while it is non-null.
     */
    public String tempFilePath;
    /**
     * Supplies wbtKey for the file name and version for the read-only "vda.version" key; neither
     * save method writes without it and its wbtKey.
     */
    public WBTModel wbtData;
    public boolean isFirstInit = true;
    /**
     * Every value is kept as a string; fields the constructor does not set start as null, and
     * getValue returns null for them.
     */
    public String wbtDuration, wbtCurrentTime, wbtTime, wbtFirstScene, wbtLastScene, wbtThumbVisible, wbtBtnAudiotextActive,
    wbtBtnPrintActive, wbtLastAccess, wbtLesson, wbtSessionTime, wbtPlayflag, cmiSessionTime, cmiCoreExit, cmiCoreLessonLocation,
    cmiCoreLessonStatus, cmiSuspendData, masteryScore;

    /**
     * Only the cmi fields and masteryScore get starting values; the wbt fields stay null until
     * setValue or a loaded file fills them.
     */
    public JSDataModel()
    {
        cmiSessionTime = "0";
        cmiCoreExit = "suspend";
        cmiCoreLessonLocation = "0_0_0";
        cmiCoreLessonStatus = "incomplete";
        cmiSuspendData = "";
        masteryScore = "0";
    }

    public String getValue(String key)
    {
        // Keys are compared exactly and case-sensitively, and an unknown key yields null;
        // "vda.version" is read from wbtData and has no matching branch in setValue.
        return  key.equals("wbt.duration") ? wbtDuration :
                key.equals("wbt.currentTime") ? wbtCurrentTime :
                key.equals("wbt.time") ? wbtTime :
                key.equals("wbt.firstScene") ? wbtFirstScene :
                key.equals("wbt.lastScene") ? wbtLastScene :
                key.equals("wbt.thumbVisible") ? wbtThumbVisible :
                key.equals("wbt.btnAudiotextActive") ? wbtBtnAudiotextActive :
                key.equals("wbt.btnPrintActive") ? wbtBtnPrintActive :
                key.equals("wbt.lastaccess") ? wbtLastAccess :
                key.equals("wbt.lesson") ? wbtLesson :
                key.equals("wbt_session_time") ? wbtSessionTime :
                key.equals("wbt.playflag") ? wbtPlayflag :
                key.equals("cmi.core.exit") ? cmiCoreExit :
                key.equals("cmi.core.lesson_location") ? cmiCoreLessonLocation :
                key.equals("cmi.core.lesson_status") ? cmiCoreLessonStatus :
                key.equals("cmi.suspend_data") ? cmiSuspendData :
                key.equals("masteryscore") ? masteryScore :
                key.equals("vda.version") ? wbtData.version : null;
    }

    /**
     * A key that matches no branch is ignored without error; the keys must match the spelling used
     * in getValue, including the underscore form "wbt_session_time".
     */
    public void setValue(String key, String value)
    {
        if (key.equals("wbt.duration"))
            wbtDuration = value;
        if (key.equals("wbt.currentTime"))
            wbtCurrentTime = value;
        if (key.equals("wbt.time"))
            wbtTime = value;
        if (key.equals("wbt.firstScene"))
            wbtFirstScene = value;
        if (key.equals("wbt.lastScene"))
            wbtLastScene = value;
        if (key.equals("wbt.thumbVisible"))
            wbtThumbVisible = value;
        if (key.equals("wbt.btnAudiotextActive"))
            wbtBtnAudiotextActive = value;
        if (key.equals("wbt.btnPrintActive"))
            wbtBtnPrintActive = value;
        if (key.equals("wbt.lastaccess"))
            wbtLastAccess = value;
        if (key.equals("wbt.lesson"))
            wbtLesson = value;
        if (key.equals("wbt_session_time"))
            wbtSessionTime = value;
        if (key.equals("wbt.playflag"))
            wbtPlayflag = value;
        if (key.equals("cmi.core.exit"))
            cmiCoreExit = value;
        if (key.equals("cmi.core.lesson_location"))
            cmiCoreLessonLocation = value;
        if (key.equals("cmi.core.lesson_status"))
            cmiCoreLessonStatus = value;
        if (key.equals("cmi.suspend_data"))
            cmiSuspendData = value;
        if (key.equals("masteryscore"))
            masteryScore = value;
    }

    public static Long getLong(String value)
    {
        return getLong(value, 0L);
    }

    /**
     * A null or unparsable value returns defaultValue; "12a" and a value beyond the long range
     * both throw NumberFormatException inside and give the default, 0L through the one-argument
     * overload.
     */
    public static Long getLong(String value, Long defaultValue)
    {
        Long returnValue = defaultValue;

        if (value != null)
        {
            try
            {
                returnValue = Long.parseLong(value);
            }
            catch (NumberFormatException e)
            {
            }
        }

        return returnValue;
    }

    public static Integer getInt(String value)
    {
        return getInt(value, 0);
    }

    /**
     * Same fallback as getLong; "3000000000" exceeds the int range, so it returns the default
     * instead of a number.
     */
    public static Integer getInt(String value, Integer defaultValue)
    {
        Integer returnValue = defaultValue;

        if (value != null)
        {
            try
            {
                returnValue = Integer.parseInt(value);
            }
            catch (NumberFormatException e)
            {
            }
        }

        return returnValue;
    }

    public static Double getDouble(String value)
    {
        return getDouble(value, 0.0);
    }

    /**
     * Double.parseDouble trims surrounding whitespace and accepts exponents, so " 1.5e2 " gives
     * 150.0; anything else unparsable returns the default.
     */
    public static Double getDouble(String value, Double defaultValue)
    {
        Double returnValue = defaultValue;

        if (value != null)
        {
            try
            {
                returnValue = Double.parseDouble(value);
            }
            catch (NumberFormatException e)
            {
            }
        }

        return returnValue;
    }

    /**
     * When wbtDuration is the word "ended", the value comes from wbtCurrentTime instead: duration
     * "ended" and current time "42.5" give 42.5. Null or empty gives 0.0.
     */
    public Double getWbtDuration()
    {
        Double duration = 0.0;
        if (wbtDuration != null && wbtDuration.length() > 0)
        {
            if (wbtDuration.equals("ended"))
                duration = getDouble(wbtCurrentTime);
            else
                duration = getDouble(wbtDuration);
        }
        return duration;
    }

    public Double getWbtSessionTime()
    {
        Double sessionTime = 0.0;
        if (wbtSessionTime != null && wbtSessionTime.length() > 0)
            sessionTime = getDouble(wbtSessionTime);
        return sessionTime;
    }

    public Double getWbtCurrentTime()
    {
        Double currentTime = 0.0;
        if (wbtCurrentTime != null && wbtCurrentTime.length() > 0)
            currentTime = getDouble(wbtCurrentTime);
        return currentTime;
    }

    public Double getWbtTime()
    {
        Double time = 0.0;
        // Expects exactly five characters in "mm:ss" form; the separator at index 2 is not
        // checked. "02:30" gives 2 * 60 + 30 = 150.0, any other length gives 0.0, and a
        // non-numeric part counts as 0.0.
        if (wbtTime != null && wbtTime.length() == 5)
        {
            Double minutes = getDouble(wbtTime.substring(0, 2));
            Double seconds = getDouble(wbtTime.substring(3, 5));
            time = minutes * 60 + seconds;
        }
        return time;
    }

    public boolean getWbtLastScene()
    {
        // Only the exact lowercase string "true" counts; "True" or null gives false.
        boolean lastScene = wbtLastScene != null && wbtLastScene.equals("true");
        return lastScene;
    }

    public void refreshLastAccess()
    {
        // Milliseconds divided by 1000 give whole seconds as a decimal string, e.g. 5999 ms
        // becomes "5"; the model is then saved right away.
        wbtLastAccess = String.valueOf(new Date().getTime() / 1000);
        save2File();
    }

    /**
     * Returns false without writing when wbtData or its wbtKey is missing; the name matches the
     * one loadFromFile looks for.
     */
    public boolean save2File()
    {
        String path = SavePathManager.getFilePath();
        if (wbtData != null && wbtData.wbtKey != null)
        {
            try
            {
                String filepath = path + "/" +  LoginCredentialsModel.loginHash() + wbtData.wbtKey + ".jsdml";
                // Set before the write, so tempFilePath holds this name even if the write then
                // fails.
                tempFilePath = filepath;
                FileOutputStream fos = new FileOutputStream(filepath);
                ObjectOutputStream out = new ObjectOutputStream(fos);
                out.writeObject(this);
                out.close();
                return true;

            }
            catch(Exception ex)
            {
                ex.printStackTrace();
                // The log shows the directory, not the full file name.
                Log.e("JSDataModel", "JSDataModel couldn't be saved: " + path);
            }
        }
        return false;
    }

    /**
     * Reuses the recorded path without recomputing it, so a different login hash at this point
     * does not change the target file.
     */
    public boolean save2TempFilePath()
    {
        if (wbtData != null && wbtData.wbtKey != null && tempFilePath != null)
        {
            try
            {
                FileOutputStream fos = new FileOutputStream(tempFilePath);
                ObjectOutputStream out = new ObjectOutputStream(fos);
                out.writeObject(this);
                out.close();
                return true;

            }
            catch(Exception ex)
            {
                ex.printStackTrace();
                Log.e("JSDataModel", "JSDataModel couldn't be saved: " + tempFilePath);
            }
        }
        return false;
    }

    /**
     * Returns null when the file does not exist or when reading or casting fails.
     */
    public static JSDataModel loadFromFile(String wbtKey)
    {
        String path = SavePathManager.getFilePath();
        JSDataModel result = null;
        try
        {
            String filepath = path + "/" +  LoginCredentialsModel.loginHash() + wbtKey + ".jsdml";
            File file = new File(filepath);
            if (file.exists())
            {
                try (FileInputStream fis = new FileInputStream(file);
                     ObjectInputStream in = new ObjectInputStream(fis))
                {
                    // A file that holds another type throws ClassCastException, which the outer
                    // catch turns into a null result.
                    result = (JSDataModel) in.readObject();
                }
            }
            // The stored tempFilePath is replaced with the path just read, so later
            // save2TempFilePath calls write back to this file.
            if (result != null)
                result.tempFilePath = filepath;
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
        return result;
    }

    /**
     * The four names match keys that getValue and setValue accept. org.json's put removes the name
     * when the value is null, so a null field is left out.
     */
    public JSONObject getRelevantJSONData()
    {
        JSONObject jsonData = new JSONObject();
        try
        {
            jsonData.put("cmi.suspend_data", cmiSuspendData);
            jsonData.put("cmi.core.lesson_status", cmiCoreLessonStatus);
            jsonData.put("cmi.core.lesson_location", cmiCoreLessonLocation);
            jsonData.put("cmi.core.exit", cmiCoreExit);
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
        return jsonData;
    }
}
