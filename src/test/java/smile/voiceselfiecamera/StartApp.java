/*
 * A manual run, not a check. It borrows PhoneTest's cameras and storage but not PhoneTest's
 * shadows or its reset of statics. It opens the launcher screen, presses its first content view,
 * builds MainActivity from the intent that this started and creates its preview surface. show then
 * prints each screen's view tree and writes a PNG of it; print walks the tree depth first.
 */
package smile.voiceselfiecamera;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Starts the app under Robolectric, the phone here (see README): the phone gets a back and a front
 * camera, mounted storage and the camera features; then the launcher screen opens, Start is
 * pressed and the camera screen that it starts is opened. Each screen is printed and written to
 * target/ as a PNG. Not part of the test run: mvn test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void start() throws IOException {
		PhoneTest.addCamerasAndStorage();

		StartingActivity starting = Robolectric.setupActivity(StartingActivity.class);
		show(starting, "start-screen");
		((ViewGroup) starting.findViewById(android.R.id.content)).getChildAt(0).performClick();
		Intent started = shadowOf(starting).getNextStartedActivity();
		System.out.println("Start pressed: opens " + started.getComponent().getShortClassName());

		MainActivity camera = Robolectric.buildActivity(MainActivity.class, started).setup().get();
		PhoneTest.createSurface(camera);
		System.out.println("Preview " + camera.previewWidthPx + "x" + camera.previewHeightPx + " from the "
				+ (MainActivity.cameraFacing == 2 ? "back" : "front") + " camera, shown "
				+ camera.previewView.getWidth() + "x" + camera.previewView.getHeight());
		show(camera, "camera-screen");
	}

	// Prints the visible views that carry a text or an id, and writes the screen to target/NAME.png
	static void show(Activity activity, String name) throws IOException {
		// The decor view is the window's top view, so the PNG shows the whole screen as laid out.
		View screen = activity.getWindow().getDecorView();
		System.out.println("== " + activity.getClass().getSimpleName() + " ==");
		print(screen, "");
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		// This is a relative path, so target/ is taken from the working directory.
		File png = new File("target", name + ".png");

		try (FileOutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}

		System.out.println("Screen written to " + png.getAbsolutePath());
	}

	static void print(View view, String indent) {
		// Hidden views are skipped together with all their children.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}

		String text = view instanceof TextView ? " \"" + ((TextView) view).getText().toString().replace('\n', ' ') + "\"" : "";

		// && binds tighter than ||, so a view is printed when it has an app resource id (top byte
		// 0x7f) or a text. Framework ids such as android.R.id.content (top byte 0x01) and
		// generated ids (top byte 0) are left out unless the view carries text.
		if (view.getId() > 0 && view.getId() >>> 24 == 0x7f || !text.isEmpty()) {
			String id = view.getId() > 0 && view.getId() >>> 24 == 0x7f
					? view.getResources().getResourceEntryName(view.getId()) : "";
			System.out.println(indent + view.getClass().getSimpleName() + " " + id + text);
		}

		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i), indent + "  ");
			}
		}
	}
}
