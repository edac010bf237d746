/*
 * Holds one shared string constant, TAG, with the value RssApp.
 */
package xrb21.chat.dokter.rss;

public class Constants {

    public static final String TAG = "RssApp";

}
