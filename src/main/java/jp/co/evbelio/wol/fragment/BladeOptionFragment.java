/*
 * Builds and runs an options screen. When the view is created, it scales a header image from
 * assets to the screen width and sets a background from assets. It then loads seven boolean
 * preferences into on/off radio groups and wires up the buttons. Radio changes are written back to
 * the app's shared preferences, and the music and sound-effect settings are also passed on to the
 * hosting BladeActivity. The close, help, staff and cache-clear buttons, and auth callbacks that
 * carry a URL, remove this fragment in a back-stack transaction. The help, staff and auth paths
 * then ask the activity to load a URL. Two flags, mIsInitOptions and mTouchAteamIdButton, suppress
 * the click sound during setup and block repeated taps on the account button.
 */
package jp.co.evbelio.wol.fragment;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import java.io.IOException;
import java.io.InputStream;

import jp.co.evbelio.wol.activities.BladeActivity;
import jp.co.evbelio.wol.ateamid.AteamIdManager;
import jp.co.evbelio.wol.common.BladeUtility;
import jp.co.evbelio.wol.events.BladeCertifyListener;
import jp.co.evbelio.wol.events.BladeMovieStatusListener;
import jp.co.evbelio.wol.gcm.BladeNotificationService;
import jp.co.evbelio.wol.manager.BackUrlManager;
import jp.co.evbelio.wol.manager.CertifyManager;
import jp.co.evbelio.wol.manager.DialogManager;
import jp.co.evbelio.wol.manager.LoadingViewManager;
import jp.co.evbelio.wol.manager.ResourceManager;
import jp.co.evbelio.wol.manager.SceneManager;
import jp.co.evbelio.wol.resource.R;
import jp.co.evbelio.wol.views.BladeWebView;
import jp.co.tordalix.sdk.social.OnSocialListener;
import jp.co.tordalix.util.Trace;

/**
 * オプション画面クラス
 *
 */
