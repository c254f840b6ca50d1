/*
 * Stand-in for Vitamio's Vitamio (loads its native player library): playback goes through the
 * platform's player (see MediaPlayer and widget.VideoView), so there is nothing to load.
 */
package io.vov.vitamio;

import android.content.Context;

public class Vitamio {
	/** Always true: the platform player is always there. rawId (the native library) is unused. */
	public static boolean initialize(Context context, int rawId) {
		return true;
	}
}
