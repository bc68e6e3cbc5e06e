package jp.co.tordalix.util;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.util.Log;

/**
 * Bitmapに関するユーティリティーです。
 */
public class BitmapUtils {
	
	/**
	 * 指定したリソースに対応するBitmapを返します。
	 * 
	 * @param density リソースの画像密度
	 * @param resources リソース
	 * @param id リソースID
	 * @param width 画像の幅
	 * @param height 画像の高さ
	 * @return Bitmap
	 */
	public static Bitmap makeBitmap(int density, Resources resources, int id, int width, int height) {

		// 画像の縮小率の読み込み
		BitmapFactory.Options optSize = new BitmapFactory.Options();
		// This first pass reads only the size and the source density, without allocating pixels.
		optSize.inJustDecodeBounds = true;
		BitmapFactory.decodeResource(resources, id, optSize);

		// 端末のDisplay Densityと読み込み先のDensityを基に拡大値を算出
		float scale = (float) optSize.inDensity / (float) density;

		// Must be cleared before the second decode, or that decode would again return no bitmap.
		optSize.inJustDecodeBounds = false;
		// 縮小値を取得
		float size = (float) Math.floor(Math.max(optSize.outWidth * scale / width, optSize.outHeight * scale
				/ height));

		if (size > 1.0f) {
			Trace.log(Log.DEBUG, "size: " + Float.toString(size));
		} else if (size < 1.0f) {
			Trace.log(Log.DEBUG, "makeBitmaplow Size");
		}

		// 縮小用の設定
		optSize.inSampleSize = (int) size;
		optSize.inPurgeable = true;

		// Bitmapの生成
		Bitmap resizeBitmap = BitmapFactory.decodeResource(resources, id, optSize);

		// 拡大用のMartix
		Matrix matrix = new Matrix();
		// Each side is scaled by scale squared: a resource at density 320 requested at 160 gives
		// scale 2.0 and a factor of 4.0.
		matrix.postScale(scale * scale, scale * scale);

		Bitmap retBitmap = Bitmap.createBitmap(resizeBitmap, 0, 0, resizeBitmap.getWidth(), resizeBitmap.getHeight(), matrix, true);
		// With an identity matrix createBitmap may hand back the source itself, which must stay.
		if (retBitmap != resizeBitmap) {
			resizeBitmap.recycle();
		}
		return retBitmap;
	}
}
