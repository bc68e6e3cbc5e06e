/*
 * Plays short effects through a SoundPool, and background music and a loading jingle through
 * MediaPlayer instances. A name is looked up first as a file from FileManager, then as a raw
 * resource, then as an asset under "resources/". Effects load on a thread the constructor starts:
 * awaitSound caches a Sound and queues it, run takes it and calls SoundPool.load, and the
 * load-complete listener marks it loaded or failed, wakes waiters and plays it straight away. The
 * current BGM name and "replaybgm", "stopbgm" and "loadingsound" go to the music players; pause,
 * stop and volume calls on effects act only on sounds already loaded.
 */
package jp.co.evbelio.wol.sound;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.net.Uri;
import android.util.Log;
import android.util.SparseArray;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.HashSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;

import jp.co.evbelio.wol.activities.BladeActivity;
import jp.co.evbelio.wol.manager.FileManager;
import jp.co.tordalix.util.Trace;

public class SoundPlayer implements Runnable {
	/**
	 * Per-name state shared by callers, the loader thread and the load listener; its monitor
	 * guards loaded and failed and is what awaitSound waits on. soundId is the SoundPool sample
	 * id, and streamId is the stream of the latest play.
	 */
	class Sound {
        public int soundId;
        public String name;
        public int streamId;
        public float volume;
        public boolean loop;
        public boolean loaded;
        public boolean failed;

        /* volume_ and loop_ are what the load listener plays the sound with */
        public Sound(String name_, int soundId_, float volume_, boolean loop_) {
            name = name_;
            soundId = soundId_;
            streamId = 0;
            volume = volume_;
            loop = loop_;
            loaded = false;
            failed = false;
        }
    }

    /**
     * Holds an entry for a name from the moment it is queued, whether pending, loaded or failed,
     * so awaitSound never queues the same name twice.
     */
    private ConcurrentHashMap<String,Sound> soundCache = new ConcurrentHashMap<String,Sound>();
    /**
     * Unbounded, and drained only by run, one Sound at a time.
     */
    private final LinkedBlockingQueue<Sound> loadQueue = new LinkedBlockingQueue<Sound>();
    private String currentBgm;
    /**
     * Duration in milliseconds per name; only the first value found for a name is kept.
     */
    private HashMap<String,Integer> durations = new HashMap<String,Integer>();
    /**
     * Sounds paused by pauseSound; an entry is removed when its sound plays again, and the set is
     * emptied by resumeAll.
     */
    private HashSet<Sound> pausedSounds = new HashSet<Sound>();
    /**
     * At most 5 pool streams play at once, on the music stream.
     */
    private SoundPool soundPool = new SoundPool(5, AudioManager.STREAM_MUSIC, 0);
    private MediaPlayer bgmPlayer = null;
    private MediaPlayer loadingPlayer = null;
    /**
     * Cleared when pauseSound or stopSound targets the BGM, and set again by playBgm; resumeAll
     * restarts the BGM player only while it is set.
     */
    private boolean bgmEnabled = true;
    private boolean loadingEnabled = true;
    /**
     * Maps SoundPool sample ids back to Sounds for the load listener; it is read and written only
     * while holding the SoundPlayer monitor.
     */
    private SparseArray<Sound> soundsById = new SparseArray<Sound>();
    private FileManager mFileManager;
    /**
     * Weakly held so the player does not keep the activity alive; every use checks get() for null.
     */
    private final WeakReference<BladeActivity> activityRef;


