package xrb21.chat.dokter;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import java.io.File;

import xrb21.chat.dokter.utility.FileUtility;

/**
 * Asks the camera for a photo into a temporary JPEG and answers RESULT_OK with its path in the
 * extra "filePath", or RESULT_CANCELED.
 */
public class AmbilPhotoActivity extends Activity {

    private static final int TAKE_PHOTO = 0;
    private File filePhoto;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        filePhoto = new FileUtility(this).getTempJpgImageFile();
        // when recreated, the camera is already open and answers to onActivityResult
        if (savedInstanceState == null) {
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(filePhoto));
            startActivityForResult(intent, TAKE_PHOTO);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == TAKE_PHOTO && resultCode == RESULT_OK) {
            Intent i = new Intent();
            i.putExtra("filePath", filePhoto.getAbsolutePath());
            setResult(RESULT_OK, i);
        } else {
            setResult(RESULT_CANCELED);
        }
        finish();
    }
}
