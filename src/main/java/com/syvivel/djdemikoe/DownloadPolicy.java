package com.syvivel.djdemikoe;

/**
 * No setting limits downloads, so both are always allowed.
 */
public final class DownloadPolicy {

    private DownloadPolicy() {
    }

    public static boolean canDownload() {
        return true;
    }

    public static boolean isAutoDownloadAllowed() {
        return true;
    }
}
