/*
 * Callback that receives whether a video is currently playing.
 */
package jp.co.evbelio.wol.events;

public interface BladeMovieStatusListener {
	public void setVideoStatus( boolean isPlaying );
}
