/*
 * A mutable circle in view pixels. It is passed to MainActivity's update methods and drawn by
 * FaceOverlayView. The centre and radius change only through the setters, reset and setBounds.
 */
package smile.voiceselfiecamera;

import android.graphics.Rect;

/**
 * A circle with an integer centre and radius. left, top, width and height hold its bounding
 * square and follow every change.
 */
public class FaceCircle {
	/**
	 * These are written only by updateSquare. Assigning them directly does not move the circle,
	 * and the next setter overwrites them.
	 */
	public float left;
	public float top;
	public float width;
	public float height;
	private int x;
	private int y;
	private int radius;

	public int getX() {
		return x;
	}

	public int getY() {
		return y;
	}

	public int getRadius() {
		return radius;
	}

	public void setCenter(int x, int y) {
		this.x = x;
		this.y = y;
		updateSquare();
	}

	public void setRadius(int radius) {
		this.radius = radius;
		updateSquare();
	}

	public void reset() {
		x = 0;
		y = 0;
		radius = 0;
		updateSquare();
	}

	/**
	 * Moves the centre so the whole circle lies inside the rect. A circle wider than the rect is
	 * centred in it.
	 */
	public void setBounds(Rect bounds) {
		// Example: bounds 0..1080 wide, radius 100, x 30. min is 100 and max is 980, so x becomes
		// 100. With radius 600, min 600 is greater than max 480, so x becomes the centre, 540.
		x = clamp(x, bounds.left + radius, bounds.right - radius, bounds.centerX());
		y = clamp(y, bounds.top + radius, bounds.bottom - radius, bounds.centerY());
		updateSquare();
	}

	private static int clamp(int value, int min, int max, int centre) {
		if (min > max) {
			return centre;
		}

		return Math.max(min, Math.min(value, max));
	}

	private void updateSquare() {
		left = x - radius;
		top = y - radius;
		width = 2 * radius;
		height = 2 * radius;
	}
}
