/*
 * Toggles the window's fullscreen flag, which hides the status bar while it is set. Both calls are
 * idempotent and can come in any order.
 */
package smile.voiceselfiecamera;

import android.app.Activity;
import android.view.WindowManager;

public class StatusBarHelper {

	public static void hideStatusBar(Activity activity) {
		activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
	}

	public static void showStatusBar(Activity activity) {
		activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
	}
}
