/*
 * Keeps two copies of the web assets under the app's files directory: release, which prepareAssets
 * sets up, and staging, which receives downloads. prepareAssets compares the integer in each
 * folder's version.txt. It then keeps release, promotes staging into release, or resets both from
 * the packaged assets at version 604. applyManifest checks the manifest's paths, records its
 * entries in pendingUpdates and, if the manifest is newer, clears staging and starts one
 * FileDownloader per entry. Each finished download calls onFileDownloaded, which marks its entry
 * and unpacks .zip files into staging. Once all entries are marked, it writes staging/version.txt
 * and tells the activity.
 */
package com.sydelio.weatherroute;

import android.app.Activity;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Scanner;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

// Download missing files using the update manifest.
class AssetUpdater {
    private final MainActivity activity;
    /**
     * Entries of the last applied manifest; also the lock that serializes onFileDownloaded.
     */
    private final List pendingUpdates;
    /**
     * Version of the last applied manifest, written to staging/version.txt once every pending
     * entry is downloaded.
     */
    private int manifestVersion;
    /**
     * Performs the copies, deletes and existence checks; the override sends its log messages to
     * Logcat under the tag StorageAccessor.
     */
    private final AssetCopier storage;
    /**
     * Staging version read by prepareAssets; stays 0 when staging/version.txt is missing.
     */
    private int currentVersion;

    AssetUpdater(MainActivity activity) {
        this.activity = activity;
        pendingUpdates = new ArrayList();
        storage = new AssetCopier(activity) {
            @Override
            public void log(String message) {
                Log.i("StorageAccessor", message);
            }
        };
    }

    /**
     * Returns the first integer in the file, or -1 when the file is empty or starts with anything
     * else, e.g. "612" gives 612 and "abc" gives -1.
     */
    private int readVersionFile(String relativePath) throws IOException {
        FileInputStream reader = storage.openFile(relativePath);
        Scanner scanner = new Scanner(reader);
        int version;
        if (scanner.hasNextInt()) {
            version = scanner.nextInt();
        } else {
            version = -1;
        }
        scanner.close();
        reader.close();
        return version;
    }

    /**
     * Extracts every entry of the archive under zipDestinationFullPath, which must already be
     * canonical for the prefix test to work. Each entry's canonical target must equal that
     * directory or lie inside it. A name like "../x" therefore aborts with a SecurityException,
     * and entries extracted before it stay on disk.
     */
    private static void unzipFile(File zipSourceFileName, String zipDestinationFullPath, File manifestRoot) throws IOException {
        try (ZipInputStream zipInputStream = new ZipInputStream(new BufferedInputStream(new FileInputStream(zipSourceFileName)))) {
            byte[] buffer = new byte[8192];
            ZipEntry zipEntry;
            while ((zipEntry = zipInputStream.getNextEntry()) != null) {
                File newFile = new File(zipDestinationFullPath, zipEntry.getName());
                String destinationFilePath = newFile.getCanonicalPath();
                if (!destinationFilePath.equals(zipDestinationFullPath)
                        && !destinationFilePath.startsWith(zipDestinationFullPath + File.separator)) {
                    throw new SecurityException("Unzipping to unexpected path: " + destinationFilePath);
                }

                // A directory entry creates itself and a file entry creates its parent, so
                // archives without separate directory entries still extract.
                File parent = zipEntry.isDirectory() ? newFile : newFile.getParentFile();
                if (parent == null) {
                    throw new FileNotFoundException("Failed to ensure directory: <null>");
                }
                if (!parent.isDirectory() && !parent.mkdirs()) {
                    throw new FileNotFoundException("Failed to ensure directory: " + parent.getAbsolutePath());
                }
                if (zipEntry.isDirectory()) {
                    continue;
                }
                // Each read stops at the end of the current entry, so this copies one file and the
                // outer loop moves on to the next entry.
                try (FileOutputStream writer = new FileOutputStream(newFile)) {
                    int read;
                    while ((read = zipInputStream.read(buffer)) != -1) {
                        writer.write(buffer, 0, read);
                    }
                }
            }
        }
    }

