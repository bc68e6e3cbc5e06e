package jp.co.evbelio.wol.task;

import android.content.Context;
import android.util.Log;

import androidx.loader.content.AsyncTaskLoader;

import java.io.File;
import java.io.FileDescriptor;
import java.io.PrintWriter;
import java.util.Set;
import java.util.TreeSet;

import jp.co.evbelio.wol.manager.StorageManager;
import jp.co.tordalix.util.StringUtils;
import jp.co.tordalix.util.Trace;

/**
 * Loader that deletes cached files under the app's files directory in the background and returns
 * the finish time in milliseconds, as a string, as its result.
 */
public class CacheCleanLoader extends AsyncTaskLoader<String> {
    String lastResult = null;
    Context context = null;

    public CacheCleanLoader(Context context) {
        super(context);
        this.context = context;
    }

    private void cleanFilesDir() {
        cleanDirectory(context.getFilesDir().toString());
    }
    
    private void dumpFileList(File dir) {
        // A TreeSet keeps the dumped paths sorted and drops duplicates.
        TreeSet<String> list = new TreeSet<>();
        collectPaths(dir, list);
        StringBuilder builder = new StringBuilder();
        for (String path : list) {
            builder.append(path);
            builder.append("\n");
        }
        Trace.log(Log.INFO, builder.toString());
    }
    
    private void collectPaths(File dir, Set<String> list) {
        // listFiles returns null for a path that is not a readable directory, and such a path adds
        // nothing.
        File[] children = dir.listFiles();
        if (children != null)
        for (File child : children) {
            list.add(child.getPath());
            if (child.isDirectory()) {
                collectPaths(child, list);
            }
        }
    }
    
    // Recursively deletes cached sum/swf/png/jpg files below the given directory.
    private void deleteCachedFiles(File dir) {
        File[] inner = dir.listFiles();
        // A directory that cannot be listed gives null and is skipped.
        if (inner != null)
        for (int i = 0; i < inner.length; i++) {
            if (inner[i].isDirectory()) {
                if (Trace.isDebug()) Trace.log(Log.INFO, "[d" + (inner[i].canRead() ? "r" : "-") + (inner[i].canWrite() ? "w" : "-") + "]" + inner[i].getName());
                deleteCachedFiles(inner[i]);
            } else {
                if (Trace.isDebug()) Trace.log(Log.INFO, "[f" + (inner[i].canRead() ? "r" : "-") + (inner[i].canWrite() ? "w" : "-") + "]" + inner[i].getName());
                // Only files are matched, by the suffix exactly as getSuffix returns it;
                // directories are walked but never removed, so the tree stays in place.
                String ext = StringUtils.getSuffix(inner[i].toString());
                if ("sum".equals(ext) || "swf".equals(ext) || "png".equals(ext) || "jpg".equals(ext)) {
                    inner[i].delete();
                }
            }
        }
    }

    private void cleanDirectory(String path) {
        File dir = new File(path);
        if (!dir.isDirectory()) {
            return;
        }
        deleteCachedFiles(dir);
        // After deleting, the "swfs" storage is set up again; any failure is only printed, so the
        // load still returns a result.
        StorageManager mgr = new StorageManager(context,"swfs",false);
        try {
            mgr.initData();
        } catch (Throwable e) {
            e.printStackTrace();
        }
        if (Trace.isDebug()) dumpFileList(mgr.mDataDir);
    }

    @Override
    public void deliverResult(String result) {
        // After a reset the cached result is dropped and nothing is delivered.
        if (isReset()) {
            if (lastResult != null) {
                lastResult = null;
            }
            return;
        }

        // The result is kept even while stopped so onStartLoading can hand it out again.
        this.lastResult = result;

        if (isStarted()) {
            super.deliverResult(result);
        }
    }

    @Override
    public void dump(String prefix, FileDescriptor fd, PrintWriter writer, String[] args) {
        super.dump(prefix, fd, writer, args);
        writer.print(prefix);
        writer.print("result=");
        writer.println(lastResult);
    }

    @Override
    public String loadInBackground() {
        cleanFilesDir();
        return Long.toString(System.currentTimeMillis());
    }

    @Override
    protected void onReset() {
        super.onReset();
        // Resetting also cancels a load that is still running.
        onStopLoading();
    }

    @Override
    protected void onStartLoading() {
        // A cached result is delivered at once; a new load runs only when content changed or there
        // is no result yet.
        if (lastResult != null)
            deliverResult(lastResult);
        if (takeContentChanged() || lastResult == null) {
            forceLoad();
        }
    }

    @Override
    protected void onStopLoading() {
        super.onStopLoading();
        cancelLoad();
    }
}
