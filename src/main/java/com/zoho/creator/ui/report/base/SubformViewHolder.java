/*
 * Holds the root view of a subform item plus an optional text view and web view, and switches
 * which child is visible. Showing either child also makes the root visible again.
 */
package com.zoho.creator.ui.report.base;

import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.zoho.creator.ui.base.ZCCustomTextView;

public class SubformViewHolder {
	public ViewGroup rootView;
	public ZCCustomTextView textView;
	public WebView webView;
	
	public SubformViewHolder(ViewGroup rootView) {
		this.rootView = rootView;
	}
	
	public void setTextView(ZCCustomTextView textView) {
		this.textView = textView;
	}
	
	public ZCCustomTextView getTextView() {
		return textView;
	}
	
	/**
	 * webView has no setter and must be assigned directly; a child that is null is simply skipped.
	 */
	public void showWebview() {		
		if (webView != null) {
			webView.setVisibility(View.VISIBLE);
		}
		
		if (textView != null) {
			textView.setVisibility(View.GONE);
		}
		showView();
	}
	
	public void showTextView() {
		
		if (webView != null) {
			webView.setVisibility(View.GONE);
		}
		
		if (textView != null) {	
			textView.setVisibility(View.VISIBLE);
		}
		showView();
	}
	
	/**
	 * rootView is set only by the constructor and must be non-null for show and hide to work.
	 */
	public void showView() {
		rootView.setVisibility(View.VISIBLE);
	}
	
	public void hideView() {
		rootView.setVisibility(View.GONE);
	}

}