    /**
     * The target must lie strictly inside staging: e.g. "static/app.css" passes, while
     * "../release/x" throws.
     */
    private void checkStagingPath(String relativePath) throws IOException {
        File stagingRoot = new File(activity.getFilesDir(), "staging");
        String rootPath = stagingRoot.getCanonicalPath();
        String targetPath = new File(stagingRoot, relativePath).getCanonicalPath();
        if (!targetPath.startsWith(rootPath + File.separator)) {
            throw new IOException("Manifest entry outside staging: " + relativePath);
        }
    }

    /**
     * Creates missing parent folders and overwrites the file with the version in decimal, e.g. 612
     * is written as the text 612.
     */
    private void writeVersionFile(String relativePath, int version) throws IOException {
        File versionFile = new File(activity.getFilesDir(), relativePath);
        versionFile.getParentFile().mkdirs();
        BufferedWriter bufferedWriter = new BufferedWriter(new FileWriter(versionFile.getAbsolutePath()));
        bufferedWriter.write(Integer.toString(version));
        bufferedWriter.flush();
        bufferedWriter.close();
    }

    Activity getActivity() {
        return activity;
    }

    /**
     * Hands this updater to a ManifestDownloader task and starts it on the fixed manifest address.
     */
    void startManifestFetch() {
        ManifestDownloader manifestDownloader = new ManifestDownloader(this);
        manifestDownloader.execute(new String[]{"https://updates.example/update/android/manifest/manifest.txt"});
    }

    /**
     * Only prepareAssets sets this value.
     */
    int getCurrentVersion() {
        return currentVersion;
    }

    /**
     * Called once per finished FileDownloader with its URL, or with null after a failed download.
     * The URL is matched by rebuilding each entry's address the same way applyManifest built it:
     * base + "update/android/manifest/" + path. Null matches no entry, so that file stays pending
     * and the staging version is not written.
     */
    void onFileDownloaded(String fileURL) {
        synchronized (pendingUpdates) {
            try {
                Iterator entryIterator = pendingUpdates.iterator();
                while (entryIterator.hasNext()) {
                    ManifestEntry entry = (ManifestEntry) entryIterator.next();
                    String entryURL = entry.base + "update/android/manifest/" + entry.path;
                    if (entryURL.equals(fileURL)) {
                        entry.markDownloaded();

                        // Archives are extracted into the staging root itself, not beside the
                        // archive, and the archive file is left in place.
                        if (entry.path.contains(".zip")) {
                            File zipFullPath = new File(activity.getFilesDir(), "staging/" + entry.path);
                            Log.i("AssetUpdater", "File decompressing: " + zipFullPath.getAbsolutePath());
                            File stagingRoot = new File(activity.getFilesDir(), "staging/");
                            // Creates the files directory if needed; unzipFile creates staging and
                            // its subfolders.
                            stagingRoot.getParentFile().mkdirs();
                            unzipFile(zipFullPath, stagingRoot.getCanonicalPath(), activity.getFilesDir());
                        }
                        break;
                    }
                }

                // The staging version is written only when every pending entry is marked. With
                // three entries, for example, the first two callbacks stop at the unmarked third
                // and only the last one writes it.
                Iterator checkIterator = pendingUpdates.iterator();
                while (true) {
                    if (!checkIterator.hasNext()) {
                        Log.i("AssetUpdater", "Writing staging version: " + Integer.toString(manifestVersion));
                        writeVersionFile("staging/version.txt", manifestVersion);
                        activity.onStagingVersionChanged(manifestVersion);
                        break;
                    } else if (!((ManifestEntry) checkIterator.next()).isDownloaded()) {
                        break;
                    }
                }
            } catch (IOException e) {
                // A failed unzip or version write is only logged; entries already marked stay
                // marked.
                Log.e("AssetUpdater", e.toString(), e);
            }
        }
    }

