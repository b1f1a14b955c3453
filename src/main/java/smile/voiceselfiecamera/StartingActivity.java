/*
 * Builds its only view, the button, in code. Each tap starts a new MainActivity without finishing
 * this activity.
 */
package smile.voiceselfiecamera;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

/**
 * The launcher screen: one Start button that opens the camera.
 */
public class StartingActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Button startButton = new Button(this);
		startButton.setText(R.string.start);
		startButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				startActivity(new Intent(StartingActivity.this, MainActivity.class));
			}
		});
		setContentView(startButton);
	}
}
