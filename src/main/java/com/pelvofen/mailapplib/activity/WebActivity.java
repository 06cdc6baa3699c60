/*
 * Shows the page named by the intent's "url" extra in a WebView, with an optional subtitle, and
 * the action bar's Up item closes the screen.
 */
package com.pelvofen.mailapplib.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.webkit.WebView;

import androidx.appcompat.app.ActionBar;

import core.mail.app.Ids;
import core.mail.app.Layouts;
import core.mail.app.activity.BaseActivity;

public class WebActivity extends BaseActivity
{

	private void closeWeb()
	{
		finish();
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(Layouts.activity_web);

        final ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);

		final WebView webView = (WebView) findViewById(Ids.wbv);

		final Intent intent = getIntent();

		// The subtitle is set only when the extra is present; otherwise the action bar keeps none.
		if (intent.hasExtra("subtitle"))
		{
	        actionBar.setSubtitle(intent.getStringExtra("subtitle"));
		}

		// The page is loaded once, at creation.
		webView.loadUrl(intent.getStringExtra("url"));
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
			// Up finishes this activity instead of navigating to a parent; other menu items fall
			// through to the base handler.
			case android.R.id.home:
				closeWeb();
				return true;
		}

		return super.onOptionsItemSelected(item);
	}

}
