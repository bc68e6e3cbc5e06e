/*
 * Runs one shared movie view and the background images behind it inside the activity's
 * FrameLayout. Callers get the instance from getInstance and then call init with a context,
 * activity and parent layout. init finds the background and title ImageViews, adds a centered
 * movie view and creates the Handler. play, jsPlay and setBackgroundImage post their view work to
 * that Handler, so init must come first. Results from the movie view go to a one-shot
 * MovieListener that is dropped after completion or error. On/off options are read from the app's
 * SharedPreferences and default to on.
 */
package jp.co.evbelio.wol.manager;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.AnimationSet;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.io.IOException;

import jp.co.evbelio.wol.activities.BladeActivity;
import jp.co.evbelio.wol.resource.R;
import jp.co.evbelio.wol.views.BladeMovieView;
import jp.co.tordalix.util.Trace;

public class MovieManager {

	public interface MovieListener{
		void onPrepared();		
		void onCompletion();
		void onError();
	}

	/**
	 * Shared instance; dispose sets it back to null, so the next getInstance builds a fresh
	 * manager that needs init again.
	 */
	private static MovieManager sSingleton;
	private Context mContext;
	private BladeMovieView mMovieView;
	private MovieListener mMovieListener = null;
	private ImageView mBackgroundImage;
	private ImageView mTitleImage;
	private Handler mHandler;
	private boolean mPaused = false;
	private boolean mMovieLooping;
	/**
	 * Starts at -1, which matches no drawable, so the first setBackgroundImage call always loads
	 * an image.
	 */
	private int mImageResourceId = -1;
	/**
	 * Together with mMovieLooping, holds the last values passed to play, so resume can start the
	 * same movie again after a pause.
	 */
	private Uri mMovieUri = null;
	/**
	 * Set once the activity has been asked to play the opening movie; after that, resume never
	 * asks again.
	 */
	private boolean mOpeningPlaying = false;
	BladeActivity mbladeActivity;

	public static MovieManager getInstance() {

		if (sSingleton == null) {

			sSingleton = new MovieManager();
		}
		
		return sSingleton;
	}

	private void setContext( Context context ) {

		mContext = context;
	}

	/**
	 * Builds the movie view at the largest size that fits the screen while keeping the 320x480
	 * base ratio. For example, on a 720x1280 screen the ratios are 2.25 and about 2.67, the
	 * smaller one wins, and the view is 720x1080, centered.
	 */
	private void setMovieView( View view, BladeActivity activity) {

		mbladeActivity = activity;
		mBackgroundImage = (ImageView)view.findViewById(R.id.background_image);
		mTitleImage = (ImageView)view.findViewById(R.id.title_image);

		
		mMovieView = new BladeMovieView(mContext);
		mMovieView.setId(R.id.effect_view);
		// 動画のサイズ変更
		DisplayMetrics dm			= new DisplayMetrics();
		WindowManager wsManager 	= (WindowManager)mContext.getSystemService(Context.WINDOW_SERVICE);
		// 画面サイズ取得
		wsManager.getDefaultDisplay().getMetrics(dm);
		// 動画の基準サイズ
		final int rawMovieWidth 	= 320;
		final int rawMovieHeight	= 480;
		// 画面比率と動画比率から、倍率を決める
		float magnificationX		= dm.widthPixels  / (float)rawMovieWidth;
		float magnificationY		= dm.heightPixels / (float)rawMovieHeight;

		// 画面内に収まる倍率で表示
		magnificationX				= Math.min(magnificationX, magnificationY);
		magnificationY				= magnificationX;

		FrameLayout.LayoutParams params =
				new FrameLayout.LayoutParams(
			              (int)(magnificationX * rawMovieWidth), (int)(magnificationY * rawMovieHeight) );
		params.gravity				= Gravity.CENTER_HORIZONTAL|Gravity.CENTER_VERTICAL;
		mMovieView.setLayoutParams(params);
		
		((FrameLayout)view).addView(mMovieView);
		mMovieView.setMovieListener(new BladeMovieView.BladeMovieListener(){
			
			public void onPrepared() {
				
				if (null != mMovieListener) {
					mMovieListener.onPrepared();
				}
			}

			// Hides the movie view through mHandler rather than directly, then tells the listener
			// once and clears it. A new listener must be set before the next playback to hear
			// about it.
			public void onCompletion() {

				mHandler.post(new Runnable(){
					public void run() {
						if (null != mMovieView ) {
							mMovieView.setVisibility(View.GONE);
						}
					}
				});
				if (null != mMovieListener) {
					mMovieListener.onCompletion();
					mMovieListener = null;
				}

			}

			public void onError() {

				mHandler.post(new Runnable(){
					public void run() {
						if (null != mMovieView ) {
							mMovieView.setVisibility(View.GONE);
						}
					}
				});
				if (null != mMovieListener) {
					mMovieListener.onError();
					mMovieListener = null;
				}
			}	
		});
	}

