/*
 * Follows a picture from takePicture through review. JpegCamera answers synchronously, so the
 * saved file, the upright capturedBitmap and the review panel can be checked right after the call.
 * Then accept, cancel or print act on the picture, failures return to live preview, and two starts
 * with ACTION_IMAGE_CAPTURE check the answer given to another app. Print runs by calling the
 * adapter that PrintShadow kept, as a print service would.
 */
package smile.voiceselfiecamera;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.CancellationSignal;
import android.os.Parcel;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.provider.MediaStore;
import android.view.View;

import org.junit.Test;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * A picture taken, under review, then kept, discarded or printed; and the camera for other apps.
 * The camera hands over a 64x48 landscape JPEG, red left, blue right: upright it is 48x64.
 */
public class ReviewTest extends PhoneTest {

	/**
	 * The bounds are loose because JPEG compression shifts the pure red and blue slightly.
	 */
	static boolean isRed(int color) {
		return Color.red(color) > 200 && Color.blue(color) < 60;
	}

	@Test
	public void takenPictureIsSavedShownAndKept() throws Exception {
		MainActivity activity = start();
		activity.takePicture();

		File picture = activity.capturedFile;
		assertEquals(picturesDir(), picture.getParentFile());
		assertTrue(picture.getName().matches("selfie_\\d+\\.jpg"));
		// The file holds the camera's bytes unchanged; only the bitmap shown is turned.
		assertArrayEquals(JpegCamera.jpeg, Files.readAllBytes(picture.toPath()));
		assertEquals(48, activity.capturedBitmap.getWidth());
		assertEquals(64, activity.capturedBitmap.getHeight());
		// Back camera: turning the landscape picture upright puts its red left half at the top, so
		// (24, 4) is red and (24, 60) is not.
		assertTrue(isRed(activity.capturedBitmap.getPixel(24, 4)));
		assertFalse(isRed(activity.capturedBitmap.getPixel(24, 60)));
		assertEquals(View.VISIBLE, activity.sharePanel.getVisibility());
		assertEquals(View.GONE, activity.waitPanel.getVisibility());

		click(activity, R.id.btl1s_accept);
		assertEquals(text(R.string.successful_store_to_sd) + picture, ShadowToast.getTextOfLatestToast());
		assertTrue(picture.exists());
		assertNull(activity.capturedBitmap);
		assertEquals(View.GONE, activity.sharePanel.getVisibility());
		assertTrue(shadowOf(activity.camera).isPreviewing());
		// The scan runs in the background, and its end closes the connection
		assertEquals(picture.getAbsolutePath(), activity.scanPath);

		// The scan ends on another thread, so the test polls up to 100 times 50 ms, five seconds
		// in all, for the disconnect.
		for (int i = 0; i < 100 && activity.mediaScanner.isConnected(); i++) {
			Thread.sleep(50);
		}

		assertFalse(activity.mediaScanner.isConnected());
	}

	@Test
	public void frontCameraPictureIsMirroredAndCancelDeletesIt() {
		MainActivity.cameraFacing = 1;
		MainActivity activity = start();
		activity.takePicture();
		File picture = activity.capturedFile;
		// The front camera's picture is also mirrored, so the red ends up at the bottom.
		assertFalse(isRed(activity.capturedBitmap.getPixel(24, 4)));
		assertTrue(isRed(activity.capturedBitmap.getPixel(24, 60)));

		click(activity, R.id.btl1s_cancel);
		assertFalse(picture.exists());
		assertEquals(View.GONE, activity.sharePanel.getVisibility());
		assertEquals(View.VISIBLE, activity.cameraIcon.getVisibility());
		assertTrue(shadowOf(activity.camera).isPreviewing());
	}

	@Test
	public void unreadablePictureOrNoFolderReturnsToLivePreview() throws Exception {
		MainActivity activity = start();
		// An empty JPEG can't be decoded; the app reports it with the not-enough-memory text and
		// goes back to preview.
		JpegCamera.jpeg = new byte[0];
		activity.takePicture();
		assertEquals(text(R.string.error_not_enough_memory), ShadowToast.getTextOfLatestToast());
		assertEquals(View.GONE, activity.waitPanel.getVisibility());
		assertEquals(View.GONE, activity.sharePanel.getVisibility());
		assertTrue(shadowOf(activity.camera).isPreviewing());
		// The controls still respond after the failure.
		click(activity, R.id.btl1_camera_flash);
		assertEquals(View.VISIBLE, activity.flashPanel.getVisibility());

		// A path under a plain file can never become a folder, so the pictures folder can't be
		// made.
		File notAFolder = File.createTempFile("storage", ".file");
		ShadowEnvironment.setExternalStorageDirectory(new File(notAFolder, "sd").toPath());
		activity.takePicture();
		assertEquals(text(R.string.external_storage_error), ShadowToast.getTextOfLatestToast());
		assertEquals(View.GONE, activity.waitPanel.getVisibility());
		assertTrue(shadowOf(activity.camera).isPreviewing());
	}

