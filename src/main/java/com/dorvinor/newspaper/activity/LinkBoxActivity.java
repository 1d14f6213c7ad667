package com.dorvinor.newspaper.activity;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.dorvinor.newspaper.R;

/**
 * Shows the web page of the extra "extra_url" inside the app, with a close button.
 */
public class LinkBoxActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		TAG = "LinkBoxActivity";
		setContentView(R.layout.activity_linkbox);
		String url = getIntent().getStringExtra("extra_url");

		((TextView) findViewById(R.id.tv_website_addr)).setText(url);
		WebView wv_linkbox = (WebView) findViewById(R.id.wv_linkbox);
		wv_linkbox.getSettings().setJavaScriptEnabled(true);
		// Links stay in this view instead of opening a browser.
		wv_linkbox.setWebViewClient(new WebViewClient());
		if (url != null) {
			wv_linkbox.loadUrl(url);
		}
		findViewById(R.id.btn_close_website).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
}
