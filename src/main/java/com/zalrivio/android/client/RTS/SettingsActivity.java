package com.zalrivio.android.client.RTS;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.TextView;

import com.zalrivio.android.client.Data.Option;
import com.zalrivio.android.client.Network.License;

/* ==============================================================================
 * Settings screen opened from the options menu. A tester enters the tester code
 * and presses Done: the right code accepts test mode, any other code turns it off.
 * Leaving with Back keeps the current mode.
 * ==============================================================================
 */
public class SettingsActivity extends Activity {

	/**
	 * MD5 (as License.generateMd5 writes it) of the tester code.
	 */
	private static final String TESTER_CODE_MD5 = "3ADBB63DA5F7F1691C9670A4573A3254";

	/**
	 * Read by RTSGameActivity when this activity returns, whatever its result.
	 */
	private static boolean accepted = false;

	private EditText testerCode;

	private TextView.OnEditorActionListener mOnDoneListener = new TextView.OnEditorActionListener() {
		public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
			accepted = License.generateMd5(testerCode.getText().toString()).equals(TESTER_CODE_MD5);
			setResult(accepted ? RESULT_OK : RESULT_CANCELED);
			finish();
			return true;
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.settings);

		// The caller turns test mode off whenever this returns false, so start from the current
		// mode.
		accepted = Option.sharedOption.testEnabled;

		testerCode = (EditText) findViewById(R.id.tester_code);
		testerCode.setOnEditorActionListener(mOnDoneListener);
	}

	public static boolean debugSettingsAccepted() {
		return accepted;
	}
}
