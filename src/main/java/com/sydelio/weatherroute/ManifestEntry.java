/*
 * Pairs a manifest base with a path and carries a downloaded flag that only changes from false to
 * true, through markDownloaded.
 */
package com.sydelio.weatherroute;

class ManifestEntry {

    private boolean downloaded = false;

    public final String base;

    public final String path;

    ManifestEntry(String base, String path) {
        this.base = base;
        this.path = path;
    }

    public boolean isDownloaded() { return downloaded; }
    public void markDownloaded() { downloaded = true; }

}
