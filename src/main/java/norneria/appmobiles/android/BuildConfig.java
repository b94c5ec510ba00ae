package norneria.appmobiles.android;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