	/**
	 * Clears the background drawable and drops the view references and the singleton; the listener
	 * and handler stay on this discarded object.
	 */
	public void dispose() {
		
		if (null != mBackgroundImage) {
			mBackgroundImage.setBackgroundResource(0);
			mBackgroundImage = null;
		}
		mMovieView = null;
		sSingleton = null;
	}

	/**
	 * Uses sSingleton rather than this, so it assumes getInstance has already created the
	 * instance.
	 */
	public void init(Context ctx, BladeActivity activity, View parentView) {
		sSingleton.setContext(ctx);
		sSingleton.setMovieView(parentView, activity);
		mHandler = new Handler();
	}

	/**
	 * Only the summon and fusion effect names map to a preference key. Any other name plays
	 * without checking settings, and a key that was never saved counts as enabled. Before init,
	 * mContext is null and the result is false.
	 */
	public boolean isPlayMovieEnabled(String movieName)
	{
		if (null == mContext) {
			return false;
		}

		//設定取得
		String prefName = mContext.getString(R.string.prefs_app_name);
		String key = null;
		if("summon_free_effect".equals(movieName)
			|| "summon_charge_effect".equals(movieName))
		{
			key = mContext.getString(R.string.prefs_option_summon_key);
		}else if("fusion_effect".equals(movieName))
		{
			key = mContext.getString(R.string.prefs_option_fusion_key);
		}
		if(key != null)
		{
			SharedPreferences settings =  mContext.getSharedPreferences(prefName, Activity.MODE_PRIVATE);
			return settings.getBoolean(key, true);
		}
		return true;
	}

	/**
	 * Same rule as isPlayMovieEnabled for the opening movie: false before init, otherwise the
	 * stored flag, defaulting to true.
	 */
	public boolean isPlayOpeningEnabled()
	{
		if (null == mContext) {
			return false;
		}

		//設定取得
		String prefName = mContext.getString(R.string.prefs_app_name);
		if(prefName != null)
		{
			String key = mContext.getString(R.string.prefs_option_opening_key);
			if(key != null)
			{
				SharedPreferences settings =  mContext.getSharedPreferences(prefName, Activity.MODE_PRIVATE);
				return settings.getBoolean(key, true);
			}
		}
		return true;
	}

	public boolean isPlaying() {
		if(mMovieView != null) {
			return mMovieView.isPlaying();
		}
		return false;
	}
	
	public void jsPlay(final String filename)  {
		mHandler.post(new Runnable(){
			public void run() {
				try {
					Uri uri = Uri.parse(String.format("android.resource://%s/raw/%s", mContext.getPackageName(), filename));
					play(uri ,false);
				} catch (Exception e) {
					Trace.log(Log.ERROR, "", e);
				}
			}
		});
	}

	/**
	 * Remembers whether the view reported a successful pause, and resume uses that flag to decide
	 * whether to call play again.
	 */
	public boolean pause() {
		if(mMovieView != null) {
			mPaused = mMovieView.pause();
			
			return mPaused;
		}

		return false;
	}

	/**
	 * Does nothing before init, when mMovieView is null. The Runnable reads the stored fields when
	 * it runs, so if play is called again before it runs, it plays the latest URI.
	 */
	public void play(final Uri uri, final boolean looping) {

		if (null != mMovieView ) {
			mMovieUri = uri;
			mMovieLooping = looping;
			mHandler.post(new Runnable(){
				public void run() {
					mMovieView.setVisibility(View.VISIBLE);
					boolean bError = false;
					try {
						mMovieView.play(mMovieUri, mMovieLooping);
					} catch (IllegalArgumentException e) {
						Trace.log(Log.ERROR, "play error", e);
						bError = true;
					} catch (SecurityException e) {
						Trace.log(Log.ERROR, "play error", e);
						bError = true;
					} catch (IllegalStateException e) {
						Trace.log(Log.ERROR, "play error", e);
						bError = true;
					} catch (IOException e) {
						Trace.log(Log.ERROR, "play error", e);
						bError = true;
					}catch ( NullPointerException e ) {
						Trace.log(Log.ERROR, "play error", e);
						bError = true;
					}
					// Any failure hides the view and is reported as onCompletion, not onError, so
					// the caller moves on as if the movie had ended.
					if (bError) {
						mMovieView.setVisibility(View.GONE);
						if (null != mMovieListener) {
							mMovieListener.onCompletion();
							mMovieListener = null;
						}
					}
				}
			});
		}
	}
	
	/**
	 * On the first resume after mbladeActivity is set, this asks the activity to start the opening
	 * movie.
	 */
	public void resume() {
		if(!mOpeningPlaying)
		{
			if(mbladeActivity != null)
			{
				mbladeActivity.playOpeningMovie();
				mOpeningPlaying = true;
			}
		}
		//再生中に一時停止した場合
		if (mPaused) {
			mPaused = false;
			if(mMovieUri != null)
			play(mMovieUri, mMovieLooping);
		}else {
			//再生中動画がOP動画の場合
			if(mMovieUri != null && "android.resource://jp.co.evbelio.wol.ja/raw/mov_op".equals(mMovieUri)) {
				play(mMovieUri, mMovieLooping);
			}
		}
	}

