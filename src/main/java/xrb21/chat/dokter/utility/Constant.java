/*
 * Shared string constants: the server base address, the paths derived from it, and the JSON key
 * names read from replies.
 */
package xrb21.chat.dokter.utility;

public class Constant {

    /**
     * The base address can be overridden through the chatdokter.server system property.
     */
    public static final String SERVER = System.getProperty("chatdokter.server", "http://203.0.113.10/");
    /**
     * Plain concatenation, so SERVER must end with a slash for the android/ segment to join
     * correctly.
     */
    public static final String URL = SERVER + "android/";
    public static final String FOLDER_IMAGES = "images/";
    public static final String BROADCAST_FRIENDLIST_USER_IMAGE = "broadcast_friendlist_user_image";

    // JSON
    public static final String DATA = "data";
    public static final String PATH = "path";
    public static final String ID = "id";
    public static final String NAME = "name";
    public static final String CONTENT = "content";
    public static final String VALUE = "value";
    public static final String IMAGE = "image";
    public static final String SUCCESS = "success";
    public static final String MESSAGE = "message";

}
