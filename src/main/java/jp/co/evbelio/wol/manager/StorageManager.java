/*
 * Copies a bundled asset tree into a data directory on device storage and keeps a boot-state
 * integer in the default shared preferences. initData walks the asset path recursively:
 * directories are recreated, zip files are extracted beside their target, other files are copied.
 * Each finished file raises a counter that is reported to the owning activity as progress.
 * deleteData removes the whole data directory again.
 */
package jp.co.evbelio.wol.manager;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import jp.co.evbelio.wol.activities.BladeActivity;
import jp.co.tordalix.util.Trace;

public class StorageManager {

    /**
     * Values stored under "InitAppState"; PREFERENCE_INIT is also returned when nothing was stored
     * yet.
     */
    public static final int PREFERENCE_INIT = 0;
    public static final int PREFERENCE_BOOTED = 1;

    private final static int BUFFER_SIZE = 1024;

    private Context mContext = null;
    private final AssetManager mAssetManager;
    private final String mPath;

    public final File mDataDir;

    /**
     * Count of files written since construction; it is never reset, so a second initData continues
     * counting from the first run's total.
     */
    private int mStoredProgress = 0;

    public StorageManager(Context context, String targetPath) {
        this(context, targetPath, false);
    }

    public StorageManager(Context context, String targetPath, boolean useExternalStorage) {
        mContext = context;
        mStoredProgress = 0;
        mPath = targetPath;
        mAssetManager = context.getResources().getAssets();

        // With external storage the directory is <external root>/<package>/<targetPath>; otherwise
        // it is always "swf" under the app files directory, whatever targetPath is.
        if (useExternalStorage) {
            File rootDir = new File(Environment.getExternalStorageDirectory(), context.getPackageName());
            mDataDir = new File(rootDir, targetPath);

        } else {
            mDataDir = new File(context.getFilesDir(), "/swf");
        }
    }

    /*アプリ内情報の管理*/

    public void deleteData() throws IOException {
        // Deletes the directory itself as well as its contents.
        deleteAll(mDataDir);
    }

    public int getState(Context context) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        int state = pref.getInt("InitAppState", PREFERENCE_INIT);
        Trace.log(Log.DEBUG, String.valueOf(state));
        return state;
    }

    public void initData() throws IOException {
        copyFiles(null, mPath, mDataDir);
    }

    public void setState(Context context, int state) {
        SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(context).edit();
        edit.putInt("InitAppState", state);
        // commit() writes synchronously, so the state is stored before this method returns.
        edit.commit();
        Trace.log(Log.DEBUG, String.valueOf(state));
    }

    /* ユーティリティ */

    private void copyData(InputStream is, OutputStream os) throws IOException {
        // Closes the input stream in all cases; the output stream is closed by writeData.
        InputStream bis = new BufferedInputStream(is);
        try {
            writeData(bis, os);
        } finally {
            try {
                bis.close();
            } catch (IOException e) {
            }
        }
    }

    private void copyFiles(String parentPath, String resPath, File fio) throws IOException {
        // Joins the parent asset path and the entry name, e.g. "data" and "img.png" give
        // "data/img.png"; a top-level call uses resPath alone.
        String path = (parentPath != null ? (parentPath + File.separator + resPath) : resPath);
        if (isDirectory(path)) {
            if (!fio.exists()) {
                fio.mkdirs();
            }
            for (String item : mAssetManager.list(path)) {
                copyFiles(path, item, new File(fio, item));
            }
        } else {
            if (path.toLowerCase().endsWith(".zip")) {
                // A zip is not copied as a file; its entries are extracted into the target's
                // parent directory, so their paths are relative to that folder.
                unzip(mAssetManager.open(path, AssetManager.ACCESS_STREAMING), fio.getParentFile());
            } else {
                copyData(mAssetManager.open(path), new FileOutputStream(new File(fio.getParentFile(),
                        resPath)));
                // Sets the modification time to 1 ms after the epoch.
                fio.setLastModified(new Date(1).getTime());
            }
        }
    }

    private void deleteAll(File fio) {
        if (fio.isDirectory()) {
            File[] files = fio.listFiles();
            for (File f : files) {
                deleteAll(f);
            }
        }
        fio.delete();
    }

    /**
     * An asset path counts as a directory when it lists entries; otherwise it is opened to test
     * for a file, and FileNotFoundException also yields true, so that path is recreated as a
     * directory.
     */
    private boolean isDirectory(String path) throws IOException {
        try {
            if (mAssetManager.list(path).length > 0) {
                return true;
            }
            mAssetManager.open(path).close();
            return false;

        } catch (FileNotFoundException e) {
            return true;
        }
    }

    private void unzip(InputStream is, File outputPath) throws IOException {
        ZipInputStream zis = null;
        try {
            zis = new ZipInputStream(is);
            ZipEntry ze = null;

            while ((ze = zis.getNextEntry()) != null) {
                // Backslash separators in entry names become the platform separator, so "a\\b.txt"
                // is written as a/b.txt under outputPath.
                String fname = ze.getName().replace('\\', File.separatorChar);
                File fio = new File(outputPath, fname);
                if (ze.isDirectory()) {
                    fio.mkdirs();

                } else {
                    // The FileOutputStream is closed by writeData; the zip stream stays open for
                    // the next entry.
                    writeData(zis, new FileOutputStream(fio));
                    zis.closeEntry();
                }
            }
        } finally {
            if (zis != null) {
                try {
                    zis.close();
                } catch (IOException e) {
                }
            }
        }
    }

    private void writeData(InputStream is, OutputStream os) throws IOException {
        BufferedOutputStream bos = null;
        try {
            bos = new BufferedOutputStream(os);
            byte[] buf = new byte[BUFFER_SIZE];
            int readed = 0;
            while ((readed = is.read(buf, 0, BUFFER_SIZE)) > 0) {
                bos.write(buf, 0, readed);
            }
            bos.flush();

            // 進捗報告
            mStoredProgress++;
            BladeActivity activity = (BladeActivity) mContext;
            if (activity != null && !activity.isFinishing()) {
                activity.updateProgress(mStoredProgress);
            }
        } finally {
            if (bos != null) {
                try {
                    bos.close();
                } catch (IOException e) {
                }
            }
        }
    }
}
