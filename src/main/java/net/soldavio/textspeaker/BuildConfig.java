package net.soldavio.textspeaker;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
