/*
 * Overriding connection() is enough, because both inherited callbacks reach the connection only
 * through it.
 */
package smile.voiceselfiecamera;

import android.media.MediaScannerConnection;

/**
 * The scan client of scanFile: the same work on the connection mediaScanner.
 */
class ScanFileClient extends MediaScanClient {

	ScanFileClient(MainActivity activity) {
		super(activity);
	}

	@Override
	MediaScannerConnection connection() {
		return activity.mediaScanner;
	}
}
