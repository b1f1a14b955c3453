/*
 * Wraps one Camera.Parameters object and changes it in place. The camera sees nothing until the
 * caller passes getParameters() back to it.
 */
package smile.voiceselfiecamera;

import android.hardware.Camera;

import java.util.List;

/**
 * Chooses sizes and flash modes among those the camera supports, on the parameters it was given.
 */
public class CameraParamsHelper {
	private final Camera.Parameters parameters;

	public CameraParamsHelper(Camera.Parameters parameters) {
		this.parameters = parameters;
	}

	public Camera.Parameters getParameters() {
		return parameters;
	}

	/**
	 * Sets the largest supported preview size within the limits. Without one the preview size
	 * stays as it is.
	 */
	public void setSizeLimits(int maxWidth, int maxHeight, int minWidth) {
		Camera.Size best = null;

		// Example: with limits 1280x720 and minimum width 640, and sizes 1920x1080, 1280x720 and
		// 640x480, the first is too wide and 1280x720 has the larger area, so it wins. When two
		// areas are equal, the one listed first stays.
		for (Camera.Size size : parameters.getSupportedPreviewSizes()) {
			if (size.width <= maxWidth && size.height <= maxHeight && size.width >= minWidth
					&& (best == null || size.width * size.height > best.width * best.height)) {
				best = size;
			}
		}

		if (best != null) {
			parameters.setPreviewSize(best.width, best.height);
		}
	}

	public List<Camera.Size> getSupportedSizes() {
		return parameters.getSupportedPictureSizes();
	}

	public boolean supportsFlash() {
		List<String> modes = parameters.getSupportedFlashModes();

		// Only on and auto count, so a list holding just off or torch gives false. A null list
		// means no flash.
		return modes != null && (modes.contains(Camera.Parameters.FLASH_MODE_ON)
				|| modes.contains(Camera.Parameters.FLASH_MODE_AUTO));
	}

	/**
	 * Sets and returns the first of the modes that the camera supports, or null when it supports
	 * none of them.
	 */
	public String pickFlashMode(String... modes) {
		List<String> supported = parameters.getSupportedFlashModes();

		if (supported != null) {
			// The caller's order is the preference order, so passing auto and then on falls back
			// to on when auto is missing.
			for (String mode : modes) {
				if (supported.contains(mode)) {
					parameters.setFlashMode(mode);
					return mode;
				}
			}
		}

		return null;
	}
}
