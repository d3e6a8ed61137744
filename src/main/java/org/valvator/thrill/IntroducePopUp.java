/*
 * Shows a screen with no title bar that asks for a name, with the soft keyboard kept hidden when
 * it opens. Pressing OK with an empty field shows a toast; otherwise the text is stored in the
 * static nameText and the activity finishes with RESULT_OK, handing back the intent that launched
 * it.
 */
package org.valvator.thrill;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

public class IntroducePopUp extends Activity {
	Button okButton;
	TextView tvTitle;
	static String nameText;
	String tag = "TH: IntroducePopUp";
	EditText thName;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		setContentView(R.layout.introduce_popup);

		tvTitle = (TextView) findViewById(R.id.inst);
		tvTitle.setTypeface(CommonAppData.appFont);
		// edittext
		thName = (EditText) findViewById(R.id.name);
		thName.setTypeface(CommonAppData.appFont);

		okButton = (Button) findViewById(R.id.ok_pass);
		okButton.setTypeface(CommonAppData.appFont);

		okButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Only an exactly empty field is refused; text made only of spaces is accepted.
				if (thName.getText().toString().equalsIgnoreCase("")) {
					Toast.makeText(getApplicationContext(), "Empty Name",
							Toast.LENGTH_SHORT).show();
				} else {
					nameText = thName.getText().toString();
					set_result(true);
				}
			}
		});
	}

	/**
	 * Both branches hand back the launching intent unchanged and only the result code differs; the
	 * name travels through nameText, not the intent.
	 */
	public void set_result(boolean val) {
		if (val) {
			Intent resultData = getIntent();
			setResult(Activity.RESULT_OK, resultData);
			finish();
		} else {
			Intent resultData = getIntent();
			setResult(Activity.RESULT_CANCELED, resultData);
			finish();
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		Log.v("info", "RDA: App verify password onStop");

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.v("info", "RDA: App verify password onDestroy");
	}
}
