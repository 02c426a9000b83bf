/*
 * Gives the widget host a GridRemoteViewsFactory built on the application context for each
 * request.
 */
package csir.cmore.saw;

import android.content.Intent;
import android.widget.RemoteViewsService;

public class GridWidgetService extends RemoteViewsService {
    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent) {
        return new GridRemoteViewsFactory(this.getApplicationContext(), intent);
    }
}
