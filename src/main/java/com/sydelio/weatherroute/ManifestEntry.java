package com.sydelio.weatherroute;

class ManifestEntry {

    private boolean downloaded = false;

    public final String name;

    public final String path;

    ManifestEntry(String name, String path) {
        this.name = name;
        this.path = path;
    }

    public boolean isDownloaded() { return downloaded; }
    public void markDownloaded() { downloaded = true; }

}
