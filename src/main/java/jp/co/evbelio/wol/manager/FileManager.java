package jp.co.evbelio.wol.manager;

import android.content.Context;

import java.io.File;

import jp.co.evbelio.wol.common.BladeOptions;

/**
 * ダウンロード済みサウンドファイルの参照
 */
public class FileManager {

    private final Context mContext;

    public FileManager(Context context, BladeOptions options) {
        mContext = context;
    }

    /**
     * DownloadManager saves sounds under files/sounds with their own names, e.g. "bgm_game.ogg".
     * The file need not exist; callers check.
     */
    public File getFile(String name) {
        return new File(mContext.getFilesDir(), "sounds/" + name);
    }
}
