/*
 * Records elapsedRealtime as lastCaptureTime at the moment of the shutter, on the same clock
 * CameraPreview uses.
 */
package smile.voiceselfiecamera;

import android.hardware.Camera;
import android.os.SystemClock;

class ShutterListener implements Camera.ShutterCallback {
	private final MainActivity activity;

	ShutterListener(MainActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onShutter() {
		activity.lastCaptureTime = SystemClock.elapsedRealtime();
	}
}
