/*
 * Reuses objects of one type. newObject hands out the most recently freed instance or asks the
 * factory for a new one. free keeps at most mMaxSize instances and drops the rest. Objects come
 * back in whatever state they were freed.
 */
package jp.co.tordalix.util;

import java.util.ArrayList;
import java.util.List;

/**
 * Poolに関するユーティリティーです。
 */
public class Pool<T> {

	/**
	 * PoolObjectFactoryインターフェースです。
	 */
    public interface PoolObjectFactory<T> {
		T createObj();
	}

	private final List<T> mFreeObjects;
	private final PoolObjectFactory<T> mFactory;
	private final int mMaxSize;

	/**
	 * コンストラクタです。
	 * 
	 * @param factory PoolObjectFactory
	 * @param maxSize 最大サイズ
	 */
	public Pool(PoolObjectFactory<T> factory, int maxSize) {
		mFactory = factory;
		mMaxSize = maxSize;
		mFreeObjects = new ArrayList<T>(maxSize);
	}

	/**
	 * 対象オブジェクトをプールに戻します。
	 * 
	 * @param obj 対象オブジェクト
	 */
    public void free(T obj) {
		// With maxSize 2, freeing a, b and c keeps a and b; c is dropped.
		if (mFreeObjects.size() < mMaxSize) {
			mFreeObjects.add(obj);
		}
	}

	/**
	 * プール済みのオブジェクト、無ければ新規オブジェクトを返します。
	 * 
	 * @return オブジェクト
	 */
    public T newObject() {
		T object = null;

		if (mFreeObjects.size() == 0) {
			object = mFactory.createObj();
		} else {
            // Removing from the end makes reuse last-in first-out and avoids shifting the list.
            object = mFreeObjects.remove(mFreeObjects.size() - 1);
		}

		return object;
	}
}