public class BladeOptionFragment extends Fragment
            implements RadioGroup.OnCheckedChangeListener, OnSocialListener, CommonDialogFragment.Callbacks {
    /** ID kept by fragment */
    public static final int FRAGMENT_ID = 1;

    /** FragmentTag */
    public static final String TAG = "FragmentOption";
    
    /** 閉じるボタン */
    private final static int OPTION_CLOSE_BUTTON = 0;

    /** ヘルプボタン */
    private final static int OPTION_HELP_BUTTON = 1;

    /** ゲームクレジットボタン */
    private final static int OPTION_STAFF_BUTTON = 2;

    /**
     * Account button whose image shows the registration state; updateAteamIdButton sets it, and a
     * disconnect in onDialogClicked switches it to the unregistered image.
     */
    private ImageView mAteamIdButton;

    /** 音楽用プリファレンスキー */
    private String mPrefMusicKey;

    /** サウンド用プリファレンスキー */
    private String mPrefSoundKey;

    /** 召喚演出用プリファレンスキー */
    private String mPrefSummonKey;

    /** 献上演出用プリファレンスキー */
    private String mPrefFusionKey;

    /** プッシュ通知用プリファレンスキー */
    private String mPrefPushKey;

    /** オープニング演出用プリファレンスキー */
    private String mPrefOpeningKey;

    /** ハードウェアアクセラレーション用プリファレンスキー **/
    private String mPrefHardwareAccelerationKey;
    
    /** 動画監視リスナー */
    BladeMovieStatusListener mMovieListener;

    /** オプション初期化完了可否 */
    private boolean mIsInitOptions = false;
    /**
     * Set on the first tap of the account button. It is cleared when the dialog reports a click or
     * cancel, or right after login starts when not registered, so a second tap cannot open a
     * second dialog.
     */
    private boolean mTouchAteamIdButton = false;

    /** クレデンシャルタスク */
    private CertifyManager.CertifyAsyncTask mCertifyTask = null;

    /**
     * このFragmentを作成します。
     */
    public BladeOptionFragment() {
    }

    /**
     * Inflates without attaching (false) because the fragment manager adds the returned view
     * itself; the root is tagged with TAG.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_options, container, false);
        view.setTag(TAG);
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * NewApi is suppressed for the setBackground call below, which only runs on Jelly Bean or
     * later because of the SDK check.
     */
    @SuppressLint("NewApi")
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Stays false while the radio groups get their initial state below, so onCheckedChanged
        // plays no click sound for those programmatic checks.
        mIsInitOptions = false;
        
        Bitmap bitmap = null;
        float scale = 0;
        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager wm = (WindowManager)getActivity().getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getMetrics(metrics);
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Before KitKat, bitmaps decode as ARGB_4444, which uses 2 bytes per pixel instead of the
        // 4 of the default ARGB_8888.
        if ( Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT ) {
        	options.inPreferredConfig = Bitmap.Config.ARGB_4444;
        }
        try {
			InputStream stream = getResources().getAssets().open("android_opt_title.png");
			bitmap = BitmapFactory.decodeStream(stream, null, options);
			stream.close();
        	// Width-fit scale factor: a 1080-pixel screen and a 540-pixel image give 2.0, and the
        	// header is then sized 1080 by twice the image height, keeping its aspect ratio.
        	scale = (float)metrics.widthPixels / (float)bitmap.getWidth();

        	RelativeLayout.LayoutParams headerParam = 
	                new RelativeLayout.LayoutParams((int)(bitmap.getWidth() * scale),(int)(bitmap.getHeight() * scale));

	        ImageView header = (ImageView)view.findViewById(R.id.option_header);
	        header.setLayoutParams(headerParam);
	        // The view's own image matrix is cleared of earlier transforms and given the same
	        // scale as the layout size, so the drawn bitmap matches the enlarged view.
	        Matrix m = header.getImageMatrix();
	        m.reset();
	        m.postScale(scale, scale);
	        header.setImageMatrix(m);
	        
	        header.setImageBitmap(bitmap);
			
			// The second asset is decoded with the same options, reusing the stream variable, and
			// becomes the wallpaper layout's background.
			stream = getResources().getAssets().open("android_opt_fl.png");
			bitmap = BitmapFactory.decodeStream(stream, null, options);
			stream.close();
	        LinearLayout wallpaper = (LinearLayout)view.findViewById(R.id.option_wallpaper);
	        BitmapDrawable backgroundDrawable = new BitmapDrawable(getResources(), bitmap);
	        
	        // setBackgroundDrawable is the only background setter below API 16; setBackground
	        // replaces it from Jelly Bean on.
	        if ( Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN ) {
	        	wallpaper.setBackgroundDrawable(backgroundDrawable);
	        } else {
	        	wallpaper.setBackground(backgroundDrawable);
	        }
	        // Clears the drawable's invalidation callback right after it is set as the background.
	        backgroundDrawable.setCallback(null);
		} catch (IOException e) {
			// An IOException from either asset only skips the remaining image setup; preferences
			// and buttons below are still initialised.
			Trace.log(Log.ERROR, "", e);
		}
        
        // The application context is used for the string resources and the shared preferences,
        // which do not depend on this fragment's lifetime.
        Context context = getActivity().getApplicationContext();
        
        // 音楽設定
        mPrefMusicKey = context.getString(R.string.prefs_option_music_key);
        // These keys are the same ones saveOptionSettings compares against, so each radio group
        // reads and writes a single preference.
        mPrefSoundKey = context.getString(R.string.prefs_option_se_key);
        mPrefSummonKey = context.getString(R.string.prefs_option_summon_key);
        mPrefFusionKey = context.getString(R.string.prefs_option_fusion_key);
        mPrefPushKey = context.getString(R.string.prefs_option_push_notification_key);
        mPrefOpeningKey = context.getString(R.string.prefs_option_opening_key);
        mPrefHardwareAccelerationKey = context.getString(R.string.prefs_option_layer_type_hardware_key);

        RadioGroup radioGroupMusic = (RadioGroup)view.findViewById(R.id.option_radiogroup_music);
        // The listener is registered before the initial state is set, so initMusicSettings also
        // runs through onCheckedChanged. That re-saves the loaded value and runs the music
        // branch's play or stop.
        radioGroupMusic.setOnCheckedChangeListener(this);
        // isOptionSettings returns true for a missing key, so on first launch every option shows
        // as on.
        initMusicSettings(isOptionSettings(mPrefMusicKey));

        // サウンド設定
        RadioGroup radioGroupSound = (RadioGroup)view.findViewById(R.id.option_radiogroup_se);
        radioGroupSound.setOnCheckedChangeListener(this);
        initSoundEffectSettings(isOptionSettings(mPrefSoundKey));
        
        // オープニング設定
        RadioGroup radioGroupOpening = (RadioGroup)view.findViewById(R.id.option_radiogroup_opening);
        radioGroupOpening.setOnCheckedChangeListener(this);
        initOpeningSettings(isOptionSettings(mPrefOpeningKey));
        
        // 召喚設定
        RadioGroup radioGroupSummon = (RadioGroup)view.findViewById(R.id.option_radiogroup_summon);
        radioGroupSummon.setOnCheckedChangeListener(this);
        initSummonSettings(isOptionSettings(mPrefSummonKey));

        // 融合設定
        RadioGroup radioGroupFusion = (RadioGroup)view.findViewById(R.id.option_radiogroup_fusion);
        radioGroupFusion.setOnCheckedChangeListener(this);
        initFusionSettings(isOptionSettings(mPrefFusionKey));

        // プッシュ通知設定
        RadioGroup radioGroupPush = (RadioGroup)view.findViewById(R.id.option_radiogroup_push);
        radioGroupPush.setOnCheckedChangeListener(this);
        initPushNotificationSettings(isOptionSettings(mPrefPushKey));

        // ハードウェアアクセラレーション設定
		RadioGroup radioGroupHardwareAcceleration = (RadioGroup) view.findViewById(R.id.option_radiogroup_hardware_acceleration);
		radioGroupHardwareAcceleration.setOnCheckedChangeListener(this);
		initHardwareAccelerationSettings(isOptionSettings(mPrefHardwareAccelerationKey));

        mAteamIdButton = (ImageView)view.findViewById(R.id.option_ateamid_button);
        // If registered, a dialog is opened (positive is cancel, neutral opens home, negative
        // disconnects) and the guard stays set until onDialogClicked or onDialogCancelled. If not
        // registered, login starts and the guard is cleared at once.
        mAteamIdButton.setOnClickListener(new Button.OnClickListener(){
			@Override
			public void onClick(View v) {
				if(mTouchAteamIdButton) {
					return;
				}
				mTouchAteamIdButton = true;
				
				if (AteamIdManager.getInstance().isRegistered()) {
					CommonDialogFragment.Builder builder = new CommonDialogFragment.Builder();
					// This fragment is the dialog's target, with request code 0.
					builder.setTargetFragment(BladeOptionFragment.this, 0);
					builder.setIcon(R.drawable.android_opt_atm_id_00);
					builder.setTitle(R.string.option_ateamid_title);
					builder.setPositiveText(R.string.option_ateamid_cancel);
					builder.setNeutralText(R.string.option_ateamid_open_home);
					builder.setNegativeText(R.string.option_ateamid_disconnect);
					CommonDialogFragment dialog = builder.create();
					dialog.show(getFragmentManager(), "ateamId_dialog");
				} else {
					onTouchAteamId();
					mTouchAteamIdButton = false;
				}
			}
        });

        updateSocialButton();
        // Must follow the mAteamIdButton assignment above, because it sets that view's image from
        // the current registration state.
        updateAteamIdButton();

        // HELPボタン
        Button helpButton = (Button)view.findViewById(R.id.option_help_button);
        helpButton.setOnClickListener(new Button.OnClickListener(){
            @Override
            public void onClick(View v) {
                // The sound player may be null, so each click sound is guarded; the button action
                // runs either way.
                if(((BladeActivity) getActivity()).getSoundPlayer() != null) {
                    ((BladeActivity) getActivity()).getSoundPlayer().awaitSound("se_click", true);
                }
                // Removes this screen, then loads the help URL in the activity.
                onClickButton(OPTION_HELP_BUTTON);
            }
        });

        // ゲームクレジットボタン
        Button staffButton = (Button)view.findViewById(R.id.option_staff_button);
        staffButton.setOnClickListener(new Button.OnClickListener(){
            @Override
            public void onClick(View v) {
                if(((BladeActivity) getActivity()).getSoundPlayer() != null) {
                    ((BladeActivity) getActivity()).getSoundPlayer().awaitSound("se_click", true);
                }
                onClickButton(OPTION_STAFF_BUTTON);
            }
        });

        // キャッシュ削除ボタン
        Button cacheButton = (Button)view.findViewById(R.id.option_cache_button);
        cacheButton.setOnClickListener(new Button.OnClickListener(){
            @Override
            public void onClick(View v) {
                if(((BladeActivity) getActivity()).getSoundPlayer() != null) {
                    ((BladeActivity) getActivity()).getSoundPlayer().awaitSound("se_click", true);
                }

                // Confirmation dialog: yes closes the screen, shows the loading view and starts
                // cache deletion; no only plays the cancel sound and keeps the screen open.
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle(R.string.option_cache_clear_title);
                builder.setMessage(R.string.option_cache_clear_message);
                builder.setIcon(R.drawable.ic_launcher);
                
                builder.setPositiveButton(R.string.button_yes, new DialogInterface.OnClickListener(){
                    public void onClick(DialogInterface dialog, int which ) {

                        if(((BladeActivity) getActivity()).getSoundPlayer() != null) {
                            ((BladeActivity) getActivity()).getSoundPlayer().awaitSound("se_click", true);
                        }

                        // Same fade-out removal as onClickButton, but mMovieListener is not
                        // notified on this path.
                        FragmentTransaction ft = getFragmentManager().beginTransaction();

                        // フェード処理
                        ft.setCustomAnimations(R.anim.fragment_enter, R.anim.fragment_exit);
                        ft.remove(BladeOptionFragment.this);
                        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_CLOSE);
                        ft.addToBackStack(null);
                        ft.commit();

                        LoadingViewManager.getInstance().setVisibility(View.VISIBLE, false);

                        // The BladeActivity call is skipped once the activity is finishing; the
                        // removal above was already committed.
                        if (! getActivity().isFinishing()) {
                            ((BladeActivity)getActivity()).execDeleteCacheLoader();
                        }
                    }
                });
                
                builder.setNegativeButton(R.string.button_no, new DialogInterface.OnClickListener(){
                    public void onClick(DialogInterface dialog, int which ) {

                        if(((BladeActivity) getActivity()).getSoundPlayer() != null) {
                            ((BladeActivity) getActivity()).getSoundPlayer().awaitSound("se_cancel", true);
                        }
                    }
                });
                builder.show();
            }
        });

        // 閉じるボタン
        View closeButton = view.findViewById(R.id.option_close);
        closeButton.setOnClickListener(new Button.OnClickListener(){
            @Override
            public void onClick(View v) {
                if(((BladeActivity) getActivity()).getSoundPlayer() != null) {
                    ((BladeActivity) getActivity()).getSoundPlayer().awaitSound("se_cancel", true);
                }
                // Close matches neither URL branch in onClickButton, so it only removes the screen
                // and notifies the listener.
                onClickButton(OPTION_CLOSE_BUTTON);
            }
        });
        
        mIsInitOptions = true;
    }

    /**
     * 各種ボタンを選択後の処理を行う.
     */
    private void onClickButton(int buttonid) {
    	
    	// isRemoving is true once a removal has been committed, so a second tap during the exit
    	// animation commits nothing and loads no URL again.
    	if (isRemoving()) {
            return;
        }
        // addToBackStack(null) records the removal without a name, so popping the back stack
        // reverses it and adds the fragment back.
        FragmentTransaction ft = getFragmentManager().beginTransaction();

        // フェード処理
        ft.setCustomAnimations(R.anim.fragment_enter, R.anim.fragment_exit);
        ft.remove(BladeOptionFragment.this);
        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_CLOSE);
        ft.addToBackStack(null);
        ft.commit();

        // buttonid picks which resource URL key to load; for example OPTION_HELP_BUTTON reads
        // url_help.
        if(buttonid == OPTION_HELP_BUTTON) {
            // HELP
            String url = ResourceManager.getInstance().getUrl("url_help");
            if (! getActivity().isFinishing()) {
                ((BladeActivity)getActivity()).callbackLoadUrl(url);
            }
        } else if(buttonid == OPTION_STAFF_BUTTON) {
            // STAFF
            String url = ResourceManager.getInstance().getUrl("url_staff");
            if (! getActivity().isFinishing()) {
                ((BladeActivity)getActivity()).callbackLoadUrl(url);
            }
        }

        // The listener is told false once the screen starts leaving; onCreateAnimation's end
        // handler later reports true.
        if(mMovieListener != null ) {
            mMovieListener.setVideoStatus(false);
        }
    }

    /**
     * Same path as the close button, but without the cancel sound.
     */
    public void onClose() {
        onClickButton(OPTION_CLOSE_BUTTON);
    }

    /**
     * トランジションアニメーションの作成
     */
    @Override
    public Animation onCreateAnimation(int transit, boolean enter,
            int nextAnim) {
        // transit and nextAnim are ignored; only enter picks fragment_enter or fragment_exit.
        Animation animation;
        if (enter) {
            animation = AnimationUtils.loadAnimation(getActivity()
                    , R.anim.fragment_enter);
        } else {
            animation = AnimationUtils.loadAnimation(getActivity()
                    , R.anim.fragment_exit);
        }
        animation.setAnimationListener(new Animation.AnimationListener(){

            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
                // 何もしない
            }

            @Override
            public void onAnimationEnd(Animation animation) {
            	// Reports true at the end of both enter and exit animations; mMovieListener is
            	// null until setOptionFragmentListener has been called.
            	if(mMovieListener != null ) {
            		mMovieListener.setVideoStatus(true);
                }
            }

        });
        return animation;
    }
    
    /**
     * 音楽設定用動画監視リスナー設定.
     * @param listener リスナー
     */
    public void setOptionFragmentListener(BladeMovieStatusListener listener) {
        // Only the latest listener is kept; passing null turns off the video status calls.
        mMovieListener = listener;
    }

    /**
     * 音楽設定のデフォルト値
     * @param isChecked
     */
    private void initMusicSettings(boolean isChecked) {
        ((RadioButton)this.getView().findViewById(R.id.option_music_on)).setChecked(isChecked);
        ((RadioButton)this.getView().findViewById(R.id.option_music_off)).setChecked(!isChecked);
    }

    /**
     * サウンド設定のデフォルト値
     * @param isChecked
     */
    private void initSoundEffectSettings(boolean isChecked) {
        ((RadioButton)this.getView().findViewById(R.id.option_se_on)).setChecked(isChecked);
        ((RadioButton)this.getView().findViewById(R.id.option_se_off)).setChecked(!isChecked);
    }

    /**
     * 召喚演出設定のデフォルト値
     * @param isChecked
     */
    private void initSummonSettings(boolean isChecked) {
        ((RadioButton)this.getView().findViewById(R.id.option_summon_on)).setChecked(isChecked);
        ((RadioButton)this.getView().findViewById(R.id.option_summon_off)).setChecked(!isChecked);
    }

    /**
     * 献上設定のデフォルト値
     * @param isChecked
     */
    private void initFusionSettings(boolean isChecked) {
        ((RadioButton)this.getView().findViewById(R.id.option_fusion_on)).setChecked(isChecked);
        ((RadioButton)this.getView().findViewById(R.id.option_fusion_off)).setChecked(!isChecked);
    }

    /**
     * プッシュ通知設定のデフォルト値
     * @param isChecked
     */
    private void initPushNotificationSettings(boolean isChecked) {
        ((RadioButton)this.getView().findViewById(R.id.option_push_on)).setChecked(isChecked);
        ((RadioButton)this.getView().findViewById(R.id.option_push_off)).setChecked(!isChecked);
    }

    /**
     * オープニング演出設定のデフォルト値
     * @param isChecked
     */
    private void initOpeningSettings(boolean isChecked) {
        ((RadioButton)this.getView().findViewById(R.id.option_opening_on)).setChecked(isChecked);
        ((RadioButton)this.getView().findViewById(R.id.option_opening_off)).setChecked(!isChecked);
    }

    /**
     * ハードウェアアクセラレーション演出設定のデフォルト値
     *
     * @param isChecked
     */
    private void initHardwareAccelerationSettings(boolean isChecked) {
        ((RadioButton) this.getView().findViewById(R.id.option_hardware_acceleration_on)).setChecked(isChecked);
        ((RadioButton) this.getView().findViewById(R.id.option_hardware_acceleration_off)).setChecked(!isChecked);
    }

    private void updateSocialButton() {
    }

    /**
     * A non-empty message is shown in a dialog titled with the app name; closeOption then closes
     * the screen only when url is non-empty.
     */
    @Override
    public void onAuthComplete(String provider, String message, String url, int mode) {
    	updateSocialButton();
    	if ( message != null && !message.equals("")) {
    	    DialogManager.getInstance().showDialog(getString(R.string.app_name), message);
    	}
    	closeOption(url);
    }

    /**
     * Certification is restarted before the error is shown. An empty or null message falls back to
     * a generic connection error, and the screen is then closed only if url is non-empty.
     */
    @Override
    public void onFailed(String provider, String message, String url, int mode) {

        // 再認証
        OptionReAuth();

        // 失敗時処理
        if ( message != null && !message.equals("")) {
            DialogManager.getInstance().showDialog(getString(R.string.app_name), message);
        } else {
            DialogManager.getInstance().showDialog(getString(R.string.error_title), getString(R.string.initialize_error_connection));
        }

        // 共通処理（閉じる）
        closeOption(url);
    }

    /**
     * Only logs; the screen stays open and no dialog is shown.
     */
    @Override
    public void onFailed(Throwable e) {
        Trace.log(Log.ERROR, "", e);
    }

	/**
	 * オプション画面の再認証
	 */
    public void OptionReAuth() {

        // The old reference is dropped here and replaced by the task that startCertify returns
        // below.
        if (mCertifyTask != null) {
            mCertifyTask = null;
        }

        // Back URLs are cleared before certification restarts.
        BackUrlManager.getInstance().clear();

        if (! getActivity().isFinishing()) {
        	Context context = getActivity().getApplicationContext();

        	// On success, the notification setting is saved and BladeNotificationService is
        	// started. On failure, the scene is paused and a dialog is picked from the error code.
        	// Both paths, and certifyError, end by clearing mCertifyTask.
        	mCertifyTask = CertifyManager.getInstance().startCertify(context,
                    new BladeCertifyListener() {
                

                        @Override
                        public void certifyProgress(Integer... progress) {
                        }

                        @Override
                        public void certifyFinished(int result) {
                            if (result == CertifyManager.CERTIFY_SUCCESS) {
                                // 認証成功
                                // GCMを登録
                                ResourceManager.getInstance().saveNotification(getActivity());
                                Intent gcmintent = new Intent(getActivity(), BladeNotificationService.class);
                                getActivity().startService(gcmintent);

                            } else {
                                // 認証失敗時のダイアログ
                                SceneManager.getInstance().pause(false);
                                // Only the low four bits of result choose the dialog; for example
                                // a result of 0x23 is matched as 0x3. Codes with no case fall to
                                // default and show nothing.
                                switch (result & 0xf) {
                                case CertifyManager.CERTIFY_ERROR_SERVERTIME:
                                    // システム時刻が異常
                                    DialogManager.getInstance().showInvalidLocalTimeDialog();
                                    break;

                                case CertifyManager.CERTIFY_ERROR_REQUIRE_UPDATE:
                                    // バージョン更新が必要
                                    DialogManager.getInstance().showRequireUpdateDialog();
                                    break;

                                case CertifyManager.CERTIFY_ERROR_MAINTENANCE:
                                    // メンテナンス中
                                    DialogManager.getInstance().showTerminationDialog(R.string.initialize_error_maintenance);
                                    break;

                                case CertifyManager.CERTIFY_BLOCK_DEVICE:
                                    // デバイスID Block
                                    DialogManager.getInstance().showTerminationDialog(R.string.initialize_error_device_block);
                                    break;

                                default:
                                    break;
                                }
                            }
                            // Cleared after success and after failure alike, so no finished task
                            // stays referenced.
                            mCertifyTask = null;
                        }

                        @Override
                        public void certifyError() {
                            mCertifyTask = null;
                        }

        });
       }
    }
    
    /**
     * オプション画面を閉じる.
     * @param url 遷移先
     */
    public void closeOption(String url) {
        // A null or empty url returns before anything is done, so callers without a destination
        // leave the screen open.
        if ( url == null || url.equals("")) {
            return;
        }

        FragmentTransaction ft = getFragmentManager().beginTransaction();

        // フェード処理
        ft.setCustomAnimations(R.anim.fragment_enter, R.anim.fragment_exit);
        ft.remove(this);
        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_CLOSE);
        ft.addToBackStack(null);
        ft.commit();

        // The URL is only handed to the activity while it is not finishing; the removal is
        // committed either way.
        if (getActivity().isFinishing() == false) {
            ((BladeActivity)getActivity()).callbackLoadUrl(url);
        }

        if(mMovieListener != null ) {
            mMovieListener.setVideoStatus(false);
        }
        
    }

    // Preferenceの値を保存する
    private void saveOptionSettings(String prefkey, Boolean isChecked) {

        // While the activity is finishing, nothing is saved and playback is left unchanged.
        if (!getActivity().isFinishing()) {
            Context context = getActivity().getApplicationContext();
            // Same private preferences file that isOptionSettings reads, named by a string
            // resource.
            SharedPreferences prefs = context.getSharedPreferences(context.getString(R.string.prefs_app_name), Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            
            editor.putBoolean(prefkey, isChecked);
            // commit writes synchronously, so a later isOptionSettings call sees the new value;
            // its success result is not checked.
            editor.commit();

            // 音楽切り替え実行
            String musickey = context.getString(R.string.prefs_option_music_key);
            // Only the music and sound-effect keys are forwarded to BladeActivity; the other keys
            // are only stored.
            if (musickey != null && musickey.equals(prefkey)) {
                ((BladeActivity)getActivity()).setPlayBackgroundMusicOption(isChecked);
            }

            // 効果音切り替え実行
            String sekey = context.getString(R.string.prefs_option_se_key);
            if(sekey != null && sekey.equals(prefkey)) {
                ((BladeActivity)getActivity()).setPlaySoundOption(isChecked);
            }
        }
    }
    
    // NOTE: Preferenceの値を読込する
    private boolean isOptionSettings(String prefkey) {
        if (! getActivity().isFinishing()) {
            Context context = getActivity().getApplicationContext();
            SharedPreferences prefs = context.getSharedPreferences(context.getString(R.string.prefs_app_name), Context.MODE_PRIVATE);
            // A missing key reads as true, matching the fallback used while finishing.
            return prefs.getBoolean(prefkey, true);
        }
        
        // 終了中はデフォルト値を返す
        return true;
    }
    
    /**
     * 各チェック変更検知処理
     */
    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // Each radio ID maps to one preference key and value. Taps and the init calls in
        // onViewCreated both arrive here. The music branch also starts or stops BGM through the
        // sound player, on top of the activity call in saveOptionSettings.
        if ( checkedId == R.id.option_music_on) {
            saveOptionSettings(mPrefMusicKey, true);
            // 音楽動作実行
            if (((BladeActivity)getActivity()).getSoundPlayer() != null) {
                ((BladeActivity)getActivity()).getSoundPlayer().playBgm("replaybgm", 1.0f, true);
            }
        }
        else if ( checkedId == R.id.option_music_off) {
            saveOptionSettings(mPrefMusicKey, false);
            // 音楽停止実行
            if (((BladeActivity)getActivity()).getSoundPlayer() != null) {
                ((BladeActivity)getActivity()).getSoundPlayer().stopSound("stopbgm");
            }
        }
        else if ( checkedId == R.id.option_se_on) {
            saveOptionSettings(mPrefSoundKey, true);
        }
        else if ( checkedId == R.id.option_se_off) {
            saveOptionSettings(mPrefSoundKey, false);
        }
        else if ( checkedId == R.id.option_opening_on) {
            saveOptionSettings(mPrefOpeningKey, true);
        }
        else if ( checkedId == R.id.option_opening_off) {
            saveOptionSettings(mPrefOpeningKey, false);
        }
        else if ( checkedId == R.id.option_summon_on) {
            saveOptionSettings(mPrefSummonKey, true);
        }
        else if ( checkedId == R.id.option_summon_off) {
            saveOptionSettings(mPrefSummonKey, false);
        }
        else if ( checkedId == R.id.option_fusion_on) {
            saveOptionSettings(mPrefFusionKey, true);
        }
        else if ( checkedId == R.id.option_fusion_off) {
            saveOptionSettings(mPrefFusionKey, false);
        }
        else if ( checkedId == R.id.option_push_on) {
            saveOptionSettings(mPrefPushKey, true);
        }
        else if ( checkedId == R.id.option_push_off) {
            saveOptionSettings(mPrefPushKey, false);
        }
		else if (checkedId == R.id.option_hardware_acceleration_on) {
			saveOptionSettings(mPrefHardwareAccelerationKey, true);
            // The new value is saved first, and then the web view's layer type is reapplied.
            setLayerTypeSetting();
        } else if (checkedId == R.id.option_hardware_acceleration_off) {
            saveOptionSettings(mPrefHardwareAccelerationKey, false);
            setLayerTypeSetting();
        }

        // The click sound plays only after onViewCreated has finished, so initial programmatic
        // checks stay silent.
        if(mIsInitOptions) {
            // ボタン操作後は音
            if(((BladeActivity) getActivity()).getSoundPlayer() != null) {
                ((BladeActivity) getActivity()).getSoundPlayer().awaitSound("se_click", true);
            }
        }
    }

    private void setLayerTypeSetting() {
		// Looks up the web fragment by its container ID in the activity's support fragment
		// manager; if it is not there, nothing changes.
		BladeWebFragment webFragment = (BladeWebFragment) getActivity().getSupportFragmentManager().findFragmentById(R.id.fragment_web);
		if (webFragment != null) {
			((BladeWebView) webFragment.getWebView()).setBackgroundTransparent();
			BladeUtility.setLayerTypeSetting(webFragment.getWebView(), getActivity().getApplicationContext());
		}
    }

    public void updateAteamIdButton() {
    	// Picks image 00 when registered and 01 otherwise; it must run after onViewCreated,
    	// because mAteamIdButton is null before then.
    	if(AteamIdManager.getInstance().isRegistered()){
    		mAteamIdButton.setImageResource(R.drawable.android_opt_atm_id_00);
    	} else {
    		mAteamIdButton.setImageResource(R.drawable.android_opt_atm_id_01);
    	}
    }
    private void onTouchAteamId(){
		// Both login arguments come from account configuration strings held by ResourceManager.
		String device_method = ResourceManager.getInstance().getAteamIdConfigs("device_method");
		String postLogin = ResourceManager.getInstance().getAteamIdConfigs("post_login");

		AteamIdManager.getInstance().login(device_method, postLogin);
	}

	@Override
	public void onDialogClicked(String tag, Bundle params, int which, boolean isChecked) {
		// The guard is cleared first for any button, and tag is not checked. Positive (cancel)
		// does nothing more, neutral opens the account home, and negative logs out and shows the
		// unregistered image without calling isRegistered again.
		mTouchAteamIdButton=false;
		if(DialogInterface.BUTTON_NEUTRAL==which){
			AteamIdManager.getInstance().openHome() ;
		}else if(DialogInterface.BUTTON_NEGATIVE==which){
			AteamIdManager.getInstance().logout("");
			mAteamIdButton.setImageResource(R.drawable.android_opt_atm_id_01);
		}
	}

	@Override
	public void onDialogCancelled(String tag, Bundle params) {
		// A dismissal without a button, such as back or an outside tap, also clears the guard so
		// the account button works again.
		mTouchAteamIdButton=false;
	}
}
