/*
 * App-widget provider that re-ensures the refresh schedule on enable, disable and every update,
 * redraws each widget id it is given through WidgetHelper, and removes an instance's stored
 * settings when that widget is deleted.
 */
package cz.cybevex.kalendar;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.os.Bundle;

public class CalendarWidget extends AppWidgetProvider {

    @Override
    public void onEnabled(Context context) {
        WidgetRefreshScheduler.ensureScheduled(context);
    }

    @Override
    public void onDisabled(Context context) {
        WidgetRefreshScheduler.ensureScheduled(context);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        WidgetRefreshScheduler.ensureScheduled(context);
        for (int appWidgetId : appWidgetIds) {
            WidgetHelper.updateAppWidget(context, appWidgetManager, appWidgetId);
        }
    }

    @Override
    public void onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager,
                                          int appWidgetId, Bundle newOptions) {
        // Fires when the host changes this instance's options, such as after a resize; only this
        // one id is redrawn.
        WidgetHelper.updateAppWidget(context, appWidgetManager, appWidgetId);
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        for (int id : appWidgetIds) {
            // Runs once per deleted id, so instances still on screen keep their settings.
            WidgetHelper.deleteInstancePrefs(context, id);
        }
    }
}
