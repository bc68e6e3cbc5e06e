/*
 * Keeps one process-wide background music player: a looping MediaPlayer fed either from a raw
 * resource or from a file path, with mCurrentRawId naming the chosen track and mPaused recording a
 * pause made through pause(). init must run before any play call, because the preference check
 * that gates every start reads mContext. play(int) and play(String) release the old player when
 * the track changes, and otherwise only resume or recreate it. play() replays whatever was last
 * chosen, while stop and dispose release the player and can forget the track.
 */
package jp.co.evbelio.wol.manager;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.util.Log;

import java.io.IOException;

import jp.co.evbelio.wol.resource.R;
import jp.co.tordalix.util.StringUtils;
import jp.co.tordalix.util.Trace;

/**
 * BGM を管理するクラス.
 * 
 */
public class BgmManager implements MediaPlayer.OnCompletionListener {

	/** シングルトン. */
	private static BgmManager sSingleton = null;
	/** Context. */
	private Context mContext;
	/** MediaPlayer. */
	private MediaPlayer mMp;
	/** 現在再生中の音声ID. */
	private int mCurrentRawId = -1;
	/** 再生状態. */
	private boolean mPaused = false;
	/** 音量制御. */
	private AudioManager mAudioManager;
	/** 再生中のファイル名.（カスタムBGMの場合に使用). */
	private String mPlayingFilename = null;

	/**
	 * @return this
	 */
	public static BgmManager getInstance() {
		// インスタンスが存在しない場合は生成.
		if (sSingleton == null) {
			// Created on the first call; every later call returns the same object, so all callers
			// share one player and its state.
			sSingleton = new BgmManager();
		}

		return sSingleton;
	}

	/**
	 * BGM が有効かどうかを調べる.
	 * @return 有効かどうか
	 */
	private boolean isBgmEnabled() {
		// An unset option counts as enabled, because the default passed to getBoolean is true.
		SharedPreferences prefs =
			mContext.getSharedPreferences(
					mContext.getString(R.string.preference_name_options),
					Context.MODE_PRIVATE);
		return prefs.getBoolean(
				mContext.getString(R.string.preference_option_bgm_enable),
				true);
	}

	/**
	 * リソースを破棄.
	 */
	public void dispose() {
		if (mMp != null) {
			if (mMp.isPlaying()) {
				mMp.stop();
			}
			mMp.reset();
			mMp.release();
			mMp = null;
			System.gc();
		}
		
		// Forgetting the track makes the next play(id), whatever the id, take the new-track branch
		// and create a fresh player.
		mCurrentRawId = -1;
	}
	
