/*
 * Describes one course and travels between Android components as a Parcelable; it also rides
 * inside JSDataModel's Java serialization through Serializable. writeToParcel and readFromParcel
 * handle the seven strings and then isLoaded in the same order, so the two must change together.
 * The thumbnail accessors resolve an image file on disk.
 */
package de.selnoro.freiwerkelearning.datamanager;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;
import java.io.Serializable;

public class WBTModel implements Parcelable, Serializable
{
    public String id, wbtKey, name, description, version, thumbnailFilePath, masteryScore;
    public boolean isLoaded = false;

    public WBTModel() { }

    public WBTModel(Parcel in) { readFromParcel(in); }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeString(id);
        dest.writeString(wbtKey);
        dest.writeString(name);
        dest.writeString(description);
        dest.writeString(version);
        dest.writeString(thumbnailFilePath);
        dest.writeString(masteryScore);
        // A Parcel is written with the boolean as 1 or 0, and readFromParcel turns any non-zero
        // value back into true.
        dest.writeInt(isLoaded ? 1 : 0);
    }

    private void readFromParcel(Parcel in)
    {
        id = in.readString();
        wbtKey = in.readString();
        name = in.readString();
        description = in.readString();
        version = in.readString();
        thumbnailFilePath = in.readString();
        masteryScore = in.readString();
        isLoaded = in.readInt() != 0;
    }

    /**
     * The Parcelable machinery uses CREATOR to rebuild instances from a Parcel and to allocate
     * typed arrays.
     */
    public static final Creator<WBTModel> CREATOR = new Creator<WBTModel>()
    {
        @Override
        public WBTModel createFromParcel(Parcel in)
        {
            return new WBTModel(in);
        }

        @Override
        public WBTModel[] newArray(int size)
        {
            return new WBTModel[size];
        }
    };

    /**
     * Returns the path only while the file exists, otherwise null; unlike getThumbnail, it never
     * fills in a default path.
     */
    public String getThumbnailFilePath()
    {
        String result = null;
        if (thumbnailFilePath != null)
        {
            File imgFile = new File(thumbnailFilePath);
            if (imgFile.exists())
            {
                result = thumbnailFilePath;
            }
        }
        return result;
    }

    /**
     * With no path set, this falls back to filesDir/<id>.png and stores it in the field, so id "7"
     * gives ".../7.png". The result is null when the file is missing or BitmapFactory can't decode
     * it.
     */
    public Bitmap getThumbnail(Context context)
    {
        if (thumbnailFilePath == null)
            thumbnailFilePath = context.getFilesDir() + "/" + this.id +".png";

        File imgFile = new File(thumbnailFilePath);
        Bitmap result = null;

        if (imgFile.exists())
            result = BitmapFactory.decodeFile(imgFile.getAbsolutePath());

        return result;
    }
}