	@Test
	public void printWritesTheReviewedPictureOnOnePdfPage() throws Exception {
		MainActivity activity = start();
		activity.takePicture();
		click(activity, R.id.btl1s_print);

		// A4 at 300 dpi with no margins; the layout reports a single page.
		PrintAttributes attributes = new PrintAttributes.Builder()
				.setMediaSize(PrintAttributes.MediaSize.ISO_A4)
				.setResolution(new PrintAttributes.Resolution("300", "300 dpi", 300, 300))
				.setMinMargins(PrintAttributes.Margins.NO_MARGINS).build();
		int[] pageCount = {0};
		PrintShadow.adapter.onLayout(null, attributes, new CancellationSignal(),
				new PrintDocumentAdapter.LayoutResultCallback() {
					@Override
					public void onLayoutFinished(PrintDocumentInfo info, boolean changed) {
						pageCount[0] = info.getPageCount();
					}
				}, null);
		assertEquals(1, pageCount[0]);

		// The adapter writes to this file through a read-write descriptor and reports the pages it
		// wrote.
		File pdf = File.createTempFile("print", ".pdf");
		PageRange[] written = new PageRange[1];
		PrintShadow.adapter.onWrite(new PageRange[]{PageRange.ALL_PAGES},
				ParcelFileDescriptor.open(pdf, ParcelFileDescriptor.MODE_READ_WRITE), new CancellationSignal(),
				new PrintDocumentAdapter.WriteResultCallback() {
					@Override
					public void onWriteFinished(PageRange[] pages) {
						written[0] = pages[0];
					}
				});
		assertEquals(PageRange.ALL_PAGES, written[0]);

		// The file is read as ISO-8859-1 so that every byte maps to one char and the binary image
		// data can't break the string checks.
		String document = new String(Files.readAllBytes(pdf.toPath()), StandardCharsets.ISO_8859_1);
		assertTrue(document.startsWith("%PDF-"));
		assertTrue(document.contains("/Count 1"));
		// ISO_A4 is 8270 x 11690 mils; at 72 points an inch that is 8.27*72 = 595.44 by 11.69*72 =
		// 841.68. The embedded image is the 48x64 reviewed bitmap.
		assertTrue(document.contains("/MediaBox [0 0 595.44 841.68]"));
		assertTrue(document.contains("/Width 48 /Height 64"));
		assertTrue(document.endsWith("%%EOF\n"));
	}

	@Test
	public void captureForAnotherAppWritesToItsUriOrReturnsTheBitmap() throws Exception {
		File output = File.createTempFile("output", ".jpg");
		// With EXTRA_OUTPUT the picture goes to the caller's file: share and print are hidden, and
		// accept writes an upright JPEG there, sets RESULT_OK and finishes.
		MainActivity activity = start(new Intent(MediaStore.ACTION_IMAGE_CAPTURE)
				.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(output)));
		activity.takePicture();
		assertEquals(View.GONE, activity.findViewById(R.id.btl1s_share).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.btl1s_print).getVisibility());

		click(activity, R.id.btl1s_accept);
		byte[] jpeg = Files.readAllBytes(output.toPath());
		Bitmap written = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
		assertEquals(48, written.getWidth());
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		assertTrue(activity.isFinishing());

		// Without an output URI the result carries the upright bitmap as the data extra.
		activity = start(new Intent(MediaStore.ACTION_IMAGE_CAPTURE));
		activity.takePicture();
		click(activity, R.id.btl1s_accept);
		Bitmap data = shadowOf(activity).getResultIntent().getParcelableExtra("data");
		assertEquals(64, data.getHeight());
		// Parcelling the result intent shows that the bitmap extra can be written out.
		Parcel parcel = Parcel.obtain();
		shadowOf(activity).getResultIntent().writeToParcel(parcel, 0); // as finish hands it to the caller
		parcel.recycle();
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
	}
}
