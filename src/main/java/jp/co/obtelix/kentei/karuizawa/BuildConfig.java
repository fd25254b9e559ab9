package jp.co.obtelix.kentei.karuizawa;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
