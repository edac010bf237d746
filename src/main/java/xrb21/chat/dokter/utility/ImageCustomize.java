package xrb21.chat.dokter.utility;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;

public class ImageCustomize {

    /**
     * Decodes the file sampled down by powers of two while both sides stay at least size pixels;
     * null when the file can't be read as an image.
     */
    public static Bitmap decodeFile(File f, int size) {
        if (f == null || !f.canRead()) {
            return null;
        }
        BitmapFactory.Options o = new BitmapFactory.Options();
        o.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(f.getAbsolutePath(), o);
        if (o.outWidth <= 0 || o.outHeight <= 0) {
            return null;
        }
        int scale = 1;
        while (o.outWidth / scale / 2 >= size && o.outHeight / scale / 2 >= size) {
            scale *= 2;
        }
        BitmapFactory.Options o2 = new BitmapFactory.Options();
        o2.inSampleSize = scale;
        return BitmapFactory.decodeFile(f.getAbsolutePath(), o2);
    }
}
