package xrb21.chat.dokter.utility;

import android.content.Context;
import android.os.Environment;

import java.io.File;

/**
 * The app's picture folder on the external storage, created when this is made, and the one
 * temporary JPEG in it that the camera writes into and the edit screens read back.
 */
public class FileUtility {

    private static final String TEMP_JPG = "temp_photo.jpg";

    private File folder;

    public FileUtility(Context context) {
        folder = new File(Environment.getExternalStorageDirectory(), "pictures/chatdokter");
        if (!folder.exists()) {
            folder.mkdirs();
        }
    }

    public File getTempJpgImageFile() {
        return new File(folder, TEMP_JPG);
    }
}
