package com.alreria.partyline;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
