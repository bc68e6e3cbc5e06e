package jp.co.tordalix.util;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class Zip {
    /**
     * The thread pool that runs the unzip jobs.
     */
    private final ExecutorService threadPool = Executors.newCachedThreadPool();
    
    private String getFilePathFromPath(String path) {
        return (path.startsWith("file://") ? path.substring(7) : path);
    }

    /**
     * Compares canonical paths so ".." segments and symlinks are resolved before the check. The
     * added separator keeps a sibling such as "/out2" from passing as inside "/out".
     */
    private File resolveEntry(File baseDir, String output_path, String name) throws IOException {
        String basePath = baseDir.getCanonicalPath();
        File target = new File(output_path + name);
        String targetPath = target.getCanonicalPath();
        if (!targetPath.equals(basePath) && !targetPath.startsWith(basePath + File.separator)) {
            throw new IOException("Entry \"" + name + "\" is outside the output directory");
        }
        return target;
    }
    
    /**
     * Kick off an unzip in the thread pool.
     *
     * @param zipfilename  Filename including path of zip file
     * @param outputdir    Output directory
     */
    private void unzip(final String zipfilename, final String outputdir) {
        // The pool is cached, so concurrent calls unzip in parallel with no ordering between them.
        threadPool.execute(new Runnable() {
            @Override
            public void run() { unzipSync (zipfilename, outputdir); }
        });
    }

    /**
     * Perform a synchronous unzip. Errors are logged and not rethrown.
     *
     * @param zipfilename  Filename including path of zip file
     * @param outputdir    Output directory
     */
    private void unzipSync(String zipfilename, String outputdir) {
        InputStream ins = null;
        try {    
            String zip_path = getFilePathFromPath(zipfilename);
            String output_path = getFilePathFromPath(outputdir);
            // A trailing separator is required because resolveEntry joins this path and the entry
            // name by plain concatenation.
            output_path = output_path + ((output_path.endsWith(File.separator)) ? "" : File.separator);
            
            String filePath = getFilePathFromPath(zip_path);
            File zipfile = new File(filePath);
            if (!zipfile.exists()) {
                // This only logs. The FileInputStream open below then throws, and the catch logs
                // that too.
                Trace.log(Log.ERROR, "Doesn't exist");
            }
            
            File outputDir = new File(output_path);
            if(!outputDir.exists()){
                if(!outputDir.mkdirs()){
                    throw new FileNotFoundException("File: \"" + output_path + "\" not found");
                }
            }

            ins = new FileInputStream(zip_path);
            
            // Skip the CRX header so the stream starts at the embedded zip
            if (zip_path.endsWith("crx")) {
                ins.skip(8);
                // Each length is read little-endian from the low two bytes of a four-byte field;
                // the high two bytes are skipped. Bytes 0x10 0x01 give 16 + 256 = 272.
                int publicKeyLength = ins.read() + (ins.read() << 8);
                ins.skip(2);
                int signatureLength = ins.read() + (ins.read() << 8);
                ins.skip(2);
                // After this skip, the stream position is the first byte of the embedded zip.
                ins.skip(publicKeyLength + signatureLength);
            }
            
            ZipInputStream zins = new ZipInputStream(new BufferedInputStream(ins));

            byte buffer[] = new byte[1024];
            ZipEntry entry;
            
            while ((entry = zins.getNextEntry()) != null) {
                String name = entry.getName();
                // Every entry is resolved before anything is written, so an escaping name aborts
                // the whole unzip through the catch.
                File target = resolveEntry(outputDir, output_path, name);
                if (entry.isDirectory()) {
                    target.mkdirs();
                } else {
                    int count;

                    // Process the file, and construct the directory
                    // A file entry can come before, or without, its directory entry, so the
                    // parents are created here.
                    target.getParentFile().mkdirs();

                    // Create the file if it doesn't exist yet
                    if (target.exists() || target.createNewFile()) {
                        // Open a stream on the file.
                        FileOutputStream fos = new FileOutputStream(target);
                        try {
                            // And write out the data.
                            while ((count = zins.read(buffer)) != -1) {
                                fos.write(buffer, 0, count);
                            }
                        } finally {
                            fos.close();
                        }
                    }
                }
                zins.closeEntry();
            }

            zins.close();      
        } catch (Exception e) {
            Trace.log(Log.ERROR, "An error occurred while unzipping.", e);
        } finally {
            try {
                if (ins != null) ins.close();
            } catch (IOException e) {
            }
        }
    }
   
    /**
     * Returns true once the job is queued, not when the unzip succeeds. Only a null or empty zip
     * name returns false; unzipDir is not checked.
     */
    public boolean execute(String zipFileName, String unzipDir) {
        boolean ret = false;
        
        if (zipFileName == null || "".equals(zipFileName)){
        } else {
            ret = true;
            unzip(zipFileName, unzipDir);
        }
         
        return ret;
    }
}
