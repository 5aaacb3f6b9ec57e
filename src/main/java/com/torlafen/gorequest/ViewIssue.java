package com.torlafen.gorequest;

import android.app.Activity;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Shows a request's page, or a site button's page, from the URL extra. Opening a tracked request
 * (curId) clears its changed mark; the menu's "New Request" returns START_NEW_ISSUE to the main
 * screen.
 */
public class ViewIssue extends Activity {
	private static final int NEW_ISSUE_ID = 1;
	private static final int START_NEW_ISSUE = 1;

	private GORequestApp ad;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ad = (GORequestApp) getApplication();
		ad.setTitleColor(this);
		setTitle(getIntent().getStringExtra("topic"));
		WebView browser = new WebView(this);
		browser.setWebViewClient(new WebViewClient());
		setContentView(browser);
		String url = getIntent().getStringExtra("URL");
		ad.GOLog("ViewIssue: onCreate: " + url);
		browser.loadUrl(url);
		long curId = getIntent().getLongExtra("curId", 0);
		if (curId != 0) {
			ExistingIssues issues = new ExistingIssues(this);
			issues.clearStatus(curId);
			issues.close();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(0, NEW_ISSUE_ID, 0, "New Request");
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == NEW_ISSUE_ID) {
			setResult(START_NEW_ISSUE);
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
