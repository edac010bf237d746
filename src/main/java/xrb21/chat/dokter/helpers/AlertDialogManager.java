package xrb21.chat.dokter.helpers;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import xrb21.chat.dokter.R;

/**
 * Shows a message in a dialog with one OK button. status true shows successicon, false shows
 * erroricon, null shows no icon.
 */
public class AlertDialogManager {

    public void showAlertDialog(Context context, String title, String message, Boolean status) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(title);
        builder.setMessage(message);
        if (status != null) {
            builder.setIcon(status ? R.drawable.successicon : R.drawable.erroricon);
        }
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.create().show();
    }
}
