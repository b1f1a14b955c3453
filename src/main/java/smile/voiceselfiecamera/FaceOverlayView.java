/*
 * Shares its state through MainActivity. The constructor creates the two FaceCircle objects there.
 * updateCircles hands the activity the scale and offsets that fit the upright preview frame into
 * this view. onDraw reads capturedBitmap and faceDetected. The fit is recomputed every time from
 * the view size and displayRotation, so no mapping is cached. Touches write touchX, touchY, focusX
 * and focusY back into the activity.
 */
package smile.voiceselfiecamera;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;

/**
 * Lies over the preview. Live, it maps the upright preview frame onto the view and draws the face
 * circle and the target circle; a touch moves the target in edit mode and takes the picture in
 * camera mode. Under review it shows the captured picture fitted to the view.
 */
public class FaceOverlayView extends View {
	private final MainActivity activity;
	private final Paint facePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint targetPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Rect bounds = new Rect();
	private final RectF pictureRect = new RectF();

	public FaceOverlayView(Context context, MainActivity activity) {
		super(context);
		this.activity = activity;
		// The activity's circles are created here, and CameraPreview checks them through
		// isFaceInside on every processed frame.
		activity.smoothedCircle = new FaceCircle();
		activity.focusCircle = new FaceCircle();
		facePaint.setStyle(Paint.Style.STROKE);
		facePaint.setStrokeWidth(BitmapUtils.dpToPx(3, context));
		facePaint.setColor(0xFF4CAF50);
		// Copies the style, stroke width and anti-aliasing, then changes only the colour, so both
		// circles share one stroke.
		targetPaint.set(facePaint);
		targetPaint.setColor(0xFFFFEB3B);
	}

	// The upright preview frame: width and height swap at 90 and 270 degrees
	private float frameWidth() {
		return activity.displayRotation % 180 == 0 ? activity.previewWidthPx : activity.previewHeightPx;
	}

	private float frameHeight() {
		return activity.displayRotation % 180 == 0 ? activity.previewHeightPx : activity.previewWidthPx;
	}

	// View pixels per pixel of the upright preview frame
	private float ratio() {
		// Example: a 1080x1920 view and a 640x480 frame at 90 degrees give an upright frame of
		// 480x640. The ratios are 2.25 and 3.0, so 2.25 is used and the frame fills the width.
		return Math.min(getWidth() / frameWidth(), getHeight() / frameHeight());
	}

	/**
	 * Recomputes the target circle, and the face circle too when a face was just found.
	 */
	void updateCircles(boolean faceFound) {
		float ratio = ratio();
		// These are the letterbox offsets. In the example above the frame is 1440 tall, so offsetY
		// is (1920-1440)/2 = 240 and offsetX is 0.
		float offsetX = (getWidth() - ratio * frameWidth()) / 2.0F;
		float offsetY = (getHeight() - ratio * frameHeight()) / 2.0F;
		bounds.set(0, 0, getWidth(), getHeight());

		if (faceFound) {
			// The face circle moves only on a detection, so between detections it stays where it
			// was last drawn.
			activity.updateSmoothedCircle(activity.smoothedCircle, bounds, ratio, offsetX, offsetY, true);
		}

		activity.updateFocusCircle(activity.focusCircle, bounds, ratio, offsetX, offsetY);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		Bitmap picture = activity.capturedBitmap;

		// During review, only the picture is drawn, fitted by the smaller scale and centred. The
		// circles are skipped.
		if (picture != null) {
			float scale = Math.min((float) getWidth() / picture.getWidth(),
					(float) getHeight() / picture.getHeight());
			float width = picture.getWidth() * scale;
			float height = picture.getHeight() * scale;
			pictureRect.set((getWidth() - width) / 2.0F, (getHeight() - height) / 2.0F,
					(getWidth() + width) / 2.0F, (getHeight() + height) / 2.0F);
			canvas.drawBitmap(picture, null, pictureRect, null);
			return;
		}

		// The target is recomputed on every draw, so a touch that changes focusX and focusY shows
		// up after invalidate.
		updateCircles(false);

		if (activity.faceDetected) {
			drawCircle(canvas, activity.smoothedCircle, facePaint);
		}

		drawCircle(canvas, activity.focusCircle, targetPaint);
	}

	private static void drawCircle(Canvas canvas, FaceCircle circle, Paint paint) {
		canvas.drawCircle(circle.getX(), circle.getY(), circle.getRadius(), paint);
	}

	/**
	 * Nothing is taken or moved while a capture or a review is on.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (activity.waitPanel.getVisibility() == View.VISIBLE
				|| activity.sharePanel.getVisibility() == View.VISIBLE) {
			return false;
		}

		activity.touchX = (int) event.getX();
		activity.touchY = (int) event.getY();

		if (activity.editMode) {
			float ratio = ratio();
			// The touch is stored in upright-frame pixels: with ratio 2.25, a touch at x 900 gives
			// focusX 400.
			activity.focusX = (int) (activity.touchX / ratio);
			activity.focusY = (int) (activity.touchY / ratio);
			invalidate();
		} else if (event.getAction() == MotionEvent.ACTION_DOWN) {
			activity.takePicture();
		}

		// Returning true keeps the rest of the gesture's events coming to this view.
		return true;
	}
}
