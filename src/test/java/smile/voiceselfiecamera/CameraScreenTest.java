/*
 * Robolectric tests that drive MainActivity through inherited helpers such as start, click, idle,
 * text and controller. They check the static and instance fields that the camera code shares.
 * Fields such as resolutionX, detectSpeed, cameraFacing and startCount are static, so several
 * tests reset them by hand before a restart. This proves the values come back from what the
 * activity saved.
 */
package smile.voiceselfiecamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.media.AudioManager;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

/**
 * The camera screen and its settings: start, switch, flash, resolution, detection speed, back,
 * persistence and volumes, ads.
 */
public class CameraScreenTest extends PhoneTest {

	/**
	 * The resource id the button's drawable was created from. This is how the tests tell the flash
	 * and speed icons apart.
	 */
	static int icon(ImageButton button) {
		return shadowOf(button.getDrawable()).getCreatedFromResId();
	}

	@Test
	public void startButtonOpensTheCameraScreenOnTheBackCamera() {
		StartingActivity starting = Robolectric.setupActivity(StartingActivity.class);
		Button startButton = (Button) ((ViewGroup) starting.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals(text(R.string.start), startButton.getText().toString());
		startButton.performClick();
		Intent next = shadowOf(starting).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());

		MainActivity activity = start(next);

		// The default is the back camera: cameraId 0 and cameraFacing 2, a picture width of 320,
		// and three sizes on the resolution panel with 800x600 last.
		assertEquals(0, MainActivity.cameraId);
		assertEquals(2, MainActivity.cameraFacing);
		assertTrue(shadowOf(activity.camera).isPreviewing());
		assertEquals(320, activity.camera.getParameters().getPictureSize().width);
		assertEquals("320x\n240", activity.resolutionButton.getText().toString());
		assertEquals(3, activity.resolutionPanel.getChildCount());
		assertEquals("800x600", ((Button) activity.resolutionPanel.getChildAt(2)).getText().toString());
		// Flash starts off with its matching icon, and the point-face prompt shows because no face
		// has been found yet.
		assertEquals("off", activity.camera.getParameters().getFlashMode());
		assertEquals(R.drawable.ic_flash_off, icon(activity.flashButton));
		assertEquals(View.VISIBLE, activity.pointFacePanel.getVisibility());
		assertEquals(text(R.string.point_camera_back),
				((TextView) activity.findViewById(R.id.tv1_point_face)).getText().toString());
	}

	@Test
	public void opensTheFrontCameraWhenThereIsNoBackOne() {
		// With only a front camera at id 0, the activity falls back to it and uses the
		// front-camera prompt text.
		ShadowCamera.clearCameraInfo();
		addCamera(0, Camera.CameraInfo.CAMERA_FACING_FRONT, 270);

		MainActivity activity = start();

		assertEquals(1, MainActivity.cameraFacing);
		assertTrue(shadowOf(activity.camera).isPreviewing());
		assertEquals(text(R.string.point_camera_front),
				((TextView) activity.findViewById(R.id.tv1_point_face)).getText().toString());
	}

	@Test
	public void closesWithoutACameraOrWithoutStorage() {
		// Without the camera feature, the activity toasts and finishes before opening any camera.
		setCameraFeatures(false);
		MainActivity activity = start();
		assertEquals(text(R.string.error_no_camera_detected), ShadowToast.getTextOfLatestToast());
		assertTrue(activity.isFinishing());
		assertNull(activity.camera);

		setCameraFeatures(true);
		// With storage removed, it finishes after the storage error toast.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		activity = start();
		assertTrue(ShadowToast.showedToast(text(R.string.external_storage_error)));
		assertTrue(activity.isFinishing());
	}

	@Test
	public void switchButtonTurnsToTheOtherCameraAndRecreates() {
		MainActivity activity = start();

		click(activity, R.id.btl1_camera_switch);
		// After idling, the recreated activity from controller has opened camera 1, and the choice
		// is saved under set_camera_front_back.
		idle(0);

		assertEquals(1, MainActivity.cameraFacing);
		assertEquals(1, activity.getSharedPreferences(text(R.string.prefsname), 0).getInt("set_camera_front_back", 0));
		assertTrue(activity.isDestroyed());
		assertNotNull(controller.get().camera);
		assertEquals(1, MainActivity.cameraId);
	}

	@Test
	public void flashPanelSetsTheModeWithItsFallbacks() {
		MainActivity activity = start();

		click(activity, R.id.btl1_camera_flash);
		assertEquals(View.VISIBLE, activity.flashPanel.getVisibility());
		assertTrue(activity.flashButton.isSelected());
		// A second click on the flash button closes the panel that the first click opened.
		click(activity, R.id.btl1_camera_flash);
		assertEquals(View.GONE, activity.flashPanel.getVisibility());

		click(activity, R.id.btl1_camera_flash);
		click(activity, R.id.btl3_flash_on);
		assertEquals(View.GONE, activity.flashPanel.getVisibility());
		assertEquals("on", activity.camera.getParameters().getFlashMode());
		assertEquals(R.drawable.ic_flash_on, icon(activity.flashButton));

		// Removing auto from the supported modes tests the fallback: flashMode still records auto
		// while the camera is set to on.
		Shadow.<ShadowCamera.ShadowParameters>extract(activity.cameraParams).setSupportedFlashModes("off", "on");
		click(activity, R.id.btl3_flash_auto);
		assertEquals("auto", MainActivity.flashMode);
		assertEquals("on", activity.camera.getParameters().getFlashMode());

		click(activity, R.id.btl3_flash_off);
		assertEquals("off", activity.camera.getParameters().getFlashMode());
		assertEquals(R.drawable.ic_flash_off, icon(activity.flashButton));
	}

