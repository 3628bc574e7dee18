/*
 * Shows one web page whose URL and title travel as Intent extras built by newIntent.
 */
package com.dormefen.videoclip.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.dormefen.videoclip.R;

/**
 * Shows a web page under the title bar. The back button comes from BaseActivity.
 */
public class WebViewActivity extends BaseActivity {

	private static final String EXTRA_URL = "web_url";
	private static final String EXTRA_TITLE = "web_title";

	private WebView webView;

	/**
	 * Both extras may be null; getStringExtra then returns null for them in initContent.
	 */
	public static Intent newIntent(Context context, String url, String title) {
		Intent intent = new Intent(context, WebViewActivity.class);
		intent.putExtra(EXTRA_URL, url);
		intent.putExtra(EXTRA_TITLE, title);
		return intent;
	}

	@Override
	public void initContent(Bundle savedInstanceState) {
		// The layout must be set before the findViewById calls below, which would otherwise return
		// null.
		setContentView(R.layout.activity_web_view);
		TextView titleText = (TextView) findViewById(R.id.id_title_text);
		titleText.setText(getIntent().getStringExtra(EXTRA_TITLE));
		webView = (WebView) findViewById(R.id.web_view);
		webView.loadUrl(getIntent().getStringExtra(EXTRA_URL));
	}

	@Override
	public void setListeners() {
		// Links open inside this view instead of handing the page to a browser. Set in the same
		// onCreate as loadUrl, before any navigation callback can run.
		webView.setWebViewClient(new WebViewClient());
	}
}
