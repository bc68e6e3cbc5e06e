/*
 * Extracts every entry of a zip archive under a target directory and reports the outcome as a
 * boolean instead of throwing. Directory entries become directories, and file entries are streamed
 * out in 1 MiB chunks after their parent directories are created. Each entry name goes through
 * resolveEntry, which rejects any path that resolves outside the target directory. That rejection,
 * like any other exception, stops extraction and returns false, and files already written stay in
 * place.
 */
package jp.co.evbelio.wol.resource;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class Decompress {

    /**
     * zipファイルを指定ディレクトリに展開する
     * @param zipFile
     * @param targetDir
     * @return 展開に成功した場合true
     */
    public static boolean unzipToCacheFile( File zipFile, File targetDir ) 
	{
		int BUFFER_SIZE = 1024 * 1024; // 1M buffer
        
        ZipInputStream zis = null;
        try  { 
            FileInputStream fis = new FileInputStream( zipFile );
            zis = new ZipInputStream( fis );
            ZipEntry ze = null;

            // getNextEntry places the stream at the start of this entry's data, so the read loop
            // below ends with -1 at the end of this entry, not of the archive.
            while ((ze = zis.getNextEntry()) != null) {

                // zip内のファイル名
                String fileName = ze.getName();

                if ( ze.isDirectory() ) {
                    // ディレクトリの場合
                    File newDir = resolveEntry( targetDir, fileName );
                    if( !newDir.isDirectory() ){
                        newDir.mkdirs();
                    }
                } else {
                    // ファイルの場合
                	File file = resolveEntry( targetDir, fileName );
                	// Parent directories are created here as well, because an archive may list a
                	// file before its directory entry, or without one.
                	File directory = file.getParentFile();
                	if (!directory.isDirectory()) directory.mkdirs();
                	

                	FileOutputStream fos = new FileOutputStream( file );
                	BufferedOutputStream bos = new BufferedOutputStream( fos, BUFFER_SIZE );
                	int read = 0;
                	byte[] buffer = new byte[BUFFER_SIZE];
                	try {
                		while ((read = zis.read(buffer, 0, BUFFER_SIZE)) != -1) {
                			bos.write(buffer, 0, read);
                		}
                		bos.flush();
                	} finally {
                		bos.close();
                	}
                }
            }
            zis.close(); 
        }catch( Exception e ){
        	// Any failure, including an entry that resolves outside the target directory, ends the
        	// whole extraction with false; the finally block still closes the archive.
        	return false;
            
        } finally {
            // 途中で失敗しても zip ファイルを閉じる
            if ( zis != null ) {
                try {
                    zis.close();
                } catch ( IOException e ) {
                }
            }
        }

    	return true;
	}

    /**
     * zip内のファイル名から展開先を求める（展開先ディレクトリの外は不可）
     */
    private static File resolveEntry( File targetDir, String name ) throws IOException {
        // Canonical paths resolve "..", so an entry like "../x" resolves to the parent of base and
        // fails the prefix test below.
        String base = targetDir.getCanonicalPath();
        File file = new File( targetDir, name );
        String path = file.getCanonicalPath();
        // The trailing separator keeps a sibling such as "/data/cache2/a" from matching base
        // "/data/cache"; a base that already ends in one, like "/", is used as it is.
        String prefix = base.endsWith( File.separator ) ? base : base + File.separator;
        // A path equal to base itself is allowed, as for an entry "./" that names the target
        // directory.
        if ( !path.equals( base ) && !path.startsWith( prefix ) ) {
            throw new IOException( "Entry is outside of the target dir: " + name );
        }
        return file;
    }
}
