/*
 * Callbacks an asynchronous task uses for its start and its outcome.
 */
package xrb21.chat.dokter.utility.interfaces;

public interface OnAsyncTaskListener {
    public void onTaskComplete(boolean success, String message);
    public void onTaskBegin();
}
