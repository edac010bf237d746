package xrb21.chat.dokter.helpers;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.CursorLoader;
import android.database.Cursor;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.provider.MediaStore;

/**
 * Finds the file path behind a picked content Uri, from MediaStore's DATA column. Each method
 * returns null when the Uri has no such row or column.
 */
public class RealPathUtil {

    private static final String[] KOLOM = { MediaStore.Images.Media.DATA };

    /**
     * On 4.4 a document Uri ("image:123") is looked up by its id in the images table; any other
     * Uri is queried directly.
     */
    @SuppressLint("NewApi")
    public static String getRealPathFromURI_API19(Context context, Uri uri) {
        if (!DocumentsContract.isDocumentUri(context, uri)) {
            return getRealPathFromURI_BelowAPI11(context, uri);
        }
        String wholeID = DocumentsContract.getDocumentId(uri);
        String id = wholeID.substring(wholeID.indexOf(':') + 1);
        Cursor cursor = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                KOLOM, MediaStore.Images.Media._ID + "=?", new String[] { id }, null);
        return ambilPath(cursor);
    }

    @SuppressLint("NewApi")
    public static String getRealPathFromURI_API11to18(Context context, Uri contentUri) {
        CursorLoader cursorLoader = new CursorLoader(context, contentUri, KOLOM, null, null, null);
        return ambilPath(cursorLoader.loadInBackground());
    }

    public static String getRealPathFromURI_BelowAPI11(Context context, Uri contentUri) {
        return ambilPath(context.getContentResolver().query(contentUri, KOLOM, null, null, null));
    }

    private static String ambilPath(Cursor cursor) {
        if (cursor == null) {
            return null;
        }
        try {
            int kolom = cursor.getColumnIndex(KOLOM[0]);
            if (cursor.moveToFirst() && kolom >= 0) {
                return cursor.getString(kolom);
            }
            return null;
        } finally {
            cursor.close();
        }
    }
}