    /**
     * Picks the folder the app will serve and returns its version. With release 610 and staging
     * 610, release is kept. With staging 612 and release 610, staging is copied over release and
     * 612 is returned. With no staging file (currentVersion 0) and release below 604 or missing,
     * both folders are rebuilt from the packaged assets at 604.
     */
    int prepareAssets() throws IOException {
        final String FOUND_STR = "Assets are up to date";
        final String FOUND_RELEASE = "Updating from staged assets";
        final String FOUND_PACKAGED = "Updating from packaged assets";

        if (storage.fileExists("staging/version.txt")) {
            currentVersion = readVersionFile("staging/version.txt");
        }
        int oldVersion;
        if (storage.fileExists("release/version.txt")) {
            oldVersion = readVersionFile("release/version.txt");
        } else {
            oldVersion = -1;
        }

        if (oldVersion >= currentVersion && oldVersion > -1 && oldVersion >= 604) {
            Log.i("AssetUpdater", FOUND_STR);
            return oldVersion;
        } else if (currentVersion > 604 && storage.fileExists("staging")) {
            Log.i("AssetUpdater", FOUND_RELEASE);

            storage.deleteRecursively("release");
            storage.copyFileDir("staging", "release");

            writeVersionFile("release/version.txt", currentVersion);
            return currentVersion;
        } else {
            Log.i("AssetUpdater", FOUND_PACKAGED);

            storage.deleteRecursively("release");
            storage.deleteRecursively("staging");

            storage.copyAssetFile("index.html", "release/index.html");
            storage.copyAssetFile("index.html", "staging/index.html");

            storage.copyAssetFile("elm.min.js", "release/elm.min.js");
            storage.copyAssetFile("elm.min.js", "staging/elm.min.js");

            storage.copyAssetDir("static", "release/static");
            storage.copyAssetDir("static", "staging/static");

            // Version of the packaged assets; the thresholds above compare against the same
            // number.
            final int ASSET_VERSION = 604;
            writeVersionFile("release/version.txt", ASSET_VERSION);
            writeVersionFile("staging/version.txt", ASSET_VERSION);

            return ASSET_VERSION;
        }
    }

    /**
     * Every path is checked before pendingUpdates is touched, so an escaping path throws and
     * leaves the previous pending list in place. The pending list and manifestVersion are replaced
     * even when the current version is already up to date and no download starts.
     */
    void applyManifest(Manifest manifest) throws IOException {
        Log.i("AssetUpdater", "Updating staging files");

        if (manifest == null || manifest.entries == null) {
            Log.i("AssetUpdater", "Manifest does not exist");
            return;
        }
        Iterator pathCheck = manifest.entries.iterator();
        while (pathCheck.hasNext()) {
            checkStagingPath(((ManifestEntry) pathCheck.next()).path);
        }
        pendingUpdates.clear();
        pendingUpdates.addAll(manifest.entries);

        manifestVersion = manifest.version;
        // Compares against staging when it has a version file, otherwise against release; an equal
        // version counts as current, e.g. staged 612 with manifest 612 downloads nothing.
        if (storage.fileExists("staging/version.txt")) {
            int stagedVersion = readVersionFile("staging/version.txt");
            if (stagedVersion >= manifest.version) {
                Log.i("AssetUpdater", "Staged assets are up to date(on v" + Integer.toString(stagedVersion) + ", found v" + Integer.toString(manifest.version) + ")");
                return;
            } else {
                Log.i("AssetUpdater", "Updated assets are available (on v" + Integer.toString(stagedVersion) + ", found v" + Integer.toString(manifest.version) + ")");
            }
        } else {
            int releaseVersion = readVersionFile("release/version.txt");
            if (releaseVersion >= manifest.version) {
                Log.i("AssetUpdater", "Release assets are more up to date than staging assets (on v" + Integer.toString(releaseVersion) + ", found v" + Integer.toString(manifest.version) + ")");
                return;
            } else {
                Log.i("AssetUpdater", "No existing staged assets found, v" + Integer.toString(manifest.version) + " is available");
            }
        }

        // Staging is emptied before downloads start, so it holds only this manifest's files until
        // onFileDownloaded writes the new version.
        storage.deleteRecursively("staging");

        Iterator entries = manifest.entries.iterator();
        while (entries.hasNext()) {
            ManifestEntry entry = (ManifestEntry) entries.next();
            // Each download writes to staging/ plus the entry path, the same place
            // onFileDownloaded looks for archives.
            FileDownloader fileDownloader = new FileDownloader(this, "staging/" + entry.path);
            fileDownloader.execute(entry.base + "update/android/manifest/" + entry.path);
        }
    }
}
