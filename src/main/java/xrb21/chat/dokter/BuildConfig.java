package xrb21.chat.dokter;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