	@Test
	public void chosenResolutionIsSetAndKeptOverARestart() {
		MainActivity activity = start();

		click(activity, R.id.btl1_camera_resolution);
		assertEquals(View.VISIBLE, activity.resolutionPanel.getVisibility());
		// Child 1 of the panel is the 640x480 button.
		activity.resolutionPanel.getChildAt(1).performClick();

		assertEquals(View.GONE, activity.resolutionPanel.getVisibility());
		assertEquals(640, activity.camera.getParameters().getPictureSize().width);
		assertEquals("640x\n480", activity.resolutionButton.getText().toString());

		controller.pause().stop().destroy();
		// Clearing the static field shows that the size is restored from what was saved and not
		// from the field.
		MainActivity.resolutionX = 0;
		activity = start();
		assertEquals(480, activity.camera.getParameters().getPictureSize().height);
		assertEquals("640x\n480", activity.resolutionButton.getText().toString());
	}

	@Test
	public void fastDetectTogglesTheSpeedAndKeepsIt() {
		MainActivity activity = start();
		ImageButton fastDetect = activity.findViewById(R.id.btl1_fast_detect);
		assertEquals(View.VISIBLE, fastDetect.getVisibility());
		// The pro button is hidden while the fast detect button shows.
		assertEquals(View.GONE, activity.findViewById(R.id.btl1_download_pro).getVisibility());

		fastDetect.performClick();
		// Speed 2 means a 500 ms interval, a 600 ms timeout and a 600 ms hold.
		assertEquals(2, MainActivity.detectSpeed);
		assertEquals(500, activity.detectInterval);
		assertEquals(600, activity.detectTimeout);
		assertEquals(600, activity.detectIntervalLong);
		assertEquals(R.drawable.ic_detect_fast, icon(fastDetect));

		controller.pause().stop().destroy();
		// The static is set back to 1 before the restart, so the saved speed 2 has to win.
		MainActivity.detectSpeed = 1;
		activity = start();
		assertEquals(2, MainActivity.detectSpeed);
		assertEquals(500, activity.detectInterval);

		activity.findViewById(R.id.btl1_fast_detect).performClick();
		// A second click returns to normal speed: a 1200 ms interval and a 2500 ms timeout.
		assertEquals(1200, activity.detectInterval);
		assertEquals(2500, activity.detectTimeout);
		assertEquals(R.drawable.ic_detect_normal, icon(activity.findViewById(R.id.btl1_fast_detect)));
	}

	@Test
	public void backClosesPanelsDiscardsAReviewOrLeaves() {
		MainActivity activity = start();
		click(activity, R.id.btl1_camera_resolution);
		// This back is expected to close the panel and start StartingActivity while MainActivity
		// keeps running.
		activity.onBackPressed();
		assertEquals(View.GONE, activity.resolutionPanel.getVisibility());
		assertEquals(StartingActivity.class.getName(),
				shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		assertFalse(activity.isFinishing());

		// Backing out of a review deletes the captured file, hides the share panel and restarts
		// the preview.
		activity.takePicture();
		File picture = activity.capturedFile;
		activity.onBackPressed();
		assertFalse(picture.exists());
		assertEquals(View.GONE, activity.sharePanel.getVisibility());
		assertTrue(shadowOf(activity.camera).isPreviewing());
		assertFalse(activity.isFinishing());

		// The fourth start's first back is swallowed while the evaluation is still due
		MainActivity.startCount = 4;
		activity.onBackPressed();
		assertFalse(activity.isFinishing());
		// startCount drops to 0 on the swallowed back and becomes 1 after the back that finishes.
		assertEquals(0, MainActivity.startCount);
		activity.onBackPressed();
		assertTrue(activity.isFinishing());
		assertEquals(1, MainActivity.startCount);
	}

	@Test
	public void ownVolumesApplyWhileShownAndTheUsersReturnOnPause() {
		AudioManager audio = (AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE);
		// The user's levels are 3 and 2 before start. While shown, the screen uses 15 and 7, and a
		// pause restores 3 and 2 even though music was changed to 9 in the meantime.
		audio.setStreamVolume(AudioManager.STREAM_MUSIC, 3, 0);
		audio.setStreamVolume(AudioManager.STREAM_SYSTEM, 2, 0);

		start();
		assertEquals(15, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		assertEquals(7, audio.getStreamVolume(AudioManager.STREAM_SYSTEM));
		audio.setStreamVolume(AudioManager.STREAM_MUSIC, 9, 0);

		controller.pause();
		assertEquals(3, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		assertEquals(2, audio.getStreamVolume(AudioManager.STREAM_SYSTEM));
		controller.stop().destroy();
		// With the static musicVolume set to -10, the next start sets music to 9, the level chosen
		// during the last showing.
		ReflectionHelpers.setStaticField(MainActivity.class, "musicVolume", -10);

		start();
		assertEquals(9, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
	}

	@Test
	public void adIsAskedForAndAlbumAndSwitchShowNothing() {
		MainActivity activity = start();
		// The interstitial field is filled on start. The album button then opens
		// MyCreationActivity, and switching cameras still recreates the activity with a camera
		// open.
		assertNotNull(activity.mInterstitialAdMob);

		click(activity, R.id.myalbum1);
		assertEquals(MyCreationActivity.class.getName(),
				shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		click(activity, R.id.btl1_camera_switch);
		idle(0);
		assertNotNull(controller.get().camera);
	}
}