    public SoundPlayer(BladeActivity activity, FileManager fileManager) {
        this.currentBgm = null;
        activityRef = new WeakReference(activity);
        mFileManager = fileManager;
        soundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
                @Override
                public void onLoadComplete(SoundPool soundPool, int soundId, int status) {
                    Sound matchingSound;
                    
                    // This takes the same lock that run holds across load and put, so a completion
                    // reported before run has stored the id waits for it rather than finding
                    // nothing.
                    synchronized(SoundPlayer.this) {	
                        matchingSound = soundsById.get(soundId);
                    }

                    if (matchingSound != null) {
                        synchronized(matchingSound) {
                            // Status 0 means the sample loaded. A successful load also starts
                            // playback at once, with the volume and looping it was asked with.
                            if (status == 0) {
                                // loaded is set before playSound so that getSound inside it finds
                                // the sound and plays it, instead of queueing it again.
                                matchingSound.loaded = true;
                                matchingSound.failed = false;
                                playSound(matchingSound.name, matchingSound.volume, matchingSound.loop);
                            } else {
                                matchingSound.failed = true;
                                matchingSound.loaded = false;
                                onLoadFailed(matchingSound.name);
                            }

                            // Wakes awaitSound callers blocked on this sound, after a success and
                            // after a failure.
                            matchingSound.notifyAll();
                        }

                    }
                }
            });
        // The thread loops in run for good, so sounds queued right after construction are loaded.
        new Thread(this).start(); /* the sound loader thread */
	}
    
	/**読み込み済みのサウンドを返す
	 * @param name サウンド名
	 * @return サウンドデータ、null → name無し、または未読み込み
	 */
	private Sound getSound(String name) {
		if (name == null) return null;
		Sound s = soundCache.get(name);

		// A sound not loaded yet is not waited for: its load is reported on the main thread,
		// which callers would block. It has no stream yet to pause, stop or change.
		if (s == null || s.loaded == false) {
			return null;
		} else {
			return s;
		}
    }

    /** 読み込み失敗時の処理（何もしない） */
    private void onLoadFailed(String name) {
    }

    /** 再生時間判明時の処理（何もしない） */
    private void onDurationKnown(String name, double duration) {
    }

    /*** Called when a sound is already loaded */
    private void playAfterLoad(String name) {
        // Plays at full volume without looping, whatever volume and loop the Sound holds.
        playSound(name, 1.0f, false);
    }

    /**
     * Only the first call per name reads the player; getDuration gives milliseconds, passed on as
     * seconds, e.g. 83500 becomes 83.5.
     */
    private void cacheDuration(String name, MediaPlayer mp) {
        Integer i = durations.get(name);
        if (i == null) {
            i = mp.getDuration();
            durations.put(name, i);
            onDurationKnown(name, ((double) i.intValue()) / 1000);
        }
    }


    /**BGM追加用 */
    public void prepareBgm(String name) {
        // Any current BGM is released first, so a null name simply stops the music.
        if(bgmPlayer != null) {
            bgmPlayer.stop();
            bgmPlayer.release();
            bgmPlayer = null;
        }

        if(name == null) return;
        
        File bgmFile = mFileManager.getFile(name);

        // Unlike playBgm, this path tries only the assets when there is no file, not raw
        // resources.
        if(bgmFile == null || !bgmFile.exists()) {
    	    AssetFileDescriptor afd = null;

    	    try {
                Activity activity = this.activityRef.get();
                if(activity != null) {
                    Context context = activity.getApplicationContext();
                    if(context != null) {
                        // An asset name is taken under "resources/", e.g. "title.ogg" is opened as
                        // "resources/title.ogg".
                        afd = context.getAssets().openFd("resources/"+name);
                    }
                }
            } catch(IOException e) {
                Trace.log(Log.ERROR, "", e);
            }
            if(afd != null) {
                // Recorded before the player is built, so a later playBgm with this name reuses
                // bgmPlayer instead of loading again, as long as it is not null.
                currentBgm = name;
                try {
                    bgmPlayer = new MediaPlayer();
                    bgmPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                    afd.close();
                    // Returns without waiting for preparation to finish; the duration is known
                    // once it has.
                    bgmPlayer.setOnPreparedListener(mp -> cacheDuration(name, mp));
                    bgmPlayer.prepareAsync();
                } catch (Exception ex) {
                    Trace.log(Log.ERROR, "", ex);
                }
            }
        } else {
            FileInputStream fis = null;
            try {
                fis = new FileInputStream(bgmFile);

            } catch (java.io.FileNotFoundException e) {
                Trace.log(Log.ERROR, "", e);
            }
            currentBgm = name;
            try {
                bgmPlayer = new MediaPlayer();
                bgmPlayer.setDataSource(fis.getFD());
                fis.close();
                bgmPlayer.setOnPreparedListener(mp -> cacheDuration(name, mp));
                bgmPlayer.prepareAsync();
            } catch (Exception ex) {
                Trace.log(Log.ERROR, "", ex);
                return;
            }
        }
    }
    
    /**サウンドを読み込み
     * @param name サウンド名.mp3,.oggなど
     */
    public Sound loadSound(String name) {
        // Blocks until the sound has loaded or failed; a first load also plays the sound, because
        // the load listener plays every successful load.
        return awaitSound(name, false);
    }
    
    /**
     * Returns null when async is true, on a failed load or on interruption; otherwise it blocks
     * until the sound is loaded. The check-and-create runs under the soundCache lock, so
     * concurrent first calls for one name create and queue a single Sound. A name already loaded
     * is played at once.
     */
    public Sound awaitSound(String name, boolean async) {
        Sound s;
        synchronized(soundCache) {
            s = soundCache.get(name);

            if (s == null) {
                s = new Sound(name, 0, 1.0f, false);
                soundCache.put(name, s);
                try {
                    this.loadQueue.put(s);
                } catch (InterruptedException ex) {
                    onLoadFailed(s.name);
                    return null;
                }
            } else if (s.loaded) {
                playAfterLoad(name);
            }
        }
        // playSound uses the async form, which queues the sound and returns without waiting.
        if (async) {
            return null;
        }
        synchronized(s) {
            // A sound whose load already failed returns here without waiting.
            if (s.failed) {
                return null;
            }
            // The loop repeats the wait after a wakeup until loaded or failed is set, so a wakeup
            // with neither flag set does not end the wait.
            while (s.loaded == false && s.failed == false) {
                try {
                    s.wait();
                    if (s.failed) {
                        return null;
                    }
                } catch (InterruptedException ex) {
                    return null;
                }
            }
        }
        return s;
    }

    /**
     * autoPause pauses every active pool stream. bgmEnabled is left as it is, so resumeAll
     * restarts the BGM unless pauseSound or stopSound cleared that flag.
     */
    public void pauseAll() {
        soundPool.autoPause();
        if(bgmPlayer != null) {
            bgmPlayer.pause();
        }
     }

    public void resumeAll() {
        soundPool.autoResume();
        if(bgmPlayer != null && this.bgmEnabled) {
            bgmPlayer.start();
        }
        this.pausedSounds.clear();
     }

    /**サウンドを一時停止
     * @param name サウンド名
     */
    public void pauseSound(String name){
		if (name == null) return;
        // The current BGM name is checked first, then "loadingsound"; any other name is treated as
        // a pool sound.
        if (currentBgm != null && name.equals(currentBgm)) {
            if(bgmPlayer != null) {
                bgmPlayer.pause();
                // Clearing the flag keeps resumeAll from restarting this BGM.
                this.bgmEnabled = false;
            }
        } else if (name.equals("loadingsound")) {
            if(loadingPlayer != null) {
                loadingPlayer.pause();
            }
        } else {
			Sound s = getSound(name);
			if (s != null) {
				// Only the stream from the latest play of this name is paused, since each play
				// overwrites streamId.
				soundPool.pause(s.streamId);					
				pausedSounds.add(s);
			}
        }
    }

    /**BGMを再生
     * @param name サウンド名 mp3,.ogg,resIdなど
     * @param volume 音量
     * @param loop ループ有無
     * */
    public void playBgm(String name, float volume, boolean loop) {
    	if(name == null) return;
        // While the music option is off no BGM starts, whichever scene asks for it.
        if (activityRef.get() != null && !activityRef.get().isPlayBackgroundMusic()) return;
        this.bgmEnabled = true;
        // "replaybgm" is an alias for whatever BGM was last recorded.
        if (name.equals("replaybgm")) {
           name = currentBgm;        
        }
        // For the BGM already loaded, no new player is made; it starts, or plays on, with this
        // volume and looping.
        if(bgmPlayer != null && name.equals(currentBgm)) {
            bgmPlayer.start();
            bgmPlayer.setVolume(volume, volume);
            bgmPlayer.setLooping(loop);
            return;
        }
		// A different name replaces the current player, which is stopped and released before a new
		// one is built.
		if (this.bgmPlayer != null) {
			bgmPlayer.stop();
			bgmPlayer.release();
			bgmPlayer = null;
		}

        /* bgmファイル名が存在すれば鳴らす */
        File bgmFile = mFileManager.getFile(name);
        if (bgmFile == null || !bgmFile.exists()) {
            try {
                Activity activity = activityRef.get();
                if( activity != null )
                {
                    Context context = activity.getApplicationContext();
                    if (context != null) {
                        Resources resource = context.getResources();
                        // getIdentifier returns 0 when no raw resource has this name, and the name
                        // then falls through to the assets.
                        int resId = resource.getIdentifier(name, "raw", context.getPackageName());
                        if (resId != 0) {
                            try {
                                bgmPlayer = new MediaPlayer();
                                String uri = ContentResolver.SCHEME_ANDROID_RESOURCE + "://" +
                                    context.getPackageName() + "/raw/" + name;
                                bgmPlayer.setDataSource(context, Uri.parse(uri));
                            } catch (NullPointerException ne) {
                                Trace.log(Log.ERROR, "", ne);
                                return;
                            } catch (Exception e) {
                                Trace.log(Log.ERROR, "", e);
                                return;
                            }
                        } else {
                            AssetFileDescriptor afd = null;
                            try {
                                afd = context.getAssets().openFd("resources/"+name);
                            } catch(IOException e) {
                                // A missing asset returns before currentBgm is changed.
                                return;
                            }
                            if (afd != null) {
                                try {
                                    bgmPlayer = new MediaPlayer();
                                    bgmPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                                    afd.close();
                                } catch (NullPointerException ne) {
                                    Trace.log(Log.ERROR, "", ne);
                                    return;
                                } catch (Exception e) {
                                    Trace.log(Log.ERROR, "", e);
                                    return;
                                }
                            }
                        }
                    }
                }
            } catch (NullPointerException ne) {
                Trace.log(Log.ERROR, "", ne);
                return;
            }
        } else {
            if ((bgmPlayer = new MediaPlayer()) != null) {
                FileInputStream fis = null;
                try {
                    fis = new FileInputStream(bgmFile);
                } catch (FileNotFoundException e) {
                    return;
                }
                try {
                    FileDescriptor fd = fis.getFD();
                    if (fd == null) return;
                    bgmPlayer.setDataSource(fd);
                    fis.close();
                } catch (NullPointerException ne) {
                    Trace.log(Log.ERROR, "", ne);
                    return;
                } catch (Exception e) {
                    Trace.log(Log.ERROR, "", e);
                    return;
                }
            }
        }

        currentBgm = name;
        if(bgmPlayer != null) {
            try {
                // This prepare is synchronous, unlike the one in prepareBgm, so start below plays
                // at once; on failure the player is released and cleared, and later calls see no
                // BGM.
                bgmPlayer.prepare();
            } catch (Exception e) {
                Trace.log(Log.ERROR, "", e);
                bgmPlayer.release();
                bgmPlayer = null;
                return;
            }
            cacheDuration(name, bgmPlayer);
            bgmPlayer.setVolume(volume, volume);
            bgmPlayer.start();
            bgmPlayer.setLooping(loop);
        }

  }
    
    /**サウンドを再生
     * @param name サウンド名
     * @param volume 音量
     * @param loop ループ有無
     */
    public void playSound(String name, float volume, boolean loop) {
        /* loadingsound plays the raw resource named loadingsound */
        if (name.equals("loadingsound")) {
            // An existing jingle is restarted only while loadingEnabled holds; otherwise a new
            // player is built from the raw resource "loadingsound". It always loops, whatever
            // volume and loop were passed.
            if( (loadingPlayer != null) && loadingEnabled ) {
                if(!loadingPlayer.isPlaying() ) {
                    loadingPlayer.start();
                }
            } else {
                Activity activity = activityRef.get();
                if( activity != null )
                {
                    Context context = activity.getApplicationContext();
                    if( context != null )
                    {
                        Resources resource = context.getResources();

                        int resId = resource.getIdentifier("loadingsound", "raw", context.getPackageName());
                        if (resId != 0) {
                            // MediaPlayer.create returns an already prepared player, or null on
                            // failure.
                            loadingPlayer = MediaPlayer.create(context,resId);
                            if(loadingPlayer != null) {
                                loadingPlayer.start();
                                loadingPlayer.setLooping(true);
                                loadingEnabled = true;
                            }
                        }
                    }
                }
            }
        } else {
			Sound s = getSound(name);
			if (s == null) {
				Trace.log(Log.ERROR, "{sound} ERROR: Internal sound is null");
				/* not loaded yet - queue it; the load listener plays it once, as asked here */
				awaitSound(name, true);
				s = soundCache.get(name);
				// The requested volume and loop are stored on the Sound, which is where the load
				// listener reads them from.
				s.volume = volume;
				s.loop = loop;
			} else {
                // A loop count of -1 repeats forever and 0 plays once; the returned stream id is
                // what later pause, stop and volume calls use.
                s.streamId = soundPool.play(s.soundId, volume, volume, 1, loop ? -1 : 0, 1);

                if (pausedSounds.contains(s)) {
                    pausedSounds.remove(s);
                }
            }
        }
	}
    
    /**BGMの再生位置を変更
     * @param name サウンド名
     * @param progress 位置（秒）　
     */
    public void seekBgm(String name, float progress){
    	// progress is in seconds and seekTo takes milliseconds, e.g. 12.5 becomes 12500; only the
    	// current BGM can be sought.
    	if(bgmPlayer == null||!name.equals(currentBgm))return;
        bgmPlayer.seekTo((int)(progress*1000));
    }

    /** Set volume for a currently playing sound */
    public void setSoundVolume(String name, float volume) {
        if (name == null) return;

		if (currentBgm != null && name.equals(currentBgm)) {
            if(bgmPlayer != null) {
                bgmPlayer.setVolume(volume, volume);
            }
        } else {
			Sound s = getSound(name);
			if (s != null) {
				// The volume is also stored on the Sound, but only the stream from its latest play
				// is changed.
				s.volume = volume;
				soundPool.setVolume(s.streamId, volume, volume);
			}
		}
    }

    @Override
    public void run() {
        // Runs for the lifetime of the player; an interrupt while waiting is ignored and the wait
        // begins again.
        while(true) {
            Sound s = null;
			try {
				s = this.loadQueue.take();
			} catch (InterruptedException e) {
				/* ignore */
				continue;
			}
            // The Sound's monitor is held for the whole load, so awaitSound checks and the
            // listener's update of this sound wait until run is done with it.
            synchronized(s) {
                // The same lookup order as playBgm: a FileManager file, then a raw resource, then
                // an asset.
                File soundFile = mFileManager.getFile(s.name);
                
    			if(soundFile != null && soundFile.exists()) {
                    /* ファイルが存在すればそちらを優先　*/
                    synchronized(this) {
                        // load returns the sample id at once; the outcome arrives later through
                        // the load-complete listener.
                        s.soundId = soundPool.load(soundFile.getAbsolutePath(), 1);
                        soundsById.put(s.soundId, s);
                    }
                }else{
                	try {
	                    Activity activity = activityRef.get();
	                    if( activity != null) {
	                        Context context = activity.getApplicationContext();
	                        if (context != null) {
	                            Resources resource = context.getResources();
	                            int resId = resource.getIdentifier(s.name, "raw", context.getPackageName());
	                            if (resId != 0) {
                                    synchronized(this) {
                                        s.soundId = soundPool.load(context, resId, 1);
                                        soundsById.put(s.soundId, s);
                                    }
	                            } else {
                                    AssetFileDescriptor afd = null;
                                    // openFd signals a missing asset with an IOException, which is
                                    // handled by the catch below.
                                    afd = context.getAssets().openFd("resources/"+s.name);
                                    synchronized(this) {	
                                        if (afd == null) {
                                            s.soundId = -1;
                                            s.failed = true;
                                            s.loaded = false;
                                        } else {
                                            s.soundId = soundPool.load(afd, 1);
                                            soundsById.put(s.soundId, s);
                                            afd.close();
                                        }
                                    }
		                        }
		                    }
		                 }
                	   } catch (IOException ie) {
                                      // A failed sound gets id -1 and is never put in soundsById,
                                      // so the listener never sees it and the failure is reported
                                      // below instead.
                                      s.soundId = -1;
                                      s.failed = true;
                                      s.loaded = false;
                	    } catch (Resources.NotFoundException re) {
                            s.soundId = -1;
                            s.failed = true;
                            s.loaded = false;
                        } catch (NullPointerException ne) {
                            s.soundId = -1;
                            s.failed = true;
                            s.loaded = false;
                        }
                }

                // Only failures are signalled here; a successful load wakes waiters from the
                // listener.
                if (s.failed) {
                    onLoadFailed(s.name);
                    s.notifyAll();
                }
		    }
        }
    }

    /** Stop a currently playing sound. Also stops looping sounds. 
     * @param name サウンド名
     * */
    public void stopSound(String name){
		if (name == null) return;

		// The BGM player is released and cleared, so the next playBgm builds a new one, and
		// bgmEnabled stops resumeAll from restarting it.
		if (currentBgm != null && name.equals(currentBgm)) {
		    if(bgmPlayer != null) {
	               	    bgmPlayer.stop();
	               	    bgmPlayer.release();
	               	    bgmPlayer = null;
		    }
	            this.bgmEnabled = false;
		} else if(name.equals("stopbgm")) {
            if(bgmPlayer != null) {
                bgmPlayer.stop();
                bgmPlayer.release();
                bgmPlayer = null;
            }
            this.bgmEnabled = false;
        } else if (name.equals("loadingsound")) {
            if (loadingPlayer != null) {
                loadingPlayer.stop();
                loadingPlayer.release();
                loadingPlayer = null;
                // loadingEnabled is cleared only when a player existed; since loadingPlayer is now
                // null, the next "loadingsound" play builds a new one anyway.
                this.loadingEnabled = false;
            }
        } else {
			Sound s = getSound(name);
			if (s != null) {
				// The Sound stays cached and loaded, so playing the name again uses the pool
				// without reloading it; only its latest stream is stopped.
				soundPool.stop(s.streamId);
			}

		}
	}
}
