package br.com.pelveno.dmf_autocom2013;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