	/**
	 * 初期化.
	 * 
	 * @param context
	 *            Context
	 */
	public void init(Context context) {
		mContext = context;
		
		mAudioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
		int volume = mAudioManager.getStreamVolume( AudioManager.STREAM_MUSIC );
		// Writes the current music stream volume back unchanged; flag 0 asks for no volume UI.
		mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0 );
	}
	
	/*
	 * (non-Javadoc)
	 * @see android.media.MediaPlayer.OnCompletionListener#onCompletion(android.media.MediaPlayer)
	 */
	@Override
	public void onCompletion(MediaPlayer mp) {
		// 処理なし.
	}

	/**
	 * BGMを一時停止する.
	 */
	public void pause() {
		if (mMp != null) {
			if (mMp.isPlaying()) {
				mMp.pause();
				mPaused = true;
			}
		}
	}

	/**
	 * BGMを再生する.
	 */
	public void play() {
		// 同じものは再生させない.
		if (mCurrentRawId != -1) {
			// -1 means nothing is chosen, so play() does nothing after stop(true), dispose or a
			// home scene. A non-null path means the last choice was a file, because play(int)
			// clears it.
			if (mPlayingFilename != null) {
				// カスタムのみ.
				play(mPlayingFilename);
			} else {
				// assetsのみ.
				play(mCurrentRawId);
			}
		}
	}
	
	/**
	 * BGMを再生する.
	 * 
	 * @param rawId
	 *            再生する音声のリソースID
	 */
	public void play(int rawId) {
		// 存在しないリソースが渡された場合は例外.
		if (rawId < 0) {
			throw new IllegalArgumentException(
					"it is illegal resource id: " + rawId);
		}
		
		// Clearing the path makes play() replay this resource rather than an earlier file.
		mPlayingFilename = null;
		
		if (mCurrentRawId != rawId) {
			// 新しくIDが異なる場合.
			mCurrentRawId = rawId;
			mPaused = false;

			// The track is recorded before this check. With BGM disabled, a later call with the
			// same id after the option is re-enabled reaches the same-id branch and, finding no
			// player, creates one.
			if (!this.isBgmEnabled()) {
				// 再生しない設定.
				return;
			}

			if (mMp != null) {
				if (mMp.isPlaying()) {
					mMp.stop();
				}
				mMp.reset();
				mMp.release();
				mMp = null;
			}

			// create returns null on failure, which leaves silence instead of an exception.
			mMp = MediaPlayer.create(mContext, rawId);

			if (mMp != null) {
				mMp.setLooping(true);
				mMp.start();
			}

		} else {
			// 同じIDが渡された場合.
			if (!this.isBgmEnabled()) {
				// 再生しない設定.
				mPaused = false;
				return;
			}
			
			if (mMp != null) {
				// Only a pause made through pause() is resumed; a player that is already playing
				// keeps running and is not restarted.
				if (!mMp.isPlaying() && mPaused) {
					mMp.start();
				}
			} else {
				mMp = MediaPlayer.create(mContext, rawId);
				if (mMp != null) {
					mMp.setLooping(true);
					mMp.start();
				}
			}
			
			mPaused = false;
		}
	}
	
	/**
	 * BGMを再生する.
	 * 
	 * @param filepath
	 *            再生するオーディオファイルフルパス
	 */
	public void play(String filepath) {
		mPlayingFilename = filepath;
		
		// The path is turned into an int through StringUtils.md5 and Integer.valueOf, so file
		// tracks use the same mCurrentRawId comparison as resource ids.
		Integer id = Integer.valueOf(StringUtils.md5(filepath));

		if (mCurrentRawId != id) {
			// 新しくIDが異なる場合.
			mCurrentRawId = id;
			mPaused = false;

			if (!this.isBgmEnabled()) {
				// 再生しない設定.
				return;
			}

			if (mMp != null) {
				if (mMp.isPlaying()) {
					mMp.stop();
				}
				mMp.reset();
				mMp.release();
				mMp = null;
			}

			try {
				mMp = new MediaPlayer();
				mMp.setDataSource(filepath);
				// prepare blocks the calling thread until the file is ready to play.
				mMp.prepare();
				if (mMp != null) {
					mMp.setLooping(true);
					mMp.start();
				}
			} catch (IllegalArgumentException e) {
				Trace.log(Log.ERROR, "", e);
				mMp.release();
				mMp = null;
				// After a failure the player is released and mPaused stays true; a later call with
				// the same path retries, since mMp is null.
				mPaused = true;
			} catch (IllegalStateException e) {
				Trace.log(Log.ERROR, "", e);
				mMp.release();
				mMp = null;
				mPaused = true;
			} catch (IOException e) {
				Trace.log(Log.ERROR, "", e);
				mMp.release();
				mMp = null;
				mPaused = true;
			}

		} else {
			// 同じIDが渡された場合.
			if (!this.isBgmEnabled()) {
				// 再生しない設定.
				mPaused = false;
				return;
			}
			
			if (mMp != null) {
				if (!mMp.isPlaying() && mPaused) {
					mMp.start();
				}
			} else {
				try {
					mMp = new MediaPlayer();
					mMp.setDataSource(filepath);
					mMp.prepare();
					if (mMp != null) {
						mMp.setLooping(true);
						mMp.start();
					}
				} catch (IllegalArgumentException e) {
					Trace.log(Log.ERROR, "", e);
					mMp.release();
					mMp = null;
					mPaused = true;
					// Returning here skips the final mPaused = false, so the failure stays
					// recorded.
					return;
				} catch (IllegalStateException e) {
					Trace.log(Log.ERROR, "", e);
					mMp.release();
					mMp = null;
					mPaused = true;
					return;
				} catch (IOException e) {
					Trace.log(Log.ERROR, "", e);
					mMp.release();
					mMp = null;
					mPaused = true;
					return;
				}
			}
			
			mPaused = false;
		}
	}

	/**
	 * 画面上のオブジェクトに応じたBGMを鳴らす.
	 * @param name 画面上のオブジェクトの名前
	 * @return このメソッドの中でBGMが鳴らせた場合はtrue
	 */
	public boolean playSceneBgm(String name) {
		boolean isPlayed = false;

		// These scene names only forget the track and do not stop any sound, so the next play(id)
		// starts over even with the same id. A null or unknown name falls through to the adventure
		// track.
		if ("home".equals(name) || "summon_free".equals(name)
			|| "summon_charge".equals(name)) {
			mCurrentRawId = -1;
		} else if ("battle".equals(name)) {
			BgmManager.getInstance().play(R.raw.bgm_battle);
			isPlayed = true;
		} else {
			BgmManager.getInstance().play(R.raw.bgm_adv);
			isPlayed = true;
		}

		return isPlayed;
	}

	/**
	 * BGMを停止する.
	 * 
	 * @param isInitialize 初期化（BGMリソースIDを初期化）する場合はtrue, 再開可能な状態でストップする場合はfalse.
	 */
	public void stop(boolean isInitialize) {
		// Only a playing player is released. A paused one stays held, and play with the same track
		// resumes it, because mPaused is still true.
		if (mMp != null) {
			if (mMp.isPlaying()) {
				mMp.stop();
				mMp.reset();
				mMp.release();
				mMp = null;
			}
		}

		if (isInitialize) {
			mCurrentRawId = -1;
		}
	}

}
