/*
 * Downloads one URL into a file under the app's files directory on a background thread, then
 * reports back on the main thread through AssetUpdater.onFileDownloaded. The downloadUrl field
 * carries the URL from downloadFile to notifyDownloaded and is null when the download failed, so
 * the updater can tell the two cases apart.
 */
package com.sydelio.weatherroute;

import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

class FileDownloader extends AsyncTask<String, Void, Void> {
    private String downloadUrl;
    private final AssetUpdater assetUpdater;
    private final String relativePath;

    FileDownloader(AssetUpdater assetUpdater, String relativePath) {
        this.assetUpdater = assetUpdater;
        this.relativePath = relativePath;
    }

    @Override
    protected Void doInBackground(String... strings) {
        downloadFile(strings);
        return null;
    }

    @Override
    public void onPostExecute(Void result) {
       notifyDownloaded(result);
    }

    protected Void downloadFile(String... strings) {
        try {
            byte[] data = new byte[1024];
            int count;

            // Only the first argument is used; a malformed URL throws before downloadUrl is set,
            // so it stays null.
            URL url = new URL(strings[0]);

            URLConnection conn = url.openConnection();
            downloadUrl = strings[0];
            conn.connect();
            File outputPath = new File(assetUpdater.getActivity().getFilesDir(), relativePath);
            // Creates parent folders such as staging/static before the file is opened.
            outputPath.getParentFile().mkdirs();

            try (InputStream input = new BufferedInputStream(conn.getInputStream(), 8192);
                 OutputStream output = new FileOutputStream(outputPath)) {
                while ((count = input.read(data)) != -1) {
                    output.write(data, 0, count);
                }
                output.flush();
            }
            Log.i("FileDownloader", "File written: " + outputPath.getAbsolutePath());
            return null;
        } catch (Exception e) {
            Log.e("Error: ", e.toString(), e);
            // A failed file is not reported to the updater as downloaded.
            downloadUrl = null;
        }
        return null;
    }

    public void notifyDownloaded(Void result) {
        assetUpdater.onFileDownloaded(downloadUrl);
    }
}
