/*
 * Shows three agreement checkboxes and finishes with RESULT_OK only when all three are set, and
 * with RESULT_CANCELED otherwise. Each checkbox image and its label share one listener, which
 * flips a boolean and calls refreshUI to redraw all three images from those booleans. Each link
 * text opens ZalrivioPolicyActivity with a development or live address, chosen by
 * IEngine.isDebuggable.
 */
package com.zalrivio.android.client.RTS;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalrivio.android.igame.view.IEngine;

/* ============================================================================== 
 * Checkbox to conduct the personal information consent form.
 * Open the web browser with the external URL respectively.
 * ==============================================================================
 */
public class ConsentActivity extends Activity {

	/**
	 * The DEV_ addresses are used when IEngine.isDebuggable is true, and the LIVE_ addresses are
	 * used otherwise.
	 */
	public static final String DEV_EULA = "http://dev.portal.example/app/eula.do";
	public static final String DEV_PRIVACY_POLICY = "http://dev.portal.example/app/privacy.do";
	public static final String DEV_TERMS_OF_SERVICE = "http://dev.portal.example/app/termsOfService.do";
	public static final String LIVE_EULA = "http://www.portal.example/eula.do";
	public static final String LIVE_PRIVACY_POLICY = "http://www.portal.example/privacy.do";
	public static final String LIVE_TERMS_OF_SERVICE = "http://www.portal.example/termsOfService.do";

	/**
	 * All three are set to false in onCreate and are not saved, so they reset whenever the
	 * activity is created again.
	 */
	private boolean checked0, checked1, checked2; // states of checkbox for policy
	private ImageView checkButton0, checkButton1, checkButton2;
	private TextView checkText0, checkText1, checkText2, moreText0, moreText1, moreText2;
	private Button buttonOK, buttonCancel;

	/**
	 * Shared by the checkbox image and its label, so tapping either one toggles the same state.
	 */
	private View.OnClickListener mOnCheckListener0 = new View.OnClickListener() {
		public void onClick(View v) {
			checked0 = !checked0;
			refreshUI();
		}
	};

	private View.OnClickListener mOnCheckListener1 = new View.OnClickListener() {
		public void onClick(View v) {
			checked1 = !checked1;
			refreshUI();
		}
	};

	private View.OnClickListener mOnCheckListener2 = new View.OnClickListener() {
		public void onClick(View v) {
			checked2 = !checked2;
			refreshUI();
		}
	};
	
	// button press ok to conduct the consent form.
	private View.OnClickListener mOnAgreeListener = new View.OnClickListener() {
		public void onClick(View v) {
			// All three must be set. If any one is unset, a dialog is shown instead of finishing.
			if (checked0 && checked1 && checked2) {
				setResult(RESULT_OK);
				finish();
			} else {
				AlertDialog.Builder builder = new AlertDialog.Builder(ConsentActivity.this);
				builder.setTitle(
						"Collection and use of personal information")
						.setMessage(
								"You need to agree to proceed. Are you sure you want to accept?")
						.setIcon(R.drawable.icon)
						.setCancelable(false)
						.setPositiveButton("Confirm",
								new DialogInterface.OnClickListener() {

									public void onClick(
											DialogInterface dialog,
											int whichButton) {
										// Confirm checks all three boxes and redraws them but does
										// not finish, so the user must press OK again to return
										// RESULT_OK.
										checked0 = true;
										checked1 = true;
										checked2 = true;
										refreshUI();
									}
								})
						// Button2 [Cancel]
						.setNegativeButton("Cancel",
								null);
				builder.show();
			}
		}
	};

	// cancel the consent form.
	private View.OnClickListener mOnDisagreeListener = new View.OnClickListener() {
		public void onClick(View v) {
			// Reports the cancel to the calling activity and closes.
			setResult(RESULT_CANCELED);
			finish();
		}
	};

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout must be set before the findViewById calls below, or they find no views.
		setContentView(R.layout.consent);

