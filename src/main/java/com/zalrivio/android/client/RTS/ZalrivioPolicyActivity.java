/*
 * Shows a single web page in a WebView with refresh and close buttons. The address comes from the
 * WEB_URL extra set by the caller. The views and buttons are wired once in onCreate. The page is
 * loaded from the intent on every onResume, so each return to this activity loads the address
 * again.
 */
package com.zalrivio.android.client.RTS;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

public class ZalrivioPolicyActivity extends Activity{

	private Button mBtnRefresh,
						mBtnClose;

	private WebView mWebView;
	private String mWebURL;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.efs_custom_webbrowser);

		// set parameters
		mWebView = (WebView) findViewById(R.id.custom_webbrowser_webview);
		WebSettings settings = mWebView.getSettings();
		// JavaScript is enabled for every page loaded here.
		settings.setJavaScriptEnabled(true);

		mBtnRefresh = (Button) findViewById(R.id.custom_webbrowser_refreshbtn);
		mBtnRefresh.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				mWebView.reload();
			}
		});

		mBtnClose = (Button) findViewById(R.id.custom_webbrowser_closebtn);
		mBtnClose.setTextColor(Color.WHITE);
		mBtnClose.setText(R.string.genesis_close_btn);
		mBtnClose.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				finish();
			}
		});
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();

		// read the URL
		mWebURL = getIntent().getStringExtra("WEB_URL");

		// Setting any WebViewClient keeps followed links inside this WebView instead of handing
		// them to another app.
		mWebView.setWebViewClient(new WebViewClient() {
	        public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
            }
        });
		mWebView.loadUrl(mWebURL);
	}
}
