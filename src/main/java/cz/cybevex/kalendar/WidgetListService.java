/*
 * Creates a WidgetListFactory per request, passing the intent that carries the widget ID.
 */
package cz.cybevex.kalendar;

import android.content.Intent;
import android.widget.RemoteViewsService;

public class WidgetListService extends RemoteViewsService {
    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent) {
        return new WidgetListFactory(getApplicationContext(), intent);
    }
}
