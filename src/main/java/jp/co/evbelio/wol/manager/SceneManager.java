/*
 * Keeps one shared scene state for the web game and turns each scene change into movie playback, a
 * background image and BGM through MovieManager and the activity's sound player. changeScene
 * stores the scene and JavaScript callback name only after dispatching; posted Runnables play the
 * movie later, and the MovieListener methods then report "Start", "Success" or "Fail" to that
 * stored callback and restore the scene's background. init must run before any other method,
 * because every path dereferences mActivity or mHandler. pause and resume pair an options-menu
 * pause with the activity lifecycle pause, so one does not undo the other.
 */
package jp.co.evbelio.wol.manager;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;

import java.lang.ref.WeakReference;

import jp.co.evbelio.wol.activities.BladeActivity;
import jp.co.evbelio.wol.fragment.BladeWebFragment;
import jp.co.evbelio.wol.resource.R;
import jp.co.evbelio.wol.views.BladeWebView;
import jp.co.tordalix.util.Trace;

public class SceneManager implements MovieManager.MovieListener {

    /**
     * Held weakly so this process-wide singleton does not keep a destroyed activity alive; every
     * entry point re-reads it and stops when it has been cleared.
     */
    private WeakReference<BladeActivity> mActivity;
    private Handler mHandler;

    /**
     * Last scene passed to changeScene; onCompletion and onError use it as the background image to
     * show once a movie ends.
     */
    private String mScene = null;
    /**
     * JavaScript callback name of the last scene change, answered by the movie listener methods;
     * cleared after the final result so it is answered once.
     */
    private String mJsCallback = null;
    /**
     * True between pause(true) and resume(true); while set, lifecycle pause and resume only touch
     * sounds and leave the movie alone.
     */
    private boolean mOptionPaused = false;
    /**
     * Result of the last MovieManager.pause(), telling resume whether the movie or the sound
     * player owns the audio.
     */
    private boolean mMoviePaused = false;

    private static SceneManager sSingleton;

    /**
     * Lazily creates the instance without synchronization, so it is meant to be reached from a
     * single thread.
     */
    public static SceneManager getInstance() {
        if (sSingleton == null) {
            sSingleton = new SceneManager();
        }
        return sSingleton;
    }

