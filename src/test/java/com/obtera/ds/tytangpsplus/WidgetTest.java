/*
 * Drives the home screen widget through Robolectric's app widget shadow. A widget is created for
 * WidgetProvider and its configure activity is run. Every click goes through the provider's
 * broadcast, which starts WidgetUpdateService, and the tests then start that service by hand from
 * the recorded intent. WidgetProvider.lastThrottleTime is reset to 0 before each click that must
 * get through, because clicks close together are dropped. The second test also runs
 * WidgetJobService once and expects it to finish and schedule the next refresh.
 */
package com.obtera.ds.tytangpsplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.job.JobScheduler;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAppWidgetManager;

import java.time.Duration;

import backend.BackendServer;

public class WidgetTest extends AppTest {
    /**
     * Set by loginAndAddWidget; title and click need both fields, so it must run first.
     */
    ShadowAppWidgetManager widgets;
    int widgetId;

    /** Logs in, then the home screen gets the widget: its host binds it and runs its configure activity. */
    void loginAndAddWidget() {
        login().findViewById(R.id.imageView_button4_Cars).performClick();   // the list loads, the only car becomes active
        waitFor(MainActivity::hasActiveVehicleId);
        widgets = shadowOf(AppWidgetManager.getInstance(context));
        // createWidget binds a widget of the provider with that layout and returns its id.
        widgetId = widgets.createWidget(WidgetProvider.class, R.layout.widget_layout);
        Activity configure = Robolectric.buildActivity(WidgetConfigureActivity.class,
                new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId)).setup().get();
        // A configure activity must finish with RESULT_OK for the host to keep the widget.
        assertTrue(configure.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(configure).getResultCode());
        runStartedService();   // action_WIDGET_GET_VEHICLES: the list loads and the widget shows it
        waitFor(() -> title().contains("Audi"));
    }

    String title() {
        return ((TextView) widgets.getViewFor(widgetId).findViewById(R.id.widget_textView_title)).getText().toString();
    }

    /** Clicks a widget button: its pending intent's broadcast goes to WidgetProvider. */
    void click(int id) {
        widgets.getViewFor(widgetId).findViewById(id).performClick();
        // Advances the main looper 100 ms so the posted broadcast reaches the provider and any
        // service it starts is recorded.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    void runStartedService() {
        // Each call consumes one recorded start, so calls must match the app's starts one for one.
        // It fails if nothing was started.
        Intent intent = shadowOf((Application) context).getNextStartedService();
        assertNotNull(intent);
        Robolectric.buildService(WidgetUpdateService.class, intent).create().startCommand(0, 1);
    }

    @Test
    public void widgetShowsActiveVehicleAndItsButtonsLockAndUnlock() {
        BackendServer.Vehicle car = server.addVehicle(EMAIL, "GT101", "Audi", "WX 1234");
        loginAndAddWidget();

        // Zero makes this click count as the first in a while, so it is not throttled.
        WidgetProvider.lastThrottleTime = 0;
        click(R.id.widget_button_lock);
        runStartedService();
        waitFor(() -> car.armed);
        click(R.id.widget_button_unlock);   // within 2 s: throttled, no service
        assertNull(shadowOf((Application) context).getNextStartedService());

        WidgetProvider.lastThrottleTime = 0;
        click(R.id.widget_button_unlock);
        runStartedService();
        waitFor(() -> !car.armed);
    }

    @Test
    public void displayClickOpensTheAppAndTheJobRefreshesTheWidget() {
        server.addVehicle(EMAIL, "GT101", "Audi", "WX 1234");
        loginAndAddWidget();

        WidgetProvider.lastThrottleTime = 0;
        click(R.id.linearLayout_widget_display);
        runStartedService();
        Intent app = shadowOf((Application) context).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), app.getComponent().getClassName());
        // Starting an activity from outside an activity requires NEW_TASK.
        assertTrue((app.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        JobScheduler jobs = context.getSystemService(JobScheduler.class);
        // Cleared so the pending job checked below can only come from this run of onStartJob.
        jobs.cancelAll();
        WidgetJobService job = Robolectric.buildService(WidgetJobService.class).create().get();
        job.onStartJob(null);
        assertTrue(shadowOf(job).getIsJobFinished());
        assertNotNull(shadowOf(jobs).getPendingJob(13701));   // the next refresh in 5 s
        assertEquals(View.VISIBLE, widgets.getViewFor(widgetId).findViewById(R.id.widget_relativelayout_lock).getVisibility());
    }
}
