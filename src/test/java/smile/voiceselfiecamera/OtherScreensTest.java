/*
 * Opens the screens reached from the camera screen and checks what each shows. Help and album are
 * started by intent, so each test takes the intent MainActivity started and builds that activity
 * from it. Info is a dialog, followed through MainActivity's lifecycle by PhoneTest's controller.
 */
package smile.voiceselfiecamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;

/**
 * Help, album and info, opened from the camera screen.
 */
public class OtherScreensTest extends PhoneTest {

	/**
	 * Returns the first child of the ScrollView that leads the activity's content; the album puts
	 * one view there per picture, or its empty text.
	 */
	static ViewGroup content(android.app.Activity activity) {
		return (ViewGroup) ((ScrollView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
	}

	@Test
	public void helpButtonOpensTheHelpText() {
		MainActivity activity = start();
		click(activity, R.id.btl1_help);
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(HelpActivity.class.getName(), intent.getComponent().getClassName());

		HelpActivity help = Robolectric.buildActivity(HelpActivity.class, intent).setup().get();
		TextView text = (TextView) ((ScrollView) ((ViewGroup) help.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
		assertEquals(text(R.string.help_text), text.getText().toString());
	}

	@Test
	public void albumShowsTheSavedPicturesNewestFirstOrItsEmptyText() throws Exception {
		MainActivity activity = start();
		click(activity, R.id.myalbum1);
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(MyCreationActivity.class.getName(), intent.getComponent().getClassName());

		ViewGroup list = content(Robolectric.buildActivity(MyCreationActivity.class, intent).setup().get());
		assertEquals(1, list.getChildCount());
		assertEquals(text(R.string.album_empty),
				((TextView) list.getChildAt(0)).getText().toString());

		// Accepting saves the camera's 64-wide landscape JPEG as the newest picture; the 20x10
		// file is dated 1000 ms after the epoch, so it sorts last.
		activity.takePicture();
		click(activity, R.id.btl1s_accept);
		picturesDir().mkdirs();
		File older = new File(picturesDir(), "selfie_1.jpg");
		ByteArrayOutputStream smaller = new ByteArrayOutputStream();
		Bitmap.createBitmap(20, 10, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, smaller);
		Files.write(older.toPath(), smaller.toByteArray());
		older.setLastModified(1000);

		list = content(Robolectric.buildActivity(MyCreationActivity.class, intent).setup().get());
		assertEquals(2, list.getChildCount());
		// Intrinsic widths tell the two apart: 64 for the picture just saved, 20 for the older
		// one.
		assertEquals(64, ((ImageView) list.getChildAt(0)).getDrawable().getIntrinsicWidth());
		assertEquals(20, ((ImageView) list.getChildAt(1)).getDrawable().getIntrinsicWidth());
	}

	@Test
	public void infoButtonShowsNameAndVersionUntilStop() {
		MainActivity activity = start();
		// The flash panel is opened first so the test can see that opening info hides it.
		click(activity, R.id.btl1_camera_flash);
		click(activity, R.id.btl1_info);

		Dialog dialog = ShadowDialog.getLatestDialog();
		assertNotNull(dialog);
		assertTrue(dialog.isShowing());
		assertEquals(android.view.View.GONE, activity.flashPanel.getVisibility());
		assertEquals(text(R.string.app_name),
				shadowOf(dialog).getTitle().toString());
		assertEquals("Version 1.0", ((TextView) ((ViewGroup) dialog.findViewById(android.R.id.content))
				.getChildAt(0)).getText().toString());

		// Stopping MainActivity closes the dialog as well.
		controller.pause().stop();
		assertFalse(dialog.isShowing());
	}
}