		// Terms of service group: checkbox image, label and link text.
		checked0 = false;
		checkButton0 = (ImageView) getWindow().findViewById(R.id.agreeCheckButton0);
		checkButton0.setOnClickListener(mOnCheckListener0);
		checkText0 = (TextView) getWindow().findViewById(R.id.agreeCheckText0);
		checkText0.setOnClickListener(mOnCheckListener0);
		moreText0 = (TextView) getWindow().findViewById(R.id.id_terms_of_service_text);
		moreText0.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (IEngine.isDebuggable == true) {
					// for DEV
					showWebBrowserFirst(ConsentActivity.DEV_TERMS_OF_SERVICE);
				} else {
					// for LIVE
					showWebBrowserFirst(ConsentActivity.LIVE_TERMS_OF_SERVICE);
				}
			}
		});
		
		// EULA group, wired the same way as the first group.
		checked1 = false;
		checkButton1 = (ImageView) getWindow().findViewById(R.id.agreeCheckButton1);
		checkButton1.setOnClickListener(mOnCheckListener1);
		checkText1 = (TextView) getWindow().findViewById(R.id.agreeCheckText1);
		checkText1.setOnClickListener(mOnCheckListener1);
		moreText1 = (TextView) getWindow().findViewById(R.id.id_eula_text);
		moreText1.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (IEngine.isDebuggable == true) {
					// for DEV
					showWebBrowserFirst(ConsentActivity.DEV_EULA);
				} else {
					// for LIVE
					showWebBrowserFirst(ConsentActivity.LIVE_EULA);
				}
			}
		});

		// Privacy policy group, wired the same way again.
		checked2 = false;
		checkButton2 = (ImageView) getWindow().findViewById(R.id.agreeCheckButton2);
		checkButton2.setOnClickListener(mOnCheckListener2);
		checkText2 = (TextView) getWindow().findViewById(R.id.agreeCheckText2);
		checkText2.setOnClickListener(mOnCheckListener2);
		moreText2 = (TextView) getWindow().findViewById(R.id.id_provicy_policy_text);
		moreText2.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (IEngine.isDebuggable == true) {
					// for DEV
					showWebBrowserFirst(ConsentActivity.DEV_PRIVACY_POLICY);
				} else {
					// for LIVE
					showWebBrowserFirst(ConsentActivity.LIVE_PRIVACY_POLICY);
				}
			}
		});

		// OK runs the all-checked test, and Cancel finishes at once with RESULT_CANCELED.
		buttonOK = (Button) getWindow().findViewById(R.id.bottomButtonOK);
		buttonOK.setOnClickListener(mOnAgreeListener);
		buttonCancel = (Button) getWindow().findViewById(R.id.bottomButtonCancel);
		buttonCancel.setOnClickListener(mOnDisagreeListener);
	}
	
	/*
	 * open a web viewing by ZalrivioPolicyActivity
	 * the web address will be <_url>
	 */
	private void showWebBrowserFirst(String _url) {
		// ZalrivioPolicyActivity reads the address from the WEB_URL extra, so the key must match
		// on both sides.
		Intent i = new Intent(this, ZalrivioPolicyActivity.class);
		i.putExtra("WEB_URL", _url);
		startActivityForResult(i, 3000);
	}
	
	/*
	 * update the display of the checbox
	 */
	private void refreshUI() {
		// Each image shows the selected drawable when its box is checked and the normal one
		// otherwise. All three images are redrawn on every call, even if only one changed.
		if (checked0) {
			checkButton0.setBackgroundResource(R.drawable.checkbox_s);
		} else {
			checkButton0.setBackgroundResource(R.drawable.checkbox_n);
		}
		
		if (checked1) {
			checkButton1.setBackgroundResource(R.drawable.checkbox_s);
		} else {
			checkButton1.setBackgroundResource(R.drawable.checkbox_n);
		}
		
		if (checked2) {
			checkButton2.setBackgroundResource(R.drawable.checkbox_s);
		} else {
			checkButton2.setBackgroundResource(R.drawable.checkbox_n);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Presets RESULT_CANCELED on every resume, including after returning from the policy
		// viewer. As a result, leaving by any path other than a successful OK, such as the back
		// key, reports a cancel.
		setResult(RESULT_CANCELED);
	}

	// Override of Activity method
	@Override
	public void onPause() {
		super.onPause();
	}

	// Override of Activity method
	@Override
	public void onDestroy() {
		super.onDestroy();
	}

}
