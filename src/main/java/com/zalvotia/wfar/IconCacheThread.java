/*
 * Thread that copies the bundled asset Textures/icon512.jpg into cacheFile, first creating the
 * activity's cached images directory if it is missing.
 */
package com.zalvotia.wfar;

import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

public final class IconCacheThread extends Thread {
    public final File cacheFile;
    public final FastarNativeActivity activity;

    public IconCacheThread(FastarNativeActivity activity, File cacheFile) {
        this.activity = activity;
        this.cacheFile = cacheFile;
    }

    @Override
    public void run() {
        try {
            File parent = activity.getCachedImagesDir();
            if (!parent.exists()) {
                // mkdir creates only this one directory level, so its parent must already exist.
                if (!parent.mkdir()) {
                    Log.e("Fastar", "Unable to create directory " + parent.getAbsolutePath());
                    return;
                }
            }
            // createNewFile returns false when the file already exists, so an existing cache file
            // is never overwritten.
            if (!cacheFile.createNewFile()) {
                Log.e("Fastar", "Unable to create cache file " + cacheFile.getAbsolutePath());
                return;
            }
        } catch (Exception e) {
            Log.e("Fastar", "Unable to create file to cache icon", e);
            return;
        }
        try (
                InputStream is = activity.getApplicationContext().getAssets().open("Textures/icon512.jpg");
                FileOutputStream fos = new FileOutputStream(cacheFile)
        ) {
            // Copies in 1024-byte chunks until read returns -1; try-with-resources closes both
            // streams even when a copy fails.
            byte[] buffer = new byte[1024];
            int read;
            while ((read = is.read(buffer)) != -1) {
                fos.write(buffer, 0, read);
            }
        } catch (Exception e) {
            Log.e("Fastar", "Unable to cache image " + e.getMessage(), e);
        }
    }
}
