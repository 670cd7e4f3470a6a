/*
 * Relays a page's loading to the owning WebViewBridge: a page start shows its progress bar and a
 * page finish hides it.
 */
package com.solnotec.texas;

import android.graphics.Bitmap;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Shows the popup's progress bar while a page loads.
 */
public class WebViewBridgeClient extends WebViewClient {
	/**
	 * Must be set before any page loads, since both callbacks call through it.
	 */
	public WebViewBridge context;

	@Override
	public void onPageStarted(WebView view, String url, Bitmap favicon) {
		super.onPageStarted(view, url, favicon);
		context.showProgress();
	}

	@Override
	public void onPageFinished(WebView view, String url) {
		super.onPageFinished(view, url);
		context.hideProgress();
	}
}