    /**
     * Dispatches on the scene name; scenes without a dedicated branch fall to the last branch,
     * which chooses BGM by name. A movieListener argument is used only by "_native_op_".
     */
    public void changeScene(final String scene, final String callback, MovieManager.MovieListener movieListener) {

        BladeActivity activity = mActivity.get();
        if (activity == null) {
            return;
        }

        // While the activity is paused nothing is played, but the caller still gets "Success" at
        // once; mScene and mJsCallback keep their previous values.
        if (activity.isPaused()) {
            if (callback != null) {
                CallbackManager.getInstance().execJsCallback(callback, "{\"result\":\"Success\"}");
            }
            return;
        }

        if ("_native_op_".equals(scene)) {
            // If the opening is disabled this branch behaves exactly like "title": movie stopped,
            // opening background and game BGM.
            boolean isPlayOpeningEnabled = MovieManager.getInstance() != null ? MovieManager.getInstance().isPlayOpeningEnabled() : true;

            if (!isPlayOpeningEnabled) {
                MovieManager.getInstance().setMovieListener(null);
                MovieManager.getInstance().stop();
                MovieManager.getInstance().setBackgroundImage("_native_op_");
                if (activity.getSoundPlayer() != null) {
                    activity.getSoundPlayer().playBgm("bgm_game", 1.0f, true);
                }

            } else {
                // A caller-supplied listener replaces this object, so onPrepared, onCompletion and
                // onError here do not fire and the stored callback is not answered by this class.
                if (movieListener != null) {
                    MovieManager.getInstance().setMovieListener(movieListener);

                } else {
                    MovieManager.getInstance().setMovieListener(this);
                }

                // Posted so playback starts after changeScene returns and mScene and mJsCallback
                // are already set when the listener events arrive.
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        BladeActivity activity = mActivity.get();
                        if (activity != null) {
                            final Context context = activity.getApplicationContext();
                            if (context != null) {
                                Uri uri = Uri.parse(String.format("android.resource://%s/raw/%s",
                                        context.getPackageName(),
                                        context.getString(R.string.movie_opening)));
                                if (activity.getSoundPlayer() != null) {
                                    // BGM is stopped before the movie starts so the two do not
                                    // play over each other.
                                    activity.getSoundPlayer().stopSound("stopbgm");
                                }
                                MovieManager.getInstance().play(uri, false);
                            }
                        }
                    }
                });
            }

        } else if ("title".equals(scene)) {
            // The listener is cleared before stop(), so stopping the opening does not reach this
            // object's completion or error handling.
            MovieManager.getInstance().setMovieListener(null);
            MovieManager.getInstance().stop();
            MovieManager.getInstance().setBackgroundImage("_native_op_");
            if (activity.getSoundPlayer() != null) {
                activity.getSoundPlayer().playBgm("bgm_game", 1.0f, true);
            }

        } else if ("making_opening".equals(scene)) {
            // Unlike "_native_op_", the callback here is answered with "Success" right after
            // posting, and again by onCompletion or onError when the movie ends.
            MovieManager.getInstance().setMovieListener(this);
            MovieManager.getInstance().setBackgroundImage("");

            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    BladeActivity activity = mActivity.get();
                    if (activity != null) {
                        final Context context = activity.getApplicationContext();
                        if (context != null) {
                            Uri uri = Uri.parse(String.format("android.resource://%s/raw/%s",
                                    context.getPackageName(),
                                    context.getString(R.string.movie_opening)));
                            if (activity.getSoundPlayer() != null) {
                                activity.getSoundPlayer().stopSound("stopbgm");
                            }
                            MovieManager.getInstance().play(uri, true);
                        }
                    }
                }
            });

            if (callback != null) {
                CallbackManager.getInstance().execJsCallback(callback, "{\"result\":\"Success\"}");
            }

        } else if ("home".equals(scene)) {
            // If a movie (for example the opening) is still playing, this object is made its
            // listener, so on completion the background switches to "home", mScene by then, and
            // game BGM starts.
            if (MovieManager.getInstance().isPlaying()) {
                MovieManager.getInstance().setMovieListener(this);
            } else {
                MovieManager.getInstance().setBackgroundImage("home");
                if (activity.getSoundPlayer() != null) {
                    activity.getSoundPlayer().playBgm("bgm_game", 1.0f, true);
                }
            }
            if (callback != null) {
                CallbackManager.getInstance().execJsCallback(callback, "{\"result\":\"Success\"}");
            }
            // Entering home empties the back-URL history.
            BackUrlManager.getInstance().clear();

        } else if ("summon_free_effect".equals(scene) || "summon_charge_effect".equals(scene) || "fusion_effect".equals(scene)) {
            // The three effect scenes share this path and differ only in the movie resource: both
            // summon scenes use movie_summon, "fusion_effect" uses movie_enhance.
            MovieManager.getInstance().setMovieListener(this);
            MovieManager.getInstance().setBackgroundImage("");

            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    BladeActivity activity = mActivity.get();
                    if (activity != null) {
                        final Context context = activity.getApplicationContext();
                        if (context != null) {
                            Uri uri = null;

                            if ("summon_free_effect".equals(scene) || "summon_charge_effect".equals(scene)) {
                                uri = Uri.parse(String.format("android.resource://%s/raw/%s",
                                        context.getPackageName(),
                                        context.getString(R.string.movie_summon)));
                            } else if ("fusion_effect".equals(scene)) {
                                uri = Uri.parse(String.format("android.resource://%s/raw/%s",
                                        context.getPackageName(),
                                        context.getString(R.string.movie_enhance)));
                            }
                            if (uri != null) {
                                // When MovieManager disallows this scene's movie, the callback is
                                // answered at once and game BGM resumes instead of playback.
                                if (MovieManager.getInstance().isPlayMovieEnabled(scene)) {
                                    if (activity.getSoundPlayer() != null) {
                                        activity.getSoundPlayer().stopSound("stopbgm");
                                    }
                                    MovieManager.getInstance().play(uri, false);
                                } else {
                                    CallbackManager.getInstance().execJsCallback(callback, "{\"result\":\"Success\"}");
                                    if (activity.getSoundPlayer() != null) {
                                        activity.getSoundPlayer().playBgm("bgm_game", 1.0f, true);
                                    }
                                }
                            }
                            // WebViewの背景を透過にする
                            BladeWebFragment webFragment = (BladeWebFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fragment_web);
                            // Runs whether or not the movie was played.
                            if (webFragment != null) {
                                BladeWebView webView = (BladeWebView) webFragment.getWebView();
                                webView.setBackgroundTransparent();
                                webFragment.getWebView().invalidate();
                            }
                        }
                    }
                }
            });

        } else {
            // Any running movie is stopped without notifying this object, so its pending callback
            // is not answered by the listener methods.
            if (MovieManager.getInstance().isPlaying()) {
                MovieManager.getInstance().setMovieListener(null);
                MovieManager.getInstance().stop();
            }

            MovieManager.getInstance().setBackgroundImage("");
            if (callback != null) {
                CallbackManager.getInstance().execJsCallback(callback, "{\"result\":\"Success\"}");
            }

            // Default BGM for any scene not named below; for example "mission1" selects
            // "bgm_mission01" and "guildbattle_effect" shares "bgm_battle".
            String bgm = "bgm_game";
            if ("mission_effect".equals(scene)) {
                bgm = "bgm_mission";
            } else if ("mission0".equals(scene)) {
                bgm = "bgm_mission02";
            } else if ("mission1".equals(scene)) {
                bgm = "bgm_mission01";
            } else if ("mission2".equals(scene)) {
                bgm = "bgm_mission03";
            } else if ("mission3".equals(scene)) {
                bgm = "bgm_mission06";
            } else if ("mission4".equals(scene)) {
                bgm = "bgm_mission05";
            } else if ("story".equals(scene)) {
                bgm = "bgm_mission04";
            } else if ("battle_effect".equals(scene)) {
                bgm = "bgm_battle";
            } else if ("raid_effect".equals(scene)) {
                bgm = "bgm_raid";
            } else if ("guildbattle_effect".equals(scene)) {
                bgm = "bgm_battle";
            } else if ("quest_battle".equals(scene)) {
                bgm = "bgm_quest_battle";
            } else if ("quest_boss".equals(scene)) {
                bgm = "bgm_quest_boss";
            } else if ("roulette_bgm_top".equals(scene)) {
                bgm = "roulette_bgm_top";
            } else if ("roulette_bgm_gamble".equals(scene)) {
                bgm = "roulette_bgm_gamble";
            } else if ("roulette_bgm_battle".equals(scene)) {
                bgm = "roulette_bgm_battle";
            }

            if (activity.getSoundPlayer() != null) {
                activity.getSoundPlayer().playBgm(bgm, 1.0f, true);
            }
        }

        mScene = scene;
        mJsCallback = callback;
    }

    /**
     * Forgets the scene, the callback and both pause flags, without touching the movie or sound.
     */
    public void clear() {
        mScene = null;
        mJsCallback = null;
        mMoviePaused = false;
        mOptionPaused = false;
    }

    /**
     * The listener is cleared first, so any event raised by stopping is not delivered to this
     * object.
     */
    public void finish() {
        MovieManager.getInstance().setMovieListener(null);
        MovieManager.getInstance().stop();
    }

    public void init(BladeActivity activity) {
        mActivity = new WeakReference<BladeActivity>(activity);
        // The Handler binds to the calling thread's Looper, so init must run on a thread that has
        // one; the posted playback Runnables run there.
        mHandler = new Handler();
    }

    public void release() {
    }

    @Override
    public void onCompletion() {
        BladeActivity activity = mActivity.get();
        if (activity != null) {
            // Sends the final "Success" and clears the callback so a later event cannot answer it
            // twice.
            if (mJsCallback != null) {
                CallbackManager.getInstance().execJsCallback(mJsCallback, "{\"result\":\"Success\"}");
                mJsCallback = null;
            }

            MovieManager.getInstance().setMovieListener(null);
            // Restores the background of the scene set by the last changeScene, which may have
            // changed since the movie started, as in the "home" case.
            MovieManager.getInstance().setBackgroundImage(mScene);
            if (activity.getSoundPlayer() != null) {
                activity.getSoundPlayer().playBgm("bgm_game", 1.0f, true);
            }
        }
    }

    @Override
    public void onError() {
        BladeActivity activity = mActivity.get();
        if (activity != null) {
            if (mJsCallback != null) {
                // Same cleanup as onCompletion, but the callback receives "Fail".
                CallbackManager.getInstance().execJsCallback(mJsCallback, "{\"result\":\"Fail\"}");
                mJsCallback = null;
            }

            MovieManager.getInstance().setMovieListener(null);
            MovieManager.getInstance().setBackgroundImage(mScene);
            if (activity.getSoundPlayer() != null) {
                activity.getSoundPlayer().playBgm("bgm_game", 1.0f, true);
            }
        }
    }

    @Override
    public void onPrepared() {
        // The callback is kept after "Start", so the same JavaScript callback later receives the
        // final result.
        if (mJsCallback != null) {
            CallbackManager.getInstance().execJsCallback(mJsCallback, "{\"result\":\"Start\"}");
        }
    }

    public void pause(boolean isOption) {
        BladeActivity activity = mActivity.get();
        if (activity != null) {
            if (isOption) {
                // Remembers whether the options menu actually paused a movie, for resume(true).
                mMoviePaused = MovieManager.getInstance().pause();
                mOptionPaused = true;
            } else {
                // A lifecycle pause while the options menu has paused the movie only pauses
                // sounds, leaving the movie state and mMoviePaused unchanged.
                if (mOptionPaused) {
                    if (activity.getSoundPlayer() != null) {
                        activity.getSoundPlayer().pauseAll();
                    }
                    return;
                }

                try {
                    mMoviePaused = MovieManager.getInstance().pause();
                    // Sounds are paused only when no movie was paused, keeping the matching
                    // condition in resume.
                    if (!mMoviePaused && activity.getSoundPlayer() != null) {
                        activity.getSoundPlayer().pauseAll();
                    }
                } catch (NullPointerException e) {
                    Trace.log(Log.ERROR, "", e);
                }
            }
        }
    }

    public void resume(boolean isOption) {
        BladeActivity activity = mActivity.get();
        if (activity != null) {
            if (isOption) {
                // Whether the movie is resumed depends on the "home" scene setting; if it is
                // disabled the paused movie is stopped instead.
                if (MovieManager.getInstance().isPlayMovieEnabled("home")) {
                    MovieManager.getInstance().resume();
                    // If a movie was paused, the BGM is stopped again so it does not play over the
                    // resumed movie.
                    if (mMoviePaused && activity.getSoundPlayer() != null) {
                        activity.getSoundPlayer().stopSound("stopbgm");
                    }
                } else {
                    MovieManager.getInstance().stop();
                }
                mOptionPaused = false;

            } else {
                if (mOptionPaused) {
                    if (activity.getSoundPlayer() != null) {
                        activity.getSoundPlayer().resumeAll();
                    }
                    return;
                }

                // Sound players are resumed only if they were paused by the matching lifecycle
                // pause, that is when no movie was paused.
                MovieManager.getInstance().resume();
                if (!mMoviePaused && activity.getSoundPlayer() != null) {
                    activity.getSoundPlayer().resumeAll();
                }
            }
        }
    }
}
