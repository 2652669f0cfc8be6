/*
 * Shows the help layout without a title bar, sets the help title, and closes when the back button
 * is pressed.
 */
package cn.com.zenvania.cmat.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.TextView;

import cn.com.zenvania.cmat.R;

/** The help screen: the service's notes, tariff and the help text of each function. */
public class Help extends Activity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before setContentView, as Android refuses window features once content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.help);
		TextView title = (TextView) findViewById(R.id.title_value);
		title.setText(R.string.help);
		ImageButton backBtn = (ImageButton) findViewById(R.id.back);
		backBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
}
