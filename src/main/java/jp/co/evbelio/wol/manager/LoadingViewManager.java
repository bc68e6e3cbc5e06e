/*
 * Manages one shared loading overlay: init finds the overlay views, scales the spinner and tips
 * images from the screen width against a 320-pixel baseline, and creates or rebinds the single
 * instance. addTips stores settings and tip texts, setTips picks a random matching tip and posts
 * it to the views, and setVisibility starts the spinner or fades the overlay out. isLoading
 * combines the overlay's visibility, the running spinner and the making flag. init must run before
 * getInstance, and the static view fields always point at the views of the activity that called
 * init last.
 */
package jp.co.evbelio.wol.manager;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.AnimationDrawable;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Random;

import jp.co.evbelio.wol.activities.BladeActivity;
import jp.co.evbelio.wol.resource.R;

public class LoadingViewManager {

	/**
	 * Set only by init; getInstance throws until then.
	 */
	private static LoadingViewManager s_instance = null;
	/**
	 * Lets isLoading report true while the overlay is still hidden; each init resets it to false.
	 */
	private boolean mLoadMaking;
	private View mLoadingView;
	private ImageView mAuthenticationImage = null;
	private AnimationDrawable mLoadingAnimation;
	private static AnimationDrawable loadAnimation;
	private static ImageView mTipsView;
	private static TextView mTipsText;
	private String mTipsMessage;
	private Activity mActivity;
	private Handler mHandler = new Handler();
	/**
	 * Set by addTips from the reserved keys "key", "tribe" and "timer"; mTipsTribe picks the tips
	 * background in setTips.
	 */
	private static String mTipsKeyword;
	private static int mTipsTribe;
	private static int mTipsTimer;
	/**
	 * Tip texts keyed by name; setTips selects entries whose key contains the tribe string.
	 */
	private Map<String, String> mTipsList = new HashMap<String, String>();

    private LoadingViewManager(View loadingView) {
    	mLoadingView = loadingView;
    }
    
    public static LoadingViewManager getInstance() {
        if (s_instance == null) throw new RuntimeException("Resources is not instantiate yet.");
        return s_instance;
    }
	
	public static void init(final Activity activity) {
		
		View loadingView = activity.findViewById(R.id.loading_view);
		// Returning true consumes every touch, so taps do not reach the views beneath the overlay.
		loadingView.setOnTouchListener(
				new View.OnTouchListener() {
					@Override
					public boolean onTouch(View v, MotionEvent motionevent) {
						return true;
					}
				});
		
		ImageView loadingImage = (ImageView) activity.findViewById(R.id.loading_image);

        // 画面解像度取得
        DisplayMetrics dm = new DisplayMetrics();
        WindowManager wm = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getMetrics(dm);

        // 画面解像度から倍率を取得
        Resources r = activity.getResources();
        Bitmap bmp = BitmapFactory.decodeResource(r, R.drawable.android_loading_00);
        // Makes the spinner 100/320 of the screen width, e.g. a 720-pixel screen and 50-pixel
        // bitmap give 720/320*100/50 = 4.5, so the image is 225 pixels wide.
        float scale = dm.widthPixels / 320.0f * 100 / bmp.getWidth();

        // 画面解像度に伴う拡大
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                (int) (bmp.getWidth() * scale),
                (int) (bmp.getHeight() * scale));
        lp.gravity = Gravity.BOTTOM | Gravity.RIGHT;
        loadingImage.setLayoutParams(lp);
        // The image matrix is scaled by the same factor so the drawable fills the enlarged layout
        // size.
        Matrix matrix = loadingImage.getImageMatrix();
        matrix.reset();
        matrix.postScale(scale, scale);
        loadingImage.setImageMatrix(matrix);
        // The bitmap was decoded only to measure it, so it is released here.
        bmp.recycle();
        
		Bitmap bmpTips = BitmapFactory.decodeResource(r, R.drawable.tips0);
		mTipsView = (ImageView) activity.findViewById(R.id.tips_image);
        // Same scheme as the spinner, but 280/320 of the screen width, centred on screen.
        float scaleTips = dm.widthPixels / 320.0f * 280 / bmpTips.getWidth();
        int tipsWidth = (int) (bmpTips.getWidth() * scaleTips);
        int tipsHeight = (int) (bmpTips.getHeight() * scaleTips);
        lp = new FrameLayout.LayoutParams(tipsWidth, tipsHeight);
        lp.gravity = Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL;
        mTipsView.setLayoutParams(lp);
        Matrix matrixTips = mTipsView.getImageMatrix();
        matrixTips.reset();
        matrixTips.postScale(scaleTips, scaleTips);
        mTipsView.setImageMatrix(matrixTips);
        
