/*
 * Copies bundled APK assets and files inside the app's private files directory, deletes directory
 * trees there, and checks or opens single files; every relative destination resolves under
 * Context.getFilesDir(). Directory copies recurse, building each child path with joinPath. An
 * entry counts as a directory when listing it yields at least one name; otherwise it is copied as
 * a file through copyStream. Every copy, delete and existence check reports to the subclass's log.
 */
package com.sydelio.weatherroute;

import android.content.Context;
import android.content.res.AssetManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

abstract class AssetCopier {

    private final Context context;
    private final AssetManager assets;

    AssetCopier(Context context) {
        this.context = context;
        this.assets = context.getAssets();
    }

    /**
     * Adds a separator only when parent does not end with "/" and child does not start with one,
     * so "a" and "b" give "a/b" while "a/" and "b" give "a/b". If either part is null or empty,
     * the other is returned unchanged, and when both are empty child is returned.
     */
    private String joinPath(String parent, String child) {
        if (!(parent == null || parent.equals(""))
            && !(child == null || child.equals(""))) {
            return (!parent.substring(parent.length() - 1).equals("/")
                && !child.substring(0, 1).equals("/")
                ? parent + File.separator + child
                : parent + child);
        }
        if (parent == null || parent.equals(""))
            return child;
        return parent;
    }

    /**
     * An asset path counts as a directory only if it lists at least one entry, so an empty asset
     * directory is not recognised as one.
     */
    private boolean assetDirExists(String path) throws IOException {
        return (assets.list(path).length > 0);
    }

    /**
     * File.list returns null for a plain or missing file, and an empty directory also gives false
     * here.
     */
    private boolean fileDirExists(String path) {
        File root = new File(context.getFilesDir(), "");
        String[] files = new File(joinPath(root.getAbsolutePath(), path)).list();
        return (files != null && files.length > 0);
    }

    /**
     * Walks source depth-first, mirroring its layout under dest in the files directory; a source
     * that lists no entries copies nothing.
     */
    void copyAssetDir(String source, String dest) throws IOException {
        for (String file : assets.list(source)) {
            String sourceFile = joinPath(source, file);
            String destFile = joinPath(dest, file);
            if(assetDirExists(sourceFile))
                copyAssetDir(sourceFile, destFile);
            else
                copyAssetFile(sourceFile, destFile);
        }
    }

    void copyAssetFile(String source, String dest) throws IOException {
        File destFile = new File(context.getFilesDir(), dest);
        destFile.getParentFile().mkdirs();
        try (InputStream in = assets.open(source); OutputStream out = new FileOutputStream(destFile)) {
            // With keepOpen false, copyStream closes both streams itself; the try block closes
            // them again on exit and also covers the case where copyStream throws.
            copyStream(in, out, false);
        }
        log("Copied: " + destFile.getAbsolutePath());
    }

    /**
     * Returns early when source is missing, a plain file or an empty directory, so nothing is
     * created at dest for those.
     */
    void copyFileDir(String source, String dest) throws IOException {
        File root = new File(context.getFilesDir(), "");
        String[] files = new File(root, source).list();
        if (files == null || files.length == 0) {
            return;
        }

        for (String file : files) {
            String sourceFile = joinPath(source, file);
            String destFile = joinPath(dest, file);
            if (fileDirExists(sourceFile)) {
                copyFileDir(sourceFile, destFile);
            } else {
                copyFile(sourceFile, destFile);
            }
        }
    }

    /**
     * FileOutputStream truncates an existing dest, so the copy overwrites it.
     */
    void copyFile(String source, String dest) throws IOException {
        File sourceFile = new File(context.getFilesDir(), source);
        File destFile = new File(context.getFilesDir(), dest);
        destFile.getParentFile().mkdirs();
        try (InputStream in = new FileInputStream(sourceFile); OutputStream out = new FileOutputStream(destFile)) {
            copyStream(in, out, false);
        }
        log("Copied: " + destFile.getAbsolutePath());
    }

    /**
     * Children are deleted before the path itself because File.delete fails on a non-empty
     * directory. Only the result for path is returned; a child that fails is just logged and then
     * makes this delete fail.
     */
    boolean deleteRecursively(String path) {
        File targetFile = new File(context.getFilesDir(), path);
        if (fileDirExists(path)) {
            String[] files = new File(
                joinPath(
                    new File(context.getFilesDir(), "").getAbsolutePath(),
                    path)).list();
            if (files != null && files.length > 0) {
                for (String file : files) {
                    deleteRecursively(path + "/" + file);
                }
            }
        }
        boolean success = targetFile.delete();
        if (success) {
            log(targetFile.getAbsolutePath() + " deleted");
        } else {
            log(targetFile.getAbsolutePath() + " did not delete");
        }
        return success;
    }

    /**
     * The caller owns the returned stream and must close it; a missing file throws
     * FileNotFoundException.
     */
    FileInputStream openFile(String filename) throws FileNotFoundException {
        File targetFile = new File(context.getFilesDir(), filename);
        return new FileInputStream(targetFile);
    }

    boolean fileExists(String filename) {
        File targetFile = new File(context.getFilesDir(), filename);
        boolean exists = targetFile.exists();
        if (exists) {
            log(targetFile.getAbsolutePath() + " exists");
        } else {
            log(targetFile.getAbsolutePath() + " does not exist");
        }
        return exists;
    }

    /**
     * Copies 1 KB chunks until read returns a non-positive count (-1 at end of stream). With
     * keepOpen false it closes in, then flushes and closes out; with true, both stay open for the
     * caller.
     */
    void copyStream(InputStream in, OutputStream out, boolean keepOpen) throws IOException {
        byte[] buffer = new byte[1024];
        int read;
        while ((read = in.read(buffer)) > 0) {
            out.write(buffer, 0, read);
        }
        if (!keepOpen) {
            in.close();
            out.flush();
            out.close();
        }
    }

    public abstract void log(String message);

}
