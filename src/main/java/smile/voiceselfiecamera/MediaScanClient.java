/*
 * A scan callback that reads its path and connection from MainActivity when called. The activity
 * must therefore set scanPath and the connection before connecting.
 */
package smile.voiceselfiecamera;

import android.media.MediaScannerConnection;
import android.net.Uri;

/**
 * Scans scanPath once its connection, mediaScannerA, is made, and disconnects when the scan is
 * done.
 */
class MediaScanClient implements MediaScannerConnection.MediaScannerConnectionClient {
	final MainActivity activity;

	MediaScanClient(MainActivity activity) {
		this.activity = activity;
	}

	/**
	 * Both callbacks reach the connection only through this method, which lets a subclass switch
	 * connections.
	 */
	MediaScannerConnection connection() {
		return activity.mediaScannerA;
	}

	@Override
	public void onMediaScannerConnected() {
		connection().scanFile(activity.scanPath, null);
	}

	@Override
	public void onScanCompleted(String path, Uri uri) {
		connection().disconnect();
	}
}
