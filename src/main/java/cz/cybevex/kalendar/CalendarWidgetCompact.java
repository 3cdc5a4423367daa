/*
 * Second app-widget provider whose callbacks match CalendarWidget one for one: the refresh
 * schedule is re-ensured on enable, disable and update, each given id is redrawn through
 * WidgetHelper, and settings stored for a deleted instance are removed.
 */
package cz.cybevex.kalendar;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.os.Bundle;

public class CalendarWidgetCompact extends AppWidgetProvider {

    @Override
    public void onEnabled(Context context) {
        WidgetRefreshScheduler.ensureScheduled(context);
    }

    @Override
    public void onDisabled(Context context) {
        WidgetRefreshScheduler.ensureScheduled(context);
    }

    @Override
    public void onUpdate(Context context,
                         AppWidgetManager appWidgetManager,
                         int[] appWidgetIds) {
        // The schedule is re-ensured on every update broadcast, not only when the first instance
        // is enabled.
        WidgetRefreshScheduler.ensureScheduled(context);
        for (int appWidgetId : appWidgetIds) {
            WidgetHelper.updateAppWidget(context, appWidgetManager, appWidgetId);
        }
    }

    @Override
    public void onAppWidgetOptionsChanged(Context context,
                                          AppWidgetManager appWidgetManager,
                                          int appWidgetId,
                                          Bundle newOptions) {
        // Only the instance whose options changed, for example by resizing, is redrawn.
        WidgetHelper.updateAppWidget(context, appWidgetManager, appWidgetId);
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        for (int id : appWidgetIds) {
            // Each deleted id has its stored settings removed; the other instances keep theirs.
            WidgetHelper.deleteInstancePrefs(context, id);
        }
    }
}
