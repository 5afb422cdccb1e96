/*
 * Gives each home-screen widget a list whose rows come from WebViewService, keyed by widget id,
 * then tells the AppWidgetManager the list data changed so the rows are fetched again.
 */
package sg.org.dorsabex.ncc;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.RemoteViews;

// The home-screen widget: its list is filled by WebViewService.
public class DevoWidget extends AppWidgetProvider {
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        for (int appWidgetId : appWidgetIds) {
            Intent intent = new Intent(context, WebViewService.class);
            intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
            // The intent's own URI, extras included, becomes its data; intent matching ignores
            // extras, so without this every widget's adapter intent would look the same and they
            // could share one factory.
            intent.setData(Uri.parse(intent.toUri(Intent.URI_INTENT_SCHEME)));
            RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.daily_devotional);
            views.setRemoteAdapter(R.id.devotional_view, intent);
            appWidgetManager.updateAppWidget(appWidgetId, views);
            appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetId, R.id.devotional_view);
        }
    }
}