        // The text box is 260/320 of the screen width, narrower than the tips image, but it takes
        // its height from the image (tipsHeight).
        float scaleTipsText = dm.widthPixels / 320.0f * 260 / bmpTips.getWidth();
        int textWidth = (int) (bmpTips.getWidth() * scaleTipsText);
        int textHeight = (int) (bmpTips.getHeight() * scaleTipsText);
        bmpTips.recycle();
		mTipsText = (TextView) activity.findViewById(R.id.tips_text);
        mTipsText.setTextColor(Color.BLACK);
        // A run of full-width spaces stands in as text until setTips supplies a real tip.
        mTipsText.setText("\u3000\u3000\u3000\u3000\u3000\u3000\u3000\u3000\u3000\u3000\u3000\u3000\u3000\u3000\u3000\u3000\u3000");
        lp = new FrameLayout.LayoutParams(textWidth, tipsHeight);
        lp.gravity = Gravity.CENTER_HORIZONTAL;
        // Places the text just above the middle, e.g. a 1280-pixel-high screen with textHeight 200
        // gives 640 - 50 = 590.
        lp.topMargin = dm.heightPixels / 2 - textHeight / 4;
        mTipsText.setLayoutParams(lp);

        // The background must be an animation-list resource, since the next line casts it to
        // AnimationDrawable.
        loadingImage.setBackgroundResource(R.anim.anim_loading);
        // Each init takes the drawable of its own activity's loading image.
        loadAnimation = (AnimationDrawable) loadingImage.getBackground();

