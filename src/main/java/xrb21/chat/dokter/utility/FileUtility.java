package xrb21.chat.dokter.utility;

import android.content.Context;

import java.io.File;

import xrb21.chat.dokter.helpers.RbHelper;

/**
 * The one temporary JPEG in the app's picture folder (RbHelper.getFile), which the camera writes
 * into and the edit screens read back; the folder is created when this is made.
 */
public class FileUtility {

    private static final String TEMP_JPG = "temp_photo.jpg";

    private File tempJpg;

    public FileUtility(Context context) {
        tempJpg = RbHelper.getFile(TEMP_JPG);
        tempJpg.getParentFile().mkdirs();
    }

    public File getTempJpgImageFile() {
        return tempJpg;
    }
}
