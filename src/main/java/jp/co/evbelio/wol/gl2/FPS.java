/*
 * Counts calc calls and, once more than 1000 ms of uptime have passed since the last reset, stores
 * the count as fps and restarts it.
 */
package jp.co.evbelio.wol.gl2;

import android.os.SystemClock;

/**
 * FPS計算クラス
 **/

public class FPS {
	private int frame = 0;
	private int fps = 0;
	private long prevTime = 0;
	
	public FPS() {
	}
	
	public void calc() {
		long currentTime = SystemClock.uptimeMillis();

		frame++;
		
		if( currentTime - prevTime > 1000 ) {
			fps = frame;
			frame = 0;
			prevTime = currentTime;
		}
	}

	public int getFps() {
		return fps;
	}

	public int getFrame() {
		return frame;
	}
}
