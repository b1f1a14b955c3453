/*
 * Everything it needs is fixed at construction, and it changes only the container's layout params
 * and alpha. Running it again with the same values gives the same size.
 */
package smile.voiceselfiecamera;

import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * Sizes the container to the frame's aspect, width and height swapped at 90 and 270 degrees,
 * fitted into its parent, or into the screen while the parent has no size yet. Fades the
 * container in when animateAlpha is set.
 */
public class PreviewSizeRunnable implements Runnable {
	private final MainActivity activity;
	private final int rotation;
	private final int width;
	private final int height;
	private final FrameLayout container;
	private final boolean animateAlpha;

	public PreviewSizeRunnable(MainActivity activity, int rotation, int width, int height,
							   FrameLayout container, boolean animateAlpha) {
		this.activity = activity;
		this.rotation = rotation;
		this.width = width;
		this.height = height;
		this.container = container;
		this.animateAlpha = animateAlpha;
	}

	@Override
	public void run() {
		View parent = (View) container.getParent();
		DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
		// getWidth is 0 before the parent's first layout, hence the fallback to the display
		// metrics.
		int parentWidth = parent != null && parent.getWidth() > 0 ? parent.getWidth() : metrics.widthPixels;
		int parentHeight = parent != null && parent.getHeight() > 0 ? parent.getHeight() : metrics.heightPixels;
		boolean swap = rotation == 90 || rotation == 270;
		float frameWidth = swap ? height : width;
		float frameHeight = swap ? width : height;
		// Example: a 1080x1920 parent and a 640x480 frame at rotation 90 give an upright 480x640
		// frame. The scales are 2.25 and 3.0, so the container becomes 1080x1440.
		float scale = Math.min(parentWidth / frameWidth, parentHeight / frameHeight);

		ViewGroup.LayoutParams params = container.getLayoutParams();
		params.width = Math.round(frameWidth * scale);
		params.height = Math.round(frameHeight * scale);
		container.setLayoutParams(params);

		if (animateAlpha) {
			container.setAlpha(0.0F);
			// Alpha is reset to 0 first, so the 400 ms fade always starts from invisible.
			container.animate().alpha(1.0F).setDuration(400);
		}
	}
}
