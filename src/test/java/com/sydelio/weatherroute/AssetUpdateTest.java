/*
 * Covers the asset update path: a manifest with a version line and "base,path" entries is parsed,
 * newer files are downloaded into staging, and prepareAssets on the next launch copies staging
 * over release. A local HttpServer serves the files; downloads run as AsyncTasks, so tests either
 * poll for the result or run the executor inline. Paths that leave the files tree are refused,
 * both in manifest entries and inside zip entries.
 */
package com.sydelio.weatherroute;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

public class AssetUpdateTest extends HostedApp {

    /**
     * Builds an in-memory zip with one entry holding the text as UTF-8; closing the stream writes
     * the zip's directory before the bytes are taken.
     */
    private static byte[] zip(String name, String text) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry(name));
            zip.write(text.getBytes(StandardCharsets.UTF_8));
        }
        return bytes.toByteArray();
    }

    /**
     * Parses manifest text from a stream, as the downloader does.
     */
    private static Manifest manifest(String text) throws IOException {
        return Manifest.parse(new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)));
    }

    /**
     * Answers every request on the path with status 200, the exact body length and the body.
     */
    private static void serve(HttpServer server, String path, byte[] body) {
        server.createContext(path, exchange -> {
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) { out.write(body); }
        });
    }

    @Test
    public void newerManifestDownloadsIntoStagingAndTheNextLaunchPromotesIt() throws Exception {
        // Port 0 lets the system pick a free port, which is read back to build the base URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        // Entry URLs are just the base, yet the files are served under update/android/manifest/,
        // so the download URL has to be built from base, that folder and the entry path.
        serve(server, "/manifest.txt", ("605\n" + base + ",index.html\n" + base + ",pack.zip\n").getBytes(StandardCharsets.UTF_8));
        serve(server, "/update/android/manifest/index.html", "<html>605</html>".getBytes(StandardCharsets.UTF_8));
        serve(server, "/update/android/manifest/pack.zip", zip("static/app.css", "body{}"));
        server.start();
        try {
            launch(true);
            ready();
            // The download runs in the background, so the loop polls up to 200 times at 50 ms,
            // about 10 seconds, idling the main looper so queued callbacks can run.
            new ManifestDownloader(new AssetUpdater(activity)).execute(base + "manifest.txt");
            File staged = new File(activity.getFilesDir(), "staging/version.txt");
            for (int i = 0; i < 200 && !(staged.exists() && read(staged).equals("605")); i++) {
                Thread.sleep(50);
                idle();
            }
            assertEquals("605", read(staged));
            assertEquals("body{}", read(new File(activity.getFilesDir(), "staging/static/app.css")));
            assertTrue(pushed("notifyStagingVersion(605)"));

            // The second launch runs prepareAssets, which promotes staged 605 over the release.
            launch(true);
            assertEquals("605", read(new File(activity.getFilesDir(), "release/version.txt")));
            assertEquals("<html>605</html>", read(new File(activity.getFilesDir(), "release/index.html")));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void failedDownloadLeavesTheStagingVersionUnwritten() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.start();
        try {
            launch(true);
            // Runs AsyncTask work inline so the download has finished before the check; the server
            // has no handlers, so fetching index.html fails.
            ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
            new AssetUpdater(activity).applyManifest(manifest("605\nhttp://127.0.0.1:" + server.getAddress().getPort() + "/,index.html\n"));
            idle();
            // A failed download must not write the staging version.
            assertFalse(new File(activity.getFilesDir(), "staging/version.txt").exists());
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void prepareAssetsPromotesNewerStagingThenKeepsTheUpToDateRelease() throws Exception {
        launch(true);
        File files = activity.getFilesDir();
        // Staging at 700 is newer than the launched release, so prepareAssets copies it to release
        // and returns 700.
        Files.write(new File(files, "staging/version.txt").toPath(), "700".getBytes(StandardCharsets.UTF_8));
        Files.write(new File(files, "staging/index.html").toPath(), "<html>700</html>".getBytes(StandardCharsets.UTF_8));
        assertEquals(700, new AssetUpdater(activity).prepareAssets());
        assertEquals("<html>700</html>", read(new File(files, "release/index.html")));
        // Cleared so the check below sees only the second call's log.
        ShadowLog.clear();
        // Release and staging now both hold 700, so nothing is copied and the up-to-date message
        // is logged.
        assertEquals(700, new AssetUpdater(activity).prepareAssets());
        assertTrue(ShadowLog.getLogsForTag("AssetUpdater").stream().anyMatch(log -> log.msg.equals("Assets are up to date")));
    }

    @Test
    public void manifestParseReadsTheVersionLineAndSkipsMalformedLines() throws IOException {
        Manifest parsed = manifest("605\nhttp://a/,index.html\nbroken\nhttp://a/,x,y\n");
        assertEquals(605, parsed.version);
        assertEquals(1, parsed.entries.size());
        assertEquals("index.html", parsed.entries.get(0).path);
        // A version line that is not a number yields -1.
        assertEquals(-1, manifest("v605\n").version);
    }

    @Test
    public void applyManifestRefusesEscapesAndDownloadsNothingWhenNotNewer() throws Exception {
        launch(true);
        File files = activity.getFilesDir();
        AssetUpdater updater = new AssetUpdater(activity);
        // An entry path containing ".." is refused with IOException.
        assertThrows(IOException.class, () -> updater.applyManifest(manifest("700\nhttp://a/,../index.html\n")));

        // Places a zip in staging by hand whose single entry points one folder up.
        try (FileOutputStream out = new FileOutputStream(new File(files, "staging/evil.zip"))) {
            out.write(zip("../evil.txt", "evil"));
        }
        // 604 is not newer than the staged 604, so nothing is downloaded and the staged index.html
        // from launch remains.
        updater.applyManifest(manifest("604\nhttp://a/,evil.zip\n"));
        assertTrue(new File(files, "staging/index.html").exists());
        // Unpacking the zip as if just downloaded throws SecurityException for the "../" entry,
        // and no file appears one folder above staging.
        assertThrows(SecurityException.class, () -> updater.onFileDownloaded("http://a/update/android/manifest/evil.zip"));
        assertFalse(new File(files, "evil.txt").exists());
    }
}
