/*
 * Appends timestamped lines to a UTF-8 text file in a folder on external storage and mirrors each
 * line to Trace.log. Each log call prefixes the caller's method, file and line, creates the folder
 * through makeDir, opens the file in append mode, writes one line and closes it, so nothing stays
 * open between calls. A failure to open or write only prints a stack trace.
 */
package jp.co.tordalix.util;

import android.os.Environment;
import android.util.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Date;

public class SdLog {
    /**
     * Computed once when the class loads, from the external storage path at that moment.
     */
    private final static String LOGDIR = Environment.getExternalStorageDirectory().getPath() + "/blade/";
    private final static String SAVEFILE = LOGDIR + "log.txt";
    //デバッグ用 静的 boolean
    private static boolean mEnabled = true;
    /**
     * ログをファイルに追記書き込みする
     */
    public static void log(String msg)
    {
        if (!mEnabled){
            return;
        }
        BufferedWriter writer = null;
        Writer mWriter;
        Date date = new Date ();


        // 呼び出し元のメソッドを取得する
        StackTraceElement methodName = new Throwable().getStackTrace()[1] ;
        StackTraceElement fileName = new Throwable().getStackTrace()[1] ;
        StackTraceElement lineNum = new Throwable().getStackTrace()[1] ;

        msg = methodName.getMethodName() + "(" + fileName.getFileName() + ":" + lineNum.getLineNumber() + ") " + msg;
        try {
            makeDir(LOGDIR);
            mWriter = new OutputStreamWriter(new FileOutputStream( SAVEFILE, true ),"UTF-8");
            writer = new BufferedWriter( mWriter );
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
            return;
        }
        if (writer == null) {
            return;
        }
        try {
            // The pattern gives year/month/day/ followed by hours 1 to 24 from kk, then minutes
            // and seconds.
            SimpleDateFormat fmt= new SimpleDateFormat("yyyy'/'MM'/'dd'/' kk':'mm':'ss");
            writer.append(fmt.format(date) + "\t" + msg + "\n");
            Trace.log(Log.DEBUG, fmt.format(date) + "\t" + msg + "\n");
        } catch (IOException e) {
            e.printStackTrace();
        }
        try {
            // Closing also flushes the buffered line to the file.
            writer.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
    /*
    ディレクトリを作成します
     */
    public static boolean makeDir(File dir) throws IOException
    {
        // Returns true when it created the folder and false when a folder already exists. It
        // throws if mkdirs fails or a plain file already holds the path.
        if (!dir.exists()) {
            if(! dir.mkdirs()) {
                throw new IOException("File.mkdirs() failed.");
            }
            return true;
        } else if (!dir.isDirectory()) {
            throw new IOException("Cannot create path. " +
                    dir.toString() + " already exists and is not a directory.");
        }

        return false;
    }

    /**
     * 指定パスのディレクトリを作成する
     */
    public static boolean makeDir(String dir) throws IOException
    {
        return makeDir(new File(dir));
    }
}