        // A later init keeps the instance, so its tip list and handler survive, while the view,
        // spinner and activity are rebound and the making flag cleared.
        if(s_instance == null) {
            s_instance = new LoadingViewManager(loadingView);
        } else {
            s_instance.setLoadingView(loadingView);
        }
        s_instance.setLoadingAnimation(loadAnimation);
        s_instance.setBladeActivity(activity);
        s_instance.setMaking(false);
	}
	
	private void setBladeActivity(Activity activity) {
		mActivity = activity;
	}
	
	private void setLoadingAnimation(AnimationDrawable animation) {
		mLoadingAnimation = animation;
	}
	
	private void setLoadingView(View loadingView) {
		mLoadingView = loadingView;
	}

	/** 認証時の表示を追加 */
	public void addAuthImage(Activity activity) {
		
		// The image is added to the activity's R.id.blade FrameLayout and replaces the reference
		// that setAuthVisibility uses.
		FrameLayout frameLayout = (FrameLayout)activity.findViewById(R.id.blade);
		mAuthenticationImage = new ImageView(activity);
		mAuthenticationImage.setImageResource(R.drawable.android_loading_06);
        
        // 画面解像度取得
        DisplayMetrics dm = new DisplayMetrics();
        WindowManager wm = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getMetrics(dm);

        // 画面解像度から倍率を取得
        Resources r = activity.getResources();
        BitmapFactory.Options options = new BitmapFactory.Options();
		// RGB_565 is enough, because this bitmap only supplies the size used for the same scaling
		// as in init.
		options.inPreferredConfig = Bitmap.Config.RGB_565;
        Bitmap bmp = BitmapFactory.decodeResource(r, R.drawable.android_loading_00, options);
        float scale = dm.widthPixels / 320.0f * 100 / bmp.getWidth();

        // 画面解像度に伴う拡大
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                (int) (bmp.getWidth() * scale),
                (int) (bmp.getHeight() * scale));
        lp.gravity = Gravity.BOTTOM | Gravity.RIGHT;
        // Same size and bottom-right gravity as the loading spinner.
        frameLayout.addView(mAuthenticationImage, lp);
        Matrix matrix = mAuthenticationImage.getImageMatrix();
        matrix.reset();
        matrix.postScale(scale, scale);
        mAuthenticationImage.setImageMatrix(matrix);
        bmp.recycle();
	}
	
	public void addTips(String tribe, String text) {
		// Null or empty names or texts are ignored.
		if(tribe == null || tribe.length() == 0 || text == null || text.length() == 0) {
			return;
		}
		if(tribe.equals("key")) {
			mTipsKeyword = text;			
		} else if(tribe.equals("tribe")) {
			// Integer.parseInt throws NumberFormatException for non-numeric text.
			mTipsTribe = Integer.parseInt(text);
		} else if(tribe.equals("timer")) {
			// Given in seconds, e.g. "5" is stored as 5000.
			mTipsTimer = Integer.parseInt(text);
			// ミリ秒に変換
			mTipsTimer *= 1000;
		} else {
			mTipsList.put(tribe, text);			
		}
	}
	
	public String getTipsKeyword() {
		return mTipsKeyword;
	}
	
	/** ローディングの表示状態を取得 */
	public boolean isLoading() {
		// While the overlay is shown, loading means the spinner is running; while hidden, only the
		// making flag counts.
		if(mLoadingView.getVisibility() == View.VISIBLE) {
			return mLoadingAnimation.isRunning();
		} else {
			if(mLoadMaking) {
				return true;
			} else {
				return false;
			}
		}
	}
	
	public void setAuthVisibility(final int visibility) {
		// Runs on the UI thread; addAuthImage must have been called first, otherwise
		// mAuthenticationImage is null.
		mActivity.runOnUiThread(
    			new Runnable() {
                    public void run() {
                    	mAuthenticationImage.setVisibility(visibility);
                    }
                });
	}
	
	public void setMaking(boolean making) {
		mLoadMaking = making;
	}
	
	public void setTips(String tribe) {
		if(tribe == null || tribe.length() == 0) {
			return;
		}
		if(mTipsList.size() == 0) {
			return;
		}
		
		// Sized for every tip, but only the first cnt slots are filled.
		String[] selectTips = new String[mTipsList.size()];
		Iterator<String> iterator = mTipsList.keySet().iterator();
		int cnt = 0;
		while(iterator.hasNext()) {
			String key = iterator.next();
			// Matches by substring, so tribe "1" selects keys such as "a1" and "a10".
			if(key.indexOf(tribe) != -1) {
				selectTips[cnt] = mTipsList.get(key);
				cnt++;
			}
		}
		if(cnt == 0) {
			return;
		}
		
		// Each matching tip is equally likely.
		int selectTipsIndex = new Random().nextInt(cnt);
		
		mTipsMessage = selectTips[selectTipsIndex];
		// Posted to the handler created with the instance, so the view update runs on the thread
		// that first called init; mTipsMessage is read when the runnable runs.
		mHandler.post(
				new Runnable() 
				{
					@Override
					public void run() {
						// mTipsTribe 1 or 2 selects tips1 or tips2; any other value falls back to
						// tips0.
						if(mTipsTribe == 1) {
							mTipsView.setImageResource(R.drawable.tips1);
						} else if(mTipsTribe == 2) {
							mTipsView.setImageResource(R.drawable.tips2);
						} else {
							mTipsView.setImageResource(R.drawable.tips0);
						}
						if(mTipsText != null) {
							mTipsText.setText(mTipsMessage);
							mTipsText.setVisibility(View.VISIBLE);
							mTipsView.setVisibility(View.VISIBLE);
						}
					}
				});
	}

	/** 表示、非表示設定 */
	public void setVisibility(int visibility, boolean animation) {
		if (visibility == View.VISIBLE) {
			// If the spinner already runs, nothing restarts; with animation true only the
			// background is forced to black.
			if(mLoadingAnimation.isRunning()) {
				if(animation) {
					mLoadingView.setBackgroundColor(Color.BLACK);						
				}
				return;
			}
			mLoadingView.setVisibility(visibility);
			// With animation, the overlay is transparent and the tips are hidden; without it, the
			// background is black and the tips stay as they were.
			if(animation) {
				mLoadingView.setBackgroundColor(Color.TRANSPARENT);
				mTipsView.setVisibility(View.INVISIBLE);
				mTipsText.setVisibility(View.INVISIBLE);
			} else {
				mLoadingView.setBackgroundColor(Color.BLACK);
			}
			mLoadingAnimation.start();

		} else {
			// A 1-millisecond fade; the overlay is only hidden in onAnimationEnd, so until then
			// isLoading can still report true.
			AlphaAnimation alphaAnimation = new AlphaAnimation(1, 0);
			alphaAnimation.setDuration(1);
			alphaAnimation.setAnimationListener(
					new AnimationListener() {
						@Override
						public void onAnimationStart(Animation animation) {
							// mActivity must be a BladeActivity, or the cast throws; a
							// certification state of 2 advances to 3 when the fade starts.
							BladeActivity activity = (BladeActivity)mActivity;
							if (activity.getCertification() == 2) {
								activity.setCertification(3);
							}
						}

						@Override
						public void onAnimationRepeat(Animation animation) {
						}

						@Override
						public void onAnimationEnd(Animation animation) {
							// ここでアニメーションを終了
							mTipsView.setVisibility(View.INVISIBLE);
							mTipsText.setVisibility(View.INVISIBLE);
							mLoadingView.setVisibility(View.INVISIBLE);
							// Stopping the spinner and hiding the overlay together make isLoading
							// return false unless the making flag is set.
							mLoadingAnimation.stop();
						}
					});
			mLoadingView.startAnimation(alphaAnimation);
		}
	}
}
