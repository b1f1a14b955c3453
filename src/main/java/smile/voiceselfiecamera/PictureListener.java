/*
 * Runs as the camera's JPEG callback, the last step of a capture. The capturedFile and
 * capturedBitmap it sets on MainActivity are what the review draws.
 */
package smile.voiceselfiecamera;

import android.hardware.Camera;
import android.net.Uri;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes the camera's JPEG to a new picture file, decodes it for review and hands on to
 * onPictureReady. Without a file to write, the live preview returns.
 */
class PictureListener implements Camera.PictureCallback {
	private final MainActivity activity;

	PictureListener(MainActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onPictureTaken(byte[] data, Camera camera) {
		File file = MainActivity.createPictureFile();

		// A null file and a failed write take the same path. The preview is restarted because the
		// camera stops it to take a picture, and the controls and button listeners are restored.
		if (file == null || !write(file, data)) {
			MainActivity.showToast(activity, activity.getResources().getString(
					R.string.external_storage_error), Toast.LENGTH_LONG);
			camera.startPreview();
			activity.showControls();
			activity.setButtonListeners();
			return;
		}

		activity.capturedFile = file;
		// capturedBitmap is set before onPictureReady so that the review has something to draw.
		activity.capturedBitmap = activity.loadBitmap(activity, Uri.fromFile(file));
		activity.onPictureReady(camera);
	}

	private static boolean write(File file, byte[] data) {
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(data);
			return true;
		} catch (IOException e) {
			// An IOException becomes false instead of an exception, and the caller then reports
			// the storage error.
			return false;
		}
	}
}
