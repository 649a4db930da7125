/*
 * WebView subclass with the two constructors needed to create it in code or inflate it from layout
 * XML, plus an onSavePassword method that returns false.
 */
package com.zenbevia;

import android.content.Context;
import android.os.Message;
import android.util.AttributeSet;
import android.webkit.WebView;

public class AppsBuilderWebViewClass extends WebView {
	public AppsBuilderWebViewClass(Context context) {
		super(context);
	}
	
	public AppsBuilderWebViewClass(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	// Never offers to save passwords
	boolean onSavePassword(String schemePlusHost, String username,
            String password, final Message resumeMsg) {
		return false;
	}
}
