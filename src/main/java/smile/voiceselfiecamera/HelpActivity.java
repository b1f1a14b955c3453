/*
 * Shows the help string in a scroll view, built in code. It has 16 dp of padding on every side,
 * converted to pixels through BitmapUtils.dpToPx.
 */
package smile.voiceselfiecamera;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ScrollView;
import android.widget.TextView;

public class HelpActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		TextView helpText = new TextView(this);
		helpText.setText(R.string.help_text);
		// Without a unit, setTextSize uses scaled pixels, so 18 follows the user's font size
		// setting.
		helpText.setTextSize(18);
		helpText.setPadding(BitmapUtils.dpToPx(16, this), BitmapUtils.dpToPx(16, this),
				BitmapUtils.dpToPx(16, this), BitmapUtils.dpToPx(16, this));
		ScrollView scrollView = new ScrollView(this);
		scrollView.addView(helpText);
		setContentView(scrollView);
	}
}
