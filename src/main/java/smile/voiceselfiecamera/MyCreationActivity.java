/*
 * Builds the album screen in code. It lists the picture folder on external storage, sorts the
 * files and adds one decoded thumbnail per file to a vertical list inside a scroll view.
 */
package smile.voiceselfiecamera;

import android.app.Activity;
import android.app.ActivityManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.File;
import java.util.Arrays;

/**
 * The album: the pictures saved in dirForPictures as thumbnails, newest first, or a line of text
 * when there are none.
 */
public class MyCreationActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LinearLayout list = new LinearLayout(this);
		list.setOrientation(LinearLayout.VERTICAL);
		File[] pictures = new File(Environment.getExternalStorageDirectory(),
				getString(R.string.dirForPictures)).listFiles();

		// listFiles gives null when the folder is missing or cannot be read. That case shows the
		// same empty text as an empty folder.
		if (pictures == null || pictures.length == 0) {
			TextView emptyText = new TextView(this);
			emptyText.setText(R.string.album_empty);
			list.addView(emptyText);
		} else {
			// Comparing second before first sorts in descending order of modification time.
			Arrays.sort(pictures, (first, second) -> Long.compare(second.lastModified(), first.lastModified()));
			// Read once and passed to every decode. Each thumbnail's pixel bytes are capped at an
			// eighth of it.
			int memoryClassMb = ((ActivityManager) getSystemService(ACTIVITY_SERVICE)).getMemoryClass();

			for (File picture : pictures) {
				ImageView thumbnail = new ImageView(this);
				thumbnail.setAdjustViewBounds(true);
				thumbnail.setPadding(0, 0, 0, BitmapUtils.dpToPx(8, this));
				// Each picture is sampled down toward 160 dp wide in RGB_565. A file that fails to
				// decode gives null, so its ImageView stays empty but still takes its padding.
				thumbnail.setImageBitmap(BitmapUtils.decodeScaled(memoryClassMb, Uri.fromFile(picture),
						this, BitmapUtils.dpToPx(160, this), Bitmap.Config.RGB_565));
				list.addView(thumbnail);
			}
		}

		ScrollView scrollView = new ScrollView(this);
		scrollView.addView(list);
		setContentView(scrollView);
	}
}
