/*
 * The camera preview surface, which also runs the face detection that drives automatic capture.
 * Surface callbacks attach MainActivity's shared camera to this view and register it for preview
 * frames. Each frame that is accepted goes from NV21 into the activity's previewBitmap, is turned
 * upright by BitmapUtils.transform and is searched by FaceDetector. The results are written into
 * MainActivity fields, and the overlay is then told to recompute and redraw. insideSince times how
 * long the face stays inside the target before takePicture is called.
 */
package smile.voiceselfiecamera;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.hardware.Camera;
import android.media.FaceDetector;
import android.os.SystemClock;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import java.io.IOException;

/**
 * Shows the camera preview. While the live controls show, a frame at most every detectInterval
 * ms becomes previewBitmap and is searched for a face; a face held inside the target circle for
 * detectIntervalLong ms takes the picture, and after detectTimeout ms without one the face
 * counts as lost.
 */
public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback,
		Camera.PreviewCallback {
	private final MainActivity activity;
	/**
	 * Created lazily from the first upright frame's size and from detectedFaces.length, then
	 * reused for later frames.
	 */
	private FaceDetector faceDetector;
	/**
	 * Reused ARGB buffer for toArgb, reallocated only when the pixel count changes.
	 */
	private int[] pixels;
	private long lastDetectTime;
	/**
	 * 0 means the face is not inside the target. Otherwise it holds the elapsedRealtime at which
	 * the face entered.
	 */
	private long insideSince;

	public CameraPreview(Context context, MainActivity activity) {
		super(context);
		this.activity = activity;
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		startPreview(holder);
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		// The preview restarts only when the activity has flagged it, so ordinary size changes do
		// not interrupt the preview.
		if (activity.needsPreviewRestart) {
			startPreview(holder);
		}
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
	}

	private void startPreview(SurfaceHolder holder) {
		Camera camera = activity.camera;

		if (camera == null) {
			return;
		}

		try {
			// Stopping first lets this one method serve both the first start and a restart on a
			// new holder.
			camera.stopPreview();
			camera.setPreviewDisplay(holder);
			camera.setPreviewCallback(this);
			camera.startPreview();
			// The flag is cleared only on success, so a failed attach is tried again at the next
			// surfaceChanged.
			activity.needsPreviewRestart = false;
		} catch (IOException e) {
			Log.d("BackCameraSelfieTag", "Error setting camera preview: " + e.getMessage());
		}
	}

	@Override
	public void onPreviewFrame(byte[] data, Camera camera) {
		long now = SystemClock.elapsedRealtime();

		// Frames are skipped while a capture waits or a review shows, and when less than
		// detectInterval has passed since the last processed frame. lastDetectTime advances only
		// for frames that are processed.
		if (activity.waitPanel.getVisibility() == View.VISIBLE
				|| activity.sharePanel.getVisibility() == View.VISIBLE
				|| now - lastDetectTime < activity.detectInterval) {
			return;
		}

		lastDetectTime = now;
		// The NV21 buffer is read as previewWidthPx by previewHeightPx, so previewBitmap must have
		// exactly that size.
		activity.previewBitmap.setPixels(toArgb(data, activity.previewWidthPx, activity.previewHeightPx),
				0, activity.previewWidthPx, 0, 0, activity.previewWidthPx, activity.previewHeightPx);
		// Frames are mirrored only when cameraFacing is 1. At rotation 0 without mirroring,
		// previewBitmap itself comes back, which is why the recycle below checks identity.
		Bitmap upright = BitmapUtils.transform(activity.previewBitmap, activity.displayRotation,
				MainActivity.cameraFacing == 1, false);

		if (faceDetector == null) {
			faceDetector = new FaceDetector(upright.getWidth(), upright.getHeight(),
					activity.detectedFaces.length);
		}

		int found = faceDetector.findFaces(upright, activity.detectedFaces);

		if (upright != activity.previewBitmap) {
			upright.recycle();
		}

		// Only the first face is used. Its eye distance becomes the circle radius, and
		// lastFaceTime records when a face was last seen.
		if (found > 0) {
			PointF middle = new PointF();
			activity.detectedFaces[0].getMidPoint(middle);
			activity.sourceX = middle.x;
			activity.sourceY = middle.y;
			activity.eyeDistance = activity.detectedFaces[0].eyesDistance();
			activity.radius = activity.eyeDistance;
			activity.faceDetected = true;
			activity.lastFaceTime = now;
			activity.pointFacePanel.setVisibility(View.GONE);
		} else if (now - activity.lastFaceTime > activity.detectTimeout) {
			activity.faceDetected = false;
			activity.pointFacePanel.setVisibility(View.VISIBLE);
		}

		// updateCircles moves the face circle only when a face was found on this frame.
		activity.overlayView.updateCircles(found > 0);
		activity.overlayView.invalidate();

		// Example with detectIntervalLong 600 and a frame every 500 ms: at t=0 the face is inside
		// and insideSince is set; at t=500 only 500 ms have passed; at t=1000 the hold reaches
		// 1000 and the picture is taken. insideSince is reset so that the next hold starts over.
		if (found == 0 || !activity.isFaceInside(activity.smoothedCircle, activity.focusCircle)) {
			insideSince = 0;
		} else if (insideSince == 0) {
			insideSince = now;
		} else if (now - insideSince >= activity.detectIntervalLong) {
			insideSince = 0;
			activity.takePicture();
		}
	}

	// NV21: a full plane of Y, then V and U interleaved at half resolution
	private int[] toArgb(byte[] nv21, int width, int height) {
		if (pixels == null || pixels.length != width * height) {
			pixels = new int[width * height];
		}

		for (int row = 0; row < height; row++) {
			// Each pair of rows shares one chroma row, placed after the width*height luma bytes.
			// Rows 4 and 5 of a 640-wide frame both read from offset 640*height + 2*640.
			int uvRow = width * height + (row >> 1) * width;

			for (int column = 0; column < width; column++) {
				int y = 1192 * Math.max((nv21[row * width + column] & 0xFF) - 16, 0);
				// column & ~1 rounds down to an even column, so columns 6 and 7 share the V at
				// offset +6 and the U at offset +7.
				int v = (nv21[uvRow + (column & ~1)] & 0xFF) - 128;
				int u = (nv21[uvRow + (column & ~1) + 1] & 0xFF) - 128;
				int r = clampColor(y + 1634 * v);
				int g = clampColor(y - 833 * v - 400 * u);
				int b = clampColor(y + 2066 * u);
				// Each channel is clamped to 0..262143, which is 18 bits. The shifts move bits 10
				// to 17 into the red, green and blue bytes, so 262143 becomes 255 in each channel.
				pixels[row * width + column] = 0xFF000000 | ((r << 6) & 0xFF0000)
						| ((g >> 2) & 0xFF00) | ((b >> 10) & 0xFF);
			}
		}

		return pixels;
	}

	private static int clampColor(int value) {
		return Math.max(0, Math.min(value, 262143));
	}
}
