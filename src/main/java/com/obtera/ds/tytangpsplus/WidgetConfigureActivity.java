/*
 * Completes widget setup at once with no screen of its own. It reads the widget ID from the
 * launching intent, pushes the base layout, reports success and asks the update service to fetch
 * vehicles.
 */
package com.obtera.ds.tytangpsplus;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Bundle;
import android.widget.RemoteViews;

public class WidgetConfigureActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Logger.logDebug(MainActivity.LOG_TAG, "WidgetConfigureActivity onCreate()");
		Bundle extras = getIntent().getExtras();
		int mAppWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;
		if(extras != null)
			mAppWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
		Logger.logDebug(MainActivity.LOG_TAG, "WidgetConfigureActivity onCreate() appWidgetId:"+mAppWidgetId);
		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(this);
		RemoteViews views = new RemoteViews(this.getPackageName(), R.layout.widget_layout);
		// With no ID in the extras, this targets INVALID_APPWIDGET_ID.
		appWidgetManager.updateAppWidget(mAppWidgetId, views);

		Intent resultValue = new Intent();
		resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
		// The host keeps the widget only if RESULT_OK comes back with its ID.
		setResult(RESULT_OK, resultValue);
		startService(new Intent(this, WidgetUpdateService.class).setAction("com.obtera.ds.tytangpsplus.action_WIDGET_GET_VEHICLES"));
		finish();
	}
}
