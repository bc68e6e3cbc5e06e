/*
 * Keeps a stack of back URLs, newest first, each wrapped in a BackUrl with a used flag. push adds
 * to the head. pop reads the head without removing it and marks it used. remove drops the head
 * only once it has been marked used, so a pop must come before remove for an entry to go away.
 * init must set the context before push receives a URL that lacks "http", because the domain is
 * read from that context.
 */
package jp.co.evbelio.wol.manager;

import android.content.Context;

import java.util.LinkedList;

import jp.co.evbelio.wol.common.BackUrl;
import jp.co.evbelio.wol.common.BladeUtility;

/**
 * 戻り先URLのスタックを管理するクラスです。
 */
public class BackUrlManager {
    
    private static BackUrlManager sSingleton = null;
    
    /**
     * Created on first call. dispose clears the static reference, so the next call builds a new
     * instance with an empty stack and no context.
     */
    public static BackUrlManager getInstance() {
        if (sSingleton == null) {
            sSingleton = new BackUrlManager();
        }
        return sSingleton;
    }
    
    private LinkedList<BackUrl> mUrlStack = new LinkedList<BackUrl>();
    private Context mContext;
    
    public void clear() {
        mUrlStack.clear();
    }
    
    public void dispose() {
        if(mUrlStack.size() > 0) {
            mUrlStack.clear();
        }
        mContext = null;
        mUrlStack = null;
        sSingleton = null;
    }
    
    public void init(Context context) {
        mContext = context;
    }
    
    /**
     * 戻り先URLスタックからURLを返します
     * 
     * @return 戻り先URL
     */
    public String pop() {
        // peek leaves the entry on the stack, and it stays there until remove runs. An empty stack
        // gives null here.
        BackUrl url = mUrlStack.peek();
        if (url != null) {
            url.setUsed(true);
            return url.getBackUrl();
        }
        return null;
    }
    
    /**
     * 戻り先URLをスタックに追加します
     * 
     * @param url
     *            戻り先URL
     * @return 追加に成功した場合は、trueを返します
     */
    public boolean push(String url) {
        // A null or empty URL is rejected with false and the stack is left unchanged.
        if (url != null && url.length() > 0) {
            // URLに'http'がなければ手動付加する
            StringBuilder backUrl = new StringBuilder();
            if (!url.startsWith("http")) {
                backUrl.append("http://").append(BladeUtility.getDomain(mContext));
            }
            backUrl.append(url);
            // 予約URLをスタックの先頭に追加する
            mUrlStack.addFirst(new BackUrl(backUrl.toString()));
            return true;
        }
        return false;
    }
    
    /**
     * 戻り先URLスタックから使用済みのURLを消去します
     * 
     * @return 対象とする消去対象が存在しなかった場合falseを返します
     */
    public boolean remove() {
        BackUrl url = mUrlStack.peek();
        if (url != null) {
            // An unused head blocks removal, so remove before pop returns false and keeps the
            // entry.
            if (url.getUsed()) {
                mUrlStack.remove(url);
                return true;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }
}
