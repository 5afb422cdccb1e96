package sg.org.dorsabex.ncc;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.widget.ImageView;
import android.widget.RemoteViewsAdapter;
import android.widget.RemoteViewsService;
import android.widget.TextView;
import android.webkit.WebView;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.util.ReflectionHelpers;

/**
 * Starts the app in the Robolectric host: `mvn -q test -Dtest=Start`.
 * Does the launcher's part (starts the launcher activity and prints its screen) and the home
 * screen's part (adds the widget, binds its service and prints the widget's text).
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> launcher =
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().visible().get();
        WebView webView = activity.findViewById(R.id.web_view);
        Button refresh = activity.findViewById(R.id.button_refresh);
        ImageView image = activity.findViewById(R.id.imageView);
        System.out.println("Screen: " + launcher.getSimpleName());
        System.out.println("  web view: " + shadowOf(webView).getLastLoadedUrl());
        System.out.println("  button: " + refresh.getText());
        System.out.println("  image: " + image.getWidth() + "x" + image.getHeight());

        RemoteViewsService.RemoteViewsFactory factory = addWidget(app);
        factory.onDataSetChanged();
        TextView text = factory.getViewAt(0).apply(app, null).findViewById(R.id.devo_text);
        System.out.println("Widget:\n" + text.getText());
    }

    // The home screen's part: adds the widget, lets the provider update it and binds the service
    // from the provider's adapter intent.
    static RemoteViewsService.RemoteViewsFactory addWidget(Application app) throws Exception {
        ShadowAppWidgetManager home = shadowOf(AppWidgetManager.getInstance(app));
        home.setAlwaysRecreateViewsDuringUpdate(true); // apply in a host view, as a launcher does
        int widgetId = home.createWidget(DevoWidget.class, R.layout.daily_devotional);
        RemoteViewsAdapter adapter = ReflectionHelpers.getField(
                home.getViewFor(widgetId).findViewById(R.id.devotional_view), "mRemoteAdapter");
        Intent serviceIntent = adapter.getRemoteViewsServiceIntent();
        RemoteViewsService service = (RemoteViewsService) Robolectric.buildService(
                Class.forName(serviceIntent.getComponent().getClassName()).asSubclass(RemoteViewsService.class),
                serviceIntent).create().get();
        RemoteViewsService.RemoteViewsFactory factory = service.onGetViewFactory(serviceIntent);
        factory.onCreate();
        return factory;
    }
}
