/*
 * One listener per supported picture size. A click stores the size in MainActivity's static
 * resolution fields, sets it on the shared cameraParams and pushes those to the camera.
 */
package smile.voiceselfiecamera;

import android.hardware.Camera;
import android.view.View;

/**
 * A button of the resolution panel: sets its size as the picture size and closes the panel.
 */
class ResolutionClickListener implements View.OnClickListener {
	private final MainActivity activity;
	private final Camera.Size size;

	ResolutionClickListener(MainActivity activity, Camera.Size size) {
		this.activity = activity;
		this.size = size;
	}

	@Override
	public void onClick(View view) {
		MainActivity.resolutionX = size.width;
		MainActivity.resolutionY = size.height;
		activity.cameraParams.setPictureSize(size.width, size.height);
		// Changes to cameraParams reach the camera only once they are passed back through
		// setParameters.
		activity.camera.setParameters(activity.cameraParams);
		// The newline places the height under the width on the button, as in 640x over 480.
		activity.resolutionButton.setText(size.width + "x\n" + size.height);
		activity.resolutionButton.setSelected(false);
		activity.resolutionPanel.setVisibility(View.GONE);
	}
}
