/*
 * Downloads the manifest at the URL in params[0] in the background, then hands it to
 * AssetUpdater.applyManifest on the main thread. Any download or parse error is logged and leaves
 * manifest null, and that null is still passed on.
 */
package com.sydelio.weatherroute;

import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

class ManifestDownloader extends AsyncTask<String, Void, Void> {

    private final AssetUpdater listener;
    /**
     * Written in doInBackground and read in onPostExecute; AsyncTask runs the second after the
     * first.
     */
    private Manifest manifest;

    public ManifestDownloader(AssetUpdater listener) {
        this.listener = listener;
    }

    @Override
    protected Void doInBackground(String... params) {
        try (InputStream inputStream = new URL(params[0]).openStream();
             InputStream buffer = new BufferedInputStream(inputStream, 8192)) {
            manifest = Manifest.parse(buffer);
        } catch (Exception err) {
            Log.e("ManifestDownloader", err.toString(), err);
        }
        return null;
    }

    @Override
    public void onPostExecute(Void v) {
        try {
            listener.applyManifest(manifest);
        } catch (IOException err) {
            Log.e("ManifestDownloader", err.toString(), err);
        }
    }

}
