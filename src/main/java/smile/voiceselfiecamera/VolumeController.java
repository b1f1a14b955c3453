/*
 * Wraps AudioManager for per-stream volumes. capture() must run before restoreVolumes(): until
 * then, both remembered levels are 0, and restoring would set music and system to 0.
 */
package smile.voiceselfiecamera;

import android.content.Context;
import android.media.AudioManager;

/**
 * Sets stream volumes, and puts back the music and system volumes that capture() remembered.
 */
public class VolumeController {
	private final AudioManager audioManager;
	private int musicVolume;
	private int systemVolume;

	public VolumeController(Context context) {
		audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
	}

	public void capture() {
		musicVolume = getVolume(AudioManager.STREAM_MUSIC);
		systemVolume = getVolume(AudioManager.STREAM_SYSTEM);
	}

	public void restoreVolumes() {
		setVolume(AudioManager.STREAM_MUSIC, musicVolume);
		setVolume(AudioManager.STREAM_SYSTEM, systemVolume);
	}

	public int getVolume(int stream) {
		return audioManager.getStreamVolume(stream);
	}

	public void setVolume(int stream, int volume) {
		// Flags of 0 apply the change silently, with no volume panel and no sound.
		audioManager.setStreamVolume(stream, volume, 0);
	}

	// A volume never set by the user is the stream's maximum.
	public int getDefaultVolume(int stream) {
		return audioManager.getStreamMaxVolume(stream);
	}
}
