/*
 * Sets up the phone that each test needs, and before each test resets the shadows' statics and
 * MainActivity's settings. start builds MainActivity and creates its preview surface; frame then
 * advances the main looper's clock and feeds one preview frame. The three shadows answer the
 * activity synchronously. They share state with the tests through statics: JpegCamera's jpeg and
 * pictures, FaceShadow's face and PrintShadow's adapter.
 */
package smile.voiceselfiecamera;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.hardware.Camera;
import android.media.FaceDetector;
import android.os.Environment;
import android.os.Looper;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintJob;
import android.print.PrintManager;
import android.view.SurfaceHolder;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.time.Duration;

/**
 * Plays the phone for the tests: a back and a front camera, mounted storage, the camera
 * features, the surface that the system creates for the preview, a camera that hands over a real
 * JPEG, a face detector that finds the face a test puts in the frame, and a print service that
 * keeps the document it is handed.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = {PhoneTest.JpegCamera.class, PhoneTest.FaceShadow.class, PhoneTest.PrintShadow.class})
public abstract class PhoneTest {
	ActivityController<MainActivity> controller;

	@Before
	public void setUpPhone() {
		addCamerasAndStorage();
		JpegCamera.jpeg = jpeg();
		JpegCamera.pictures = 0;
		FaceShadow.face = null;
		// MainActivity keeps its settings in statics, which outlive one test in the sandbox
		MainActivity.cameraFacing = 2;
		MainActivity.flashMode = Camera.Parameters.FLASH_MODE_OFF;
		MainActivity.resolutionX = 0;
		MainActivity.resolutionY = 0;
		MainActivity.detectSpeed = 1;
		MainActivity.startCount = 1;
		MainActivity.showEvaluation = true;
		ReflectionHelpers.setStaticField(MainActivity.class, "musicVolume", -10);
		ReflectionHelpers.setStaticField(MainActivity.class, "systemVolume", -10);
	}

	// A back and a front camera, mounted storage and the camera features
	static void addCamerasAndStorage() {
		// ShadowCamera keeps its camera list in statics, so it is cleared first; otherwise cameras
		// from an earlier test would remain.
		ShadowCamera.clearCameraInfo();
		// The sensors are turned 90 and 270 degrees, so the app turns pictures upright: the 64x48
		// JPEG becomes 48x64.
		addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK, 90);
		addCamera(1, Camera.CameraInfo.CAMERA_FACING_FRONT, 270);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		setCameraFeatures(true);
	}

	static void addCamera(int id, int facing, int orientation) {
		Camera.CameraInfo info = new Camera.CameraInfo();
		info.facing = facing;
		info.orientation = orientation;
		ShadowCamera.addCameraInfo(id, info);
	}

	static void setCameraFeatures(boolean present) {
		PackageManager packageManager = RuntimeEnvironment.getApplication().getPackageManager();
		shadowOf(packageManager).setSystemFeature(PackageManager.FEATURE_CAMERA, present);
		shadowOf(packageManager).setSystemFeature(PackageManager.FEATURE_CAMERA_FRONT, present);
	}

	// A landscape sensor picture: red left half, blue right half
	static byte[] jpeg() {
		// Blue all over, then red in the left 32 of 64 columns; ReviewTest tracks where the red
		// lands after rotation or mirroring.
		Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(Color.BLUE);
		Canvas canvas = new Canvas(bitmap);
		canvas.clipRect(0, 0, 32, 48);
		canvas.drawColor(Color.RED);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
		return out.toByteArray();
	}

	static String text(int id) {
		return RuntimeEnvironment.getApplication().getString(id);
	}

	static File picturesDir() {
		return new File(Environment.getExternalStorageDirectory(), "BackCameraSelfie");
	}

	MainActivity start() {
		return start(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
	}

	MainActivity start(Intent intent) {
		controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
		MainActivity activity = controller.get();

		if (activity.previewView != null) {
			createSurface(activity);
		}

		return activity;
	}

	// The fake holder doesn't fire its callbacks by itself, so each registered one gets
	// surfaceCreated, as it would once the system makes the surface. idle(0) then runs what they
	// posted to the main looper without moving the clock.
	static void createSurface(MainActivity activity) {
		ShadowSurfaceView.FakeSurfaceHolder holder =
				((ShadowSurfaceView) Shadow.extract(activity.previewView)).getFakeSurfaceHolder();

		for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
			callback.surfaceCreated(holder);
		}

		idle(0);
	}

	// Robolectric's main looper is paused, so posted work waits until this advances its clock,
	// which SystemClock.uptimeMillis follows, and runs the tasks that fall due.
	static void idle(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	static void click(MainActivity activity, int id) {
		activity.findViewById(id).performClick();
	}

	// Waits the given time, then hands the camera one preview frame with a face at (x, y) of the
	// upright frame, or none when x is negative
	static void frame(MainActivity activity, long waitMillis, float x, float y) {
		idle(waitMillis);
		FaceShadow.face = x < 0 ? null : new float[]{x, y};
		// Sized for the default NV21 preview format, 12 bits a pixel: width*height*3/2, e.g.
		// 320*240*3/2 = 115200 bytes. The zeros don't matter, since FaceShadow ignores the image.
		shadowOf(activity.camera).invokePreviewCallback(
				new byte[activity.previewWidthPx * activity.previewHeightPx * 3 / 2]);
	}

	// Delivers the jpeg field at once, on the calling thread, and counts the call. Like a real
	// camera it stops the preview, so tests see whether the activity restarts it. The raw callback
	// is ignored, and the shutter one must not be null.
	@Implements(Camera.class)
	public static class JpegCamera extends ShadowCamera {
		static byte[] jpeg;
		static int pictures;
		@RealObject
		Camera camera;

		@Implementation
		protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw,
								   Camera.PictureCallback jpegCallback) {
			pictures++;
			camera.stopPreview();
			shutter.onShutter();
			jpegCallback.onPictureTaken(jpeg, camera);
		}
	}

	// The constructor does nothing, so no native detector is made. findFaces ignores the bitmap
	// and returns 0 when face is null; otherwise it returns one face, in faces[0] only, at the
	// test's point with eye distance 40 and confidence 0.9.
	@Implements(FaceDetector.class)
	public static class FaceShadow {
		static float[] face;
		static final float EYES = 40;
		@RealObject
		FaceDetector detector;

		@Implementation
		protected void __constructor__(int width, int height, int maxFaces) {
		}

		@Implementation
		protected int findFaces(Bitmap bitmap, FaceDetector.Face[] faces) {
			if (face == null) {
				return 0;
			}

			// Face is an inner class, so its constructor takes the detector, and its fields are
			// set by name.
			faces[0] = ReflectionHelpers.callConstructor(FaceDetector.Face.class,
					ClassParameter.from(FaceDetector.class, detector));
			ReflectionHelpers.setField(faces[0], "mMidPointX", face[0]);
			ReflectionHelpers.setField(faces[0], "mMidPointY", face[1]);
			ReflectionHelpers.setField(faces[0], "mEyesDist", EYES);
			ReflectionHelpers.setField(faces[0], "mConfidence", 0.9F);
			return 1;
		}
	}

	@Implements(PrintManager.class)
	public static class PrintShadow {
		static PrintDocumentAdapter adapter;

		@Implementation
		protected PrintJob print(String name, PrintDocumentAdapter documentAdapter, PrintAttributes attributes) {
			// Keeps the adapter and returns no job, so ReviewTest can call the layout and write
			// steps itself; a later print replaces the adapter kept here.
			adapter = documentAdapter;
			return null;
		}
	}
}
