/*
 * Drives MainActivity under Robolectric through the callbacks the platform would call. open()
 * registers an accelerometer and launches the activity before each test. Events then go to the
 * WebView's client and chrome client, the JavaScript bridge, the sensor listener and the
 * permission callback. Results are read back from shadows: toasts, dialogs, started intents and
 * loaded URLs. Helpers build fake requests and errors, and idle() runs work that clicks post to
 * the main looper.
 */
package sg.org.dorsabex.ncc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Proxy;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Permission results are passed in this order. The request test compares the requested count
     * to this length.
     */
    private static final String[] STORAGE = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};
    private SensorManager sensors;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private WebView webView;

    @Before
    public void open() {
        sensors = RuntimeEnvironment.getApplication().getSystemService(SensorManager.class);
        // Added before the activity is built, so the activity finds a default accelerometer to
        // listen to.
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        // setup() runs the activity through create, start and resume; visible() attaches its
        // window so isShown() gives real answers.
        controller = Robolectric.buildActivity(MainActivity.class, launch).setup().visible();
        activity = controller.get();
        webView = activity.findViewById(R.id.web_view);
    }

    private WebViewClient client() {
        return shadowOf(webView).getWebViewClient();
    }

    // A main-frame request as the WebView hands it to its client.
    private WebResourceRequest request(String url) {
        // The proxy answers getUrl with the parsed URL and every other method with TRUE, so the
        // request reads as main-frame with a gesture. Only getUrl and the boolean getters may be
        // used on it.
        return (WebResourceRequest) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{WebResourceRequest.class},
                (proxy, method, args) -> method.getName().equals("getUrl") ? Uri.parse(url) : Boolean.TRUE);
    }

    private void link(String url) {
        // True means the client handled the link itself instead of letting the WebView load it.
        assertTrue(client().shouldOverrideUrlLoading(webView, request(url)));
    }

    private Intent chosen() {
        // getNextStartedActivity takes the intent off the queue, so each call reads the next
        // started activity.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return chooser;
    }

    private void error(String description) {
        // The error code is fixed at ERROR_HOST_LOOKUP; only the description changes between
        // calls.
        client().onReceivedError(webView, request("https://webapp.example/index.html"), new WebResourceError() {
            public int getErrorCode() { return WebViewClient.ERROR_HOST_LOOKUP; }
            public CharSequence getDescription() { return description; }
        });
    }

    @Test
    public void opensTheWebAppAndInjectsTheScriptWhenThePageFinishes() {
        assertEquals("https://webapp.example/index.html", shadowOf(webView).getLastLoadedUrl());
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        assertTrue(shadowOf(webView).getJavascriptInterface("injection") instanceof MainActivity.JsObject);
        // Hidden first, so the last assertion proves that onPageFinished makes the WebView visible
        // again.
        webView.setVisibility(View.INVISIBLE);
        client().onPageFinished(webView, "https://webapp.example/index.html");
        // The injected script is loaded as a javascript: URL, so it becomes the last loaded URL.
        assertTrue(shadowOf(webView).getLastLoadedUrl().startsWith("javascript:(function() { "));
        assertEquals(View.VISIBLE, webView.getVisibility());
    }

    @Test
    public void onlyANameErrorShowsTheOfflinePage() {
        error("net::ERR_CONNECTION_REFUSED");
        // A refused connection loads nothing. Only the name-resolution error loads the offline
        // page as data.
        assertNull(shadowOf(webView).getLastLoadData());
        error("net::ERR_NAME_NOT_RESOLVED");
        assertTrue(shadowOf(webView).getLastLoadData().data.contains("Error Loading.<h3><p>Please check internet connection."));
    }

    @Test
    public void refreshClearsAndReloads() {
        client().onPageFinished(webView, "https://webapp.example/index.html");
        activity.findViewById(R.id.button_refresh).performClick();
        // The click posts its work to the main looper, and idle() runs it before the checks.
        idle();
        assertTrue(shadowOf(webView).wasClearCacheCalled() && shadowOf(webView).wasClearHistoryCalled());
        assertEquals("https://webapp.example/index.html", shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void shareLinkSharesItsText() {
        // The text after "share:" is URL-decoded: "+" becomes a space and "%3A" becomes ":".
        link("share:Join+us+at+10%3A30");
        assertEquals("Sharing link", ShadowToast.getTextOfLatestToast());
        Intent chooser = chosen();
        assertEquals("Share via", chooser.getStringExtra(Intent.EXTRA_TITLE));
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        assertEquals("Join us at 10:30", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void inviteWithPermissionSavesAndSharesTheImage() {
        // With storage mounted and both permissions already granted, the invite is saved and
        // shared at once, with no request.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(STORAGE);
        link("invite:Come+to+church");
        File saved = new File(Environment.getExternalStorageDirectory(), "invite.png");
        assertTrue(saved.length() > 0);
        Intent send = chosen().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("image/png", send.getType());
        assertEquals("Come to church", send.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals(Uri.fromFile(saved), send.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void inviteWithoutStorageOrPermission() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        link("invite:Come");
        assertEquals("Storage Not Available", ShadowToast.getTextOfLatestToast());
        // With storage unmounted the activity stops at the toast and asks for no permission.
        assertNull(shadowOf(activity).getLastRequestedPermission());

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        link("invite:Come");
        // Request code 1 is the code the other tests pass to onRequestPermissionsResult.
        assertEquals(1, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertEquals(STORAGE.length, shadowOf(activity).getLastRequestedPermission().requestedPermissions.length);
    }

    @Test
    public void grantedPermissionMakesTheInvite() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        link("invite:Come+along");
        activity.onRequestPermissionsResult(1, STORAGE, new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        // The file saved after a granted result is invite.jpg. The path where permission is
        // already held saves invite.png.
        File saved = new File(Environment.getExternalStorageDirectory(), "invite.jpg");
        assertTrue(saved.length() > 0);
        Intent send = chosen().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Come along", send.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals(Uri.fromFile(saved), send.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void deniedPermissionExplainsAndCanAskAgain() {
        // With a rationale allowed for the first permission, a denial shows the toast and a dialog
        // whose positive button asks again.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE[0], true);
        activity.onRequestPermissionsResult(1, STORAGE, new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED});
        assertEquals("Permission denied, Unable to prepare invite.", ShadowToast.getTextOfLatestToast());
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(dialog.isShowing());
        assertEquals(1, shadowOf(activity).getLastRequestedPermission().requestCode);

        // The second denial raises the dialog again; its negative button only dismisses it.
        activity.onRequestPermissionsResult(1, STORAGE, new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void otherLinksOpenInChrome() {
        link("https://example.org/events");
        assertEquals("Loading link", ShadowToast.getTextOfLatestToast());
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // The link is first aimed at Chrome by package.
        assertEquals("com.android.chrome", view.getPackage());
        assertEquals("https://example.org/events", view.getDataString());
    }

    @Test
    public void withoutChromeAnyBrowserOpensTheLink() {
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "org.example.browser";
        browser.activityInfo.name = "org.example.browser.Browser";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_VIEW, Uri.parse("https://example.org/events")), browser);
        // Robolectric now fails any start that no activity resolves, so the Chrome intent fails.
        // The test expects a second intent with no package, which the registered browser resolves.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        link("https://example.org/events");
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals("https://example.org/events", view.getDataString());
        assertNull(view.getPackage());
    }

    @Test
    public void bridgeSavesLoadsSharesAndRejectsUnknownTasks() {
        // Fetched under "injection", the name the activity registers it with.
        MainActivity.JsObject bridge = (MainActivity.JsObject) shadowOf(webView).getJavascriptInterface("injection");
        // A key that was never saved loads as "Empty".
        assertEquals("Empty", bridge.performTask("load", "name", ""));
        bridge.performTask("save", "name", "Mary");
        assertEquals("Mary", bridge.performTask("load", "name", ""));
        // Saves go to the "AppCache" preferences in mode 0 (private).
        assertEquals("Mary", activity.getSharedPreferences("AppCache", 0).getString("name", null));

        assertEquals("sharing", bridge.performTask("share", "Verse", "<b>Love</b> is patient"));
        Intent send = chosen().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Verse", send.getStringExtra(Intent.EXTRA_SUBJECT));
        // The HTML tags are stripped from the shared text, and the second argument becomes the
        // subject.
        assertEquals("Love is patient", send.getStringExtra(Intent.EXTRA_TEXT));
        bridge.performTask("share", "", "Hi");
        // An empty subject leaves EXTRA_SUBJECT out of the intent.
        assertFalse(((Intent) chosen().getParcelableExtra(Intent.EXTRA_INTENT)).hasExtra(Intent.EXTRA_SUBJECT));

        // Any task name the bridge does not know returns "unknown".
        assertEquals("unknown", bridge.performTask("dance", "", ""));
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void shake(float z) {
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)).setValues(new float[]{0, 0, z}).build());
    }

    @Test
    public void shakeAsksToReload() {
        assertTrue(shadowOf(sensors).hasListener(activity));
        // 9.8 is about gravity at rest and asks nothing, while 40 prompts, so the shake threshold
        // lies between them.
        shake(9.8f);
        assertNull(ShadowAlertDialog.getLatestDialog());
        shake(40f);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("Reload Data?", shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("Reloading Data.", ShadowToast.getTextOfLatestToast());
        assertEquals(1, shadowOf(webView).getReloadInvocations());

        shake(0f);
        shake(60f);
        AlertDialog again = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // The second prompt is dismissed with the negative button, so the reload count stays at 1.
        again.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertFalse(again.isShowing());
        assertEquals(1, shadowOf(webView).getReloadInvocations());

        controller.pause();
        // Pausing removes the listener, so shakes in the background are not received.
        assertFalse(shadowOf(sensors).hasListener(activity));
    }

    @Test
    public void fullScreenVideoAndBack() {
        View video = new View(activity);
        // A one-element array lets the lambda record the hide, since lambdas can only capture
        // effectively final locals.
        boolean[] hidden = {false};
        shadowOf(webView).getWebChromeClient().onShowCustomView(video, () -> hidden[0] = true);
        assertTrue(video.isShown());
        assertFalse(webView.isShown());

        // While a custom view is shown, back hides it through the callback and shows the WebView
        // again.
        activity.onBackPressed();
        assertTrue(hidden[0]);
        assertTrue(webView.isShown());

        shadowOf(webView).setCanGoBack(true);
        activity.onBackPressed();
        // With history, back goes back in the WebView; without it, the activity finishes.
        assertEquals(1, shadowOf(webView).getGoBackInvocations());

        shadowOf(webView).setCanGoBack(false);
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }
}
