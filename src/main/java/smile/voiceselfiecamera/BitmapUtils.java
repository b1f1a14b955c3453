/*
 * Converts dp to pixels, decodes an image from a URI at a reduced size, and mirrors or rotates
 * bitmaps. decodeScaled reads the URI twice through decode: the first pass reads only the bounds
 * and picks a power-of-two sample size, and the second pass decodes the pixels at that sample. The
 * result of transform can be the source bitmap itself, so callers must compare identities before
 * recycling.
 */
package smile.voiceselfiecamera;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;

import java.io.IOException;
import java.io.InputStream;

public class BitmapUtils {

	public static int dpToPx(int dp, Context context) {
		// Rounds instead of truncating: 3 dp at density 2.625 is 7.875, so it gives 8 px.
		return Math.round(dp * context.getResources().getDisplayMetrics().density);
	}

	/**
	 * Decodes the picture sampled down by powers of two while it stays at least width wide, and
	 * further while its pixels would take more than an eighth of the memory class. Returns null
	 * when it cannot be read or decoded.
	 */
	public static Bitmap decodeScaled(int memoryClassMb, Uri uri, Context context, int width,
									  Bitmap.Config config) {
		ContentResolver resolver = context.getContentResolver();

		try {
			BitmapFactory.Options options = new BitmapFactory.Options();
			// This pass fills only outWidth and outHeight, so the sample is chosen before any
			// pixels are allocated.
			options.inJustDecodeBounds = true;
			decode(resolver, uri, options);

			if (options.outWidth <= 0 || options.outHeight <= 0) {
				return null;
			}

			int sample = 1;
			// One eighth of the memory class, in bytes: a memory class of 64 allows 8388608 bytes.
			long maxBytes = memoryClassMb * 1024L * 1024L / 8;

			// Every pixel is counted as 4 bytes, whatever config is. Example: a 4000x3000 picture,
			// width 480 and memory class 64. Halving goes on while the halved width stays at least
			// 480, giving samples 2, 4 and 8 (500 wide). At 16 the width would be 250, so the loop
			// stops. 500*375*4 = 750000 is below 8388608, so the sample ends at 8.
			while (options.outWidth / (sample * 2) >= width
					|| 4L * (options.outWidth / sample) * (options.outHeight / sample) > maxBytes) {
				sample *= 2;
			}

			// New options drop inJustDecodeBounds from the first pass, and decode opens a fresh
			// stream because the first one was already read and closed.
			options = new BitmapFactory.Options();
			options.inSampleSize = sample;
			options.inPreferredConfig = config;
			return decode(resolver, uri, options);
		} catch (IOException | OutOfMemoryError e) {
			return null;
		}
	}

	private static Bitmap decode(ContentResolver resolver, Uri uri, BitmapFactory.Options options)
			throws IOException {
		// try-with-resources closes the stream after each pass, whether decoding succeeds or
		// throws.
		try (InputStream in = resolver.openInputStream(uri)) {
			return BitmapFactory.decodeStream(in, null, options);
		}
	}

	/**
	 * Mirrors the bitmap horizontally when asked, then rotates it by rotation degrees. The source
	 * is recycled when asked and a new bitmap was made.
	 */
	public static Bitmap transform(Bitmap source, int rotation, boolean mirror,
								   boolean recycleSource) {
		if (source == null || (rotation == 0 && !mirror)) {
			return source;
		}

		Matrix matrix = new Matrix();

		if (mirror) {
			// postRotate is applied after this scale, so the image is mirrored first and turned
			// second.
			matrix.postScale(-1.0F, 1.0F);
		}

		matrix.postRotate(rotation);
		Bitmap result = Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(),
				matrix, true);

		// createBitmap can hand back the source itself, and recycling it then would return a
		// recycled bitmap.
		if (recycleSource && result != source) {
			source.recycle();
		}

		return result;
	}
}