	/**
	 * "title" and "_native_op_" pick the title background; every other value picks the default
	 * one. The layout and scaling are redone only when the chosen drawable changes, but the view
	 * is always made visible.
	 */
	public void setBackgroundImage( final String imageUrl  ) {

		if (null != mBackgroundImage) {
			mHandler.post(new Runnable(){
				public void run() {
					try {
						int backgroundImageResourceId = R.drawable.android_bg_img_02;
						if ("title".equals(imageUrl) || "_native_op_".equals(imageUrl)) {

							backgroundImageResourceId = R.drawable.android_bg_img_00;
						}
						
						// The bitmap is decoded only to read its pixel size, in RGB_565 to use
						// less memory. The scale fits the image width to the screen: on a
						// 1080-pixel screen, a 540-pixel-wide image gets a factor of 2.0, and both
						// layout and matrix are doubled.
						if ( mImageResourceId  != backgroundImageResourceId  ) {
							mImageResourceId = backgroundImageResourceId;
							mBackgroundImage.setImageResource(backgroundImageResourceId);
							// 画面サイズの取得
							DisplayMetrics dm			= new DisplayMetrics();
							WindowManager wsManager 	= (WindowManager)mContext.getSystemService(Context.WINDOW_SERVICE);
							// 画面サイズ取得
							wsManager.getDefaultDisplay().getMetrics(dm);
							Resources r = mContext.getResources();
							// メモリ軽減でRGB_565(デフォルトはARGB_8888)
							BitmapFactory.Options options = new BitmapFactory.Options();
							options.inPreferredConfig = Bitmap.Config.RGB_565;

							Bitmap bkImage = BitmapFactory.decodeResource(r, backgroundImageResourceId, options);
							// 画面幅と画像幅から、倍率を決める
							float magnificationX   = dm.widthPixels  / (float)bkImage.getWidth();

							FrameLayout.LayoutParams params =
									new FrameLayout.LayoutParams(
											(int)(bkImage.getWidth() * magnificationX),
											(int)(bkImage.getHeight() * magnificationX));
							mBackgroundImage.setLayoutParams(params);
							// スケール
							Matrix mat = mBackgroundImage.getImageMatrix();
							mat.reset();
							mat.postScale(magnificationX, magnificationX);
							mBackgroundImage.setImageMatrix(mat);

							// The title background also shows a bottom-aligned overlay, scaled by
							// the same factor. It fades in from transparent over 2000 ms after a
							// 500 ms delay and stays opaque afterwards.
							if (mImageResourceId == R.drawable.android_bg_img_00 ) {

								mTitleImage.setImageResource(R.drawable.android_bg_img_01);
								bkImage = BitmapFactory.decodeResource(r, R.drawable.android_bg_img_01, options);
								params =	new FrameLayout.LayoutParams(
										(int)(bkImage.getWidth() * magnificationX),
										(int)(bkImage.getHeight() * magnificationX));
								params.gravity	= Gravity.BOTTOM;
								mTitleImage.setLayoutParams(params);
								// スケール
								mat = mTitleImage.getImageMatrix();
								mat.reset();
								mat.postScale(magnificationX, magnificationX);
								mTitleImage.setImageMatrix(mat);

								AlphaAnimation alpha = new AlphaAnimation(0f, 1f);
								alpha.setDuration(2000); // アニメーションの実行時間を設定します
								alpha.setStartOffset(500); // アニメーションの開始時刻をセットの開始時刻から500ミリ秒後にします
								AnimationSet	animationSet = new AnimationSet(true);
								animationSet.addAnimation(alpha);
								animationSet.setFillBefore(false);  // 開始前にはアニメーションを適用しない
								animationSet.setFillAfter(true);     // アニメーション終了後ImageViewを終了後の状態を維持する
								mTitleImage.setVisibility(View.VISIBLE);
								mTitleImage.setAnimation(animationSet);
								mTitleImage.invalidate();
							} else {

								mTitleImage.setImageDrawable(null);
								mTitleImage.setVisibility(View.GONE);
								mTitleImage.invalidate();
							}
						}
						mBackgroundImage.setVisibility(View.VISIBLE);
					} catch (NullPointerException e) {
						Trace.log(Log.ERROR, "BackgroundImageView is null!!", e);
					}
				}
			});
		}
	}

	public void setLooping(boolean looping) {
		if(mMovieView != null) {
			mMovieView.loop(looping);
		}
	}

	/**
	 * Replaces any earlier listener. Only the latest one receives the next prepared, completion or
	 * error callback.
	 */
	public void setMovieListener(MovieListener listener) {

		if (mMovieListener != null) {
			mMovieListener = null;
		}
		mMovieListener = listener;
	}

	public void stop() {
		if (null != mMovieView) {
			mMovieView.stop();
		}
	}
}
