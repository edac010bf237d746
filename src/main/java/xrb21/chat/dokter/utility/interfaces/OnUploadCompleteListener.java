/*
 * Callbacks reporting when an upload starts and its result.
 */
package xrb21.chat.dokter.utility.interfaces;

public interface OnUploadCompleteListener {
    public void onUploadComplete(boolean success, String message);
    public void onUploadBegin();
}
