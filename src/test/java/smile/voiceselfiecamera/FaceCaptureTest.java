/*
 * Drives MainActivity's face-guided capture: frame advances the main looper clock and hands over
 * one preview frame whose face the shadowed detector reports, touch presses the overlay, and
 * drawnAt renders the overlay to read what was painted. Frame points are upright frame pixels and
 * overlay points are 4/3 of them, so the face at (120, 160) shows at (160, 213).
 */
package smile.voiceselfiecamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;

/**
 * Face-guided capture on preview frames, and the target circle in edit and camera mode. The
 * back camera's upright 240x320 frame shows in a 320x427 overlay, 4/3 view pixels a frame pixel.
 */
public class FaceCaptureTest extends PhoneTest {

	/**
	 * Renders the overlay at its laid-out size and returns the ARGB pixel at (x, y), 0 where
	 * nothing was painted; tests also call it only to make the overlay draw before they read
	 * focusCircle.
	 */
	static int drawnAt(MainActivity activity, int x, int y) {
		Bitmap bitmap = Bitmap.createBitmap(activity.overlayView.getWidth(),
				activity.overlayView.getHeight(), Bitmap.Config.ARGB_8888);
		activity.overlayView.draw(new Canvas(bitmap));
		return bitmap.getPixel(x, y);
	}

	static void touch(MainActivity activity, int x, int y) {
		activity.overlayView.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(),
				SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, x, y, 0));
	}

	@Test
	public void framesShowTheFoundFaceAndTheTarget() {
		MainActivity activity = start();

		frame(activity, 1300, -1, 0);
		assertFalse(activity.faceDetected);
		assertEquals(View.VISIBLE, activity.pointFacePanel.getVisibility());
		// Only 100 ms after the last frame, this face is expected to be passed over.
		frame(activity, 100, 120, 160);
		assertFalse(activity.faceDetected);

		frame(activity, 1300, 120, 160);
		assertTrue(activity.faceDetected);
		assertEquals(View.GONE, activity.pointFacePanel.getVisibility());
		// The first smoothed circle is half way from the origin to the face at (160, 213)
		assertEquals(80, activity.smoothedCircle.getX());
		assertEquals(106, activity.smoothedCircle.getY());
		// Eye distance 40 frame pixels gives radius 40*4/3 = 53; 26 is half of 53.3, truncated.
		assertEquals(26, activity.smoothedCircle.getRadius());
		assertEquals(160, activity.focusCircle.getX());
		assertEquals(213, activity.focusCircle.getY());
		assertEquals(53, activity.focusCircle.getRadius());
		assertEquals(0xFF4CAF50, drawnAt(activity, 80 + 26, 106));
		assertEquals(0xFFFFEB3B, drawnAt(activity, 160 + 53, 213));

		// One faceless frame keeps the face; a second in a row drops it and stops the circle from
		// being drawn.
		frame(activity, 1300, -1, 0);
		assertTrue(activity.faceDetected);
		frame(activity, 1300, -1, 0);
		assertFalse(activity.faceDetected);
		assertEquals(View.VISIBLE, activity.pointFacePanel.getVisibility());
		assertEquals(0, drawnAt(activity, 80 + 26, 106));
	}

	@Test
	public void faceHeldInsideTheTargetTakesThePicture() {
		MainActivity activity = start();

		for (int i = 0; i < 4; i++) {
			frame(activity, 1300, 10, 10);
		}

		assertEquals(0, JpegCamera.pictures);

		// Three analysed frames in a row on the target take the picture on the third.
		frame(activity, 1300, 120, 160);
		frame(activity, 1300, 120, 160);
		assertEquals(0, JpegCamera.pictures);
		frame(activity, 1300, 120, 160);
		assertEquals(1, JpegCamera.pictures);
		assertEquals(View.VISIBLE, activity.sharePanel.getVisibility());

		// No detection while the picture is under review
		frame(activity, 3000, -1, 0);
		assertTrue(activity.faceDetected);
		assertEquals(View.GONE, activity.pointFacePanel.getVisibility());
	}

	@Test
	public void editModeMovesTheTargetAndCameraModeTapsTakeThePicture() {
		MainActivity activity = start();

		// In edit mode a tap stores the focus in frame pixels: 100*3/4 = 75 and 300*3/4 = 225.
		touch(activity, 100, 300);
		assertEquals(75, activity.focusX);
		assertEquals(225, activity.focusY);
		drawnAt(activity, 0, 0);
		assertEquals(100, activity.focusCircle.getX());
		assertEquals(300, activity.focusCircle.getY());
		touch(activity, 2, 2);
		drawnAt(activity, 0, 0);
		// At (2, 2) focusX becomes 1, yet the drawn circle is pushed back to start at 0, inside
		// the overlay.
		assertEquals(0, (int) activity.focusCircle.left);
		assertEquals(0, (int) activity.focusCircle.top);
		assertEquals(0, JpegCamera.pictures);

		click(activity, R.id.btl1_cam_or_edit);
		assertFalse(activity.editMode);
		assertEquals(R.drawable.ic_move, shadowOf(activity.cameraOrEditButton.getDrawable()).getCreatedFromResId());
		touch(activity, 100, 100);
		assertEquals(1, JpegCamera.pictures);
		// A tap during review takes no second picture and does not move the focus.
		touch(activity, 100, 100);
		assertEquals(1, JpegCamera.pictures);
		assertEquals(1, activity.focusX);

		activity.onBackPressed();
		click(activity, R.id.btl1_cam_or_edit);
		assertTrue(activity.editMode);
		assertEquals(R.drawable.ic_movenew, shadowOf(activity.cameraOrEditButton.getDrawable()).getCreatedFromResId());
	}
}
