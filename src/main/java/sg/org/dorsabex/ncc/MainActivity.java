/*
 * Hosts a web app in a WebView and connects it to Android features. Links the page tries to open
 * are caught and routed by their scheme prefix: share sends text, invite saves an on-screen view
 * as an image and shares it, and anything else opens outside the app. Page script can also call
 * performTask on the injected JsObject to save and load strings in private preferences, or to
 * share text converted from HTML. Fullscreen video swaps the content view for a black container
 * and back, and an accelerometer listener, active between onResume and onPause, offers a reload
 * when the device is shaken. When storage permission is missing, the invite flow requests it, and
 * the result callback finishes the share.
 */
package sg.org.dorsabex.ncc;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Acts as its own SensorEventListener, so onResume and onPause register and unregister this
 * instance directly.
 */
public class MainActivity extends AppCompatActivity implements SensorEventListener {

    private WebView mWebView;
    /**
     * Text taken from the last share or invite link. It is kept as a field because
     * onRequestPermissionsResult reuses it when it completes an invite after a permission prompt.
     */
    private String phrase;
    private static final String TAG = "MyActivity";

    /**
     * Fullscreen state: mCustomView is non-null only while a custom view is shown.
     * onShowCustomView sets all of these fields, and onHideCustomView clears the view and puts
     * mContentView back.
     */
    private View mCustomView;
    private RelativeLayout mContentView;
    private FrameLayout mCustomViewContainer;
    private WebChromeClient.CustomViewCallback mCustomViewCallback;
    /**
     * Kept as a field so onBackPressed can call onHideCustomView on the same client instance the
     * WebView uses.
     */
    private MyWebChromeClient mWebChromeClient = null;

    //sensors
    private SensorManager mSensorManager;
    /**
     * Starts at 0, and each sensor event sets it to 0.9 times its old value plus the latest change
     * in magnitude, so it acts as a decaying sum.
     */
    private float mAccel; // acceleration apart from gravity
    /**
     * Starts at 0, so the first event gives a delta equal to the whole magnitude, about 9.8 at
     * rest; on its own that stays below the threshold of 15.
     */
    private float mAccelCurrent; // current acceleration including gravity

    private Sensor accelerometerSensor;
    /**
     * True while the reload dialog is open, so further shakes do not stack dialogs; both dialog
     * buttons reset it.
     */
    private boolean shaken;
    /**
     * Set once in onCreate. It guards registration, so a device without an accelerometer never
     * registers the null sensor.
     */
    private boolean isAccelerometerAvailable;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Locks to portrait, either way up as the sensor reports. onShowCustomView allows
        // rotation, and onHideCustomView restores this lock.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        setContentView(R.layout.activity_main);

        mWebView  = findViewById(R.id.web_view);
        mWebChromeClient = new MyWebChromeClient();
        mWebView.setWebChromeClient(mWebChromeClient);
        mWebView.setWebViewClient(new WebViewClient() {

            @SuppressWarnings("deprecation")
            @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                String url = request.getUrl().toString();

                // Splits on the first colon only, so share:a:b gives the prefix share and the
                // payload a:b.
                String[] action = url.split(":", 2);
                if (action[0].equals("share")) {
                    phrase = action[1];
                    // Undoes only two encodings: plus becomes a space and %3A becomes a colon. For
                    // example, Hi+there%3A+now becomes Hi there: now; other percent escapes are
                    // left as they are.
                    phrase = phrase.replace("+", " ").replace("%3A",":");
                    Toast.makeText(getApplicationContext(), "Sharing link", Toast.LENGTH_SHORT).show();
                    Intent sendIntent = new Intent();
                    sendIntent.setAction(Intent.ACTION_SEND);
                    sendIntent.putExtra(Intent.EXTRA_TEXT, phrase);
                    sendIntent.setType("text/plain");
                    // Wrapping the intent in a chooser lets the user pick the target app each
                    // time.
                    startActivity(Intent.createChooser(sendIntent, "Share via"));

                }
                else if(action[0].equals("invite")){
                    phrase = action[1];
                    phrase = phrase.replace("+", " ").replace("%3A",":");

                    try {
                        // Writing needs mounted external storage; otherwise the user only sees a
                        // toast and nothing is written.
                        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                            // Without both storage permissions, the permission request is made
                            // instead and nothing is shared here. If the user grants them,
                            // onRequestPermissionsResult completes the invite using the phrase
                            // stored above.
                            if(checkPermission()){
                                Toast.makeText(getApplicationContext(), "Sharing invite", Toast.LENGTH_SHORT).show();


                                View inviteView=  findViewById(R.id.imageView);
                                // Enabling the drawing cache makes getDrawingCache return a bitmap
                                // of the view as it is currently drawn.
                                inviteView.setDrawingCacheEnabled(true);
                                Bitmap bm=inviteView.getDrawingCache();//get bitmap

                                File storage_dir = Environment.getExternalStorageDirectory();
                                // The file name is fixed, so each invite overwrites the previous
                                // file.
                                File myPath = new File(storage_dir, "invite.png");
                                FileOutputStream fos = new FileOutputStream(myPath);
                                // PNG is lossless, so the quality argument of 100 has no effect on
                                // the output.
                                bm.compress(Bitmap.CompressFormat.PNG, 100, fos);
                                fos.close();
                                Log.i(TAG, "saved");


                                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                                Uri uri = Uri.fromFile(myPath);
                                Log.i(TAG, uri.toString());
                                shareIntent.setType("image/png");
                                // Lets the app chosen to receive the intent read the attached
                                // image URI, which goes with the phrase as the text extra.
                                shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                shareIntent.putExtra(Intent.EXTRA_TEXT, phrase);
                                shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
                                startActivity(Intent.createChooser(shareIntent,
                                        "Share Via"));
                            }
                            else{
                                requestPermission();
                            }
                        } else {
                            Toast.makeText(getApplicationContext(), "Storage Not Available", Toast.LENGTH_SHORT).show();
                        }
                    }

                    catch (Exception e) {
                        // Any failure while writing or sharing is only logged; the user sees
                        // nothing beyond the earlier toast.
                        Log.i(TAG, "error leh " + e);
                        e.printStackTrace();
                    }
                }
                else{
                    Toast.makeText(getApplicationContext(), "Loading link", Toast.LENGTH_SHORT).show();
                    // Any other link leaves the WebView and opens in an external viewer, first
                    // pinned to the package named in setPackage.
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.setPackage("com.android.chrome");
                    try {
                        startActivity(intent);
                    } catch (ActivityNotFoundException ex) {
                        // Chrome browser presumably not installed so allow user to choose instead
                        intent.setPackage(null);
                        startActivity(intent);
                    }
                }
                // Returning true stops the WebView from loading the URL itself, so no clicked link
                // navigates inside it; only explicit loadUrl calls change the page.
                return true;
            }

            // Same routing for platforms that call this string overload. It mirrors the request
            // overload above, so a change to any branch must be made in both.
            @SuppressWarnings("deprecation")
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                String[] action = url.split(":", 2);
                if (action[0].equals("share")) {
                    phrase = action[1];
                    phrase = phrase.replace("+", " ").replace("%3A",":");
                    Toast.makeText(getApplicationContext(), "Sharing link", Toast.LENGTH_SHORT).show();
                    Intent sendIntent = new Intent();
                    sendIntent.setAction(Intent.ACTION_SEND);
                    sendIntent.putExtra(Intent.EXTRA_TEXT, phrase);
                    sendIntent.setType("text/plain");
                    startActivity(Intent.createChooser(sendIntent, "Share via"));

                }
                else if(action[0].equals("invite")){
                    phrase = action[1];
                    phrase = phrase.replace("+", " ").replace("%3A",":");

                    try {
                        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                            if(checkPermission()){
                                Toast.makeText(getApplicationContext(), "Sharing invite", Toast.LENGTH_SHORT).show();


                                View inviteView=  findViewById(R.id.imageView);
                                inviteView.setDrawingCacheEnabled(true);
                                Bitmap bm=inviteView.getDrawingCache();//get bitmap

                                File storage_dir = Environment.getExternalStorageDirectory();
                                File myPath = new File(storage_dir, "invite.png");
                                FileOutputStream fos = new FileOutputStream(myPath);
                                bm.compress(Bitmap.CompressFormat.PNG, 100, fos);
                                // The stream is closed before the URI is shared, so the PNG is
                                // complete when the receiving app reads it.
                                fos.close();
                                Log.i(TAG, "saved");


                                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                                Uri uri = Uri.fromFile(myPath);
                                Log.i(TAG, uri.toString());
                                shareIntent.setType("image/png");
                                shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                shareIntent.putExtra(Intent.EXTRA_TEXT, phrase);
                                shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
                                startActivity(Intent.createChooser(shareIntent,
                                        "Share Via"));
                            }
                            else{
                                requestPermission();
                            }
                        } else {
                            Toast.makeText(getApplicationContext(), "Storage Not Available", Toast.LENGTH_SHORT).show();
                        }
                    }

                    catch (Exception e) {
                        Log.i(TAG, "error leh " + e);
                        e.printStackTrace();
                    }
                }
                else{
                    Toast.makeText(getApplicationContext(), "Loading link", Toast.LENGTH_SHORT).show();
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.setPackage("com.android.chrome");
                    try {
                        startActivity(intent);
                    } catch (ActivityNotFoundException ex) {
                        // Chrome browser presumably not installed so allow user to choose instead
                        intent.setPackage(null);
                        startActivity(intent);
                    }
                }
                // As in the other overload, the WebView never follows a link on its own.
                return true;
            }

            // Runs after every finished load, including the inline error page loaded by
            // onReceivedError.
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                Log.i(TAG, "Load finished");


                // The injected script adds the class Android to the body. After 500 ms it moves
                // the element with id menu below the bottom edge by setting its bottom to minus
                // its own height; for example, a 60 px tall menu gets bottom -60px.
                view.loadUrl("javascript:(function() { " +
                        "var element = document.getElementsByTagName('body')[0];" +
                        "element.className = 'Android';" +
                        "setTimeout(function(){document.getElementById('menu').style.bottom = (0 - document.getElementById('menu').offsetHeight) + \"px\";},500)" +
                        "})()");
                view.setVisibility(View.VISIBLE);
            }

            @RequiresApi(api = Build.VERSION_CODES.M)
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                // Only an unresolved host name replaces the page with the inline message; other
                // errors are printed and passed on unchanged.
                if("net::ERR_NAME_NOT_RESOLVED".equals(String.valueOf(error.getDescription()))){
                    String html = "<br><br><center><h3>Error Loading.<h3><p>Please check internet connection.<p></center>";
                    view.loadData(html, "text/html; charset=utf-8", null);
                }
                System.out.println("WebView Error" + error.getDescription());
                super.onReceivedError(view, request, error);
            }

        });

        // A transparent background lets the layout behind the WebView show through until the page
        // paints.
        mWebView.setBackgroundColor(Color.TRANSPARENT);
        WebSettings webSettings = mWebView.getSettings();
        webSettings.setAllowContentAccess(true);
        webSettings.setPluginState(WebSettings.PluginState.ON);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setLoadWithOverviewMode(true);
        // Every load ignores the cache and fetches from the network, which refreshNow also relies
        // on.
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        // DOM storage is disabled here; performTask offers save and load of strings instead.
        webSettings.setDomStorageEnabled(false);
        webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        webSettings.setSaveFormData(true);

        // Exposes JsObject to page script as window.injection. Only methods marked
        // JavascriptInterface, here performTask, can be called from script.
        mWebView.addJavascriptInterface(new JsObject(this), "injection");
        mWebView.setLayerType(View.LAYER_TYPE_HARDWARE, null);

        mWebView.loadUrl("https://webapp.example/index.html");

        // refresh button
        Button refreshbtn = findViewById(R.id.button_refresh);
        refreshbtn.setOnClickListener(v -> refreshNow());

        // accelerometer
        mSensorManager = (SensorManager)getSystemService(SENSOR_SERVICE);
        // Looks up the default accelerometer. When there is none, the listener is never registered
        // and shake detection stays off.
        if (mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER) != null) {
            accelerometerSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
            isAccelerometerAvailable = true;
            shaken = false;
        } else {
            shaken = false;
            isAccelerometerAvailable = false;
        }

    }

    /**
     * Handles fullscreen requests, such as video, by replacing the activity's content view with a
     * black container that holds the view supplied by the WebView.
     */
    private class MyWebChromeClient extends WebChromeClient {

        /**
         * Shared match-parent parameters, used for both the container and the custom view.
         */
        FrameLayout.LayoutParams LayoutParameters = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        @Override
        public void onShowCustomView(View view, CustomViewCallback callback) {
            // if a view already exists then immediately terminate the new one
            if (mCustomView != null) {
                // Tells the WebView the new view is hidden at once, so only one fullscreen view
                // exists at a time.
                callback.onCustomViewHidden();
                return;
            }

            // Kept so onHideCustomView can put this same layout back.
            mContentView = findViewById(R.id.activity_main);
            mContentView.setVisibility(View.GONE);
            mCustomViewContainer = new FrameLayout(MainActivity.this);
            mCustomViewContainer.setLayoutParams(LayoutParameters);
            mCustomViewContainer.setBackgroundResource(android.R.color.black);
            view.setLayoutParams(LayoutParameters);
            mCustomViewContainer.addView(view);
            mCustomView = view;
            mCustomViewCallback = callback;
            mCustomViewContainer.setVisibility(View.VISIBLE);
            // Replacing the content view takes the normal layout off screen rather than covering
            // it, so it must be restored explicitly on hide.
            setContentView(mCustomViewContainer);
            // Allows rotation while in fullscreen.
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        }

        @Override
        public void onHideCustomView() {
            // Returns when no custom view is shown, so calling it again after hiding does nothing.
            if (mCustomView == null) {
                return;
            } else {
                // Pause the mCustomView in the webview. Without this the video will continue to play background noise.
                mWebView.loadUrl("javascript:pauseVid()");
                // Hide the custom view.
                mCustomView.setVisibility(View.GONE);
                // Remove the custom view from its container.
                mCustomViewContainer.removeView(mCustomView);
                // Clearing the field marks fullscreen as ended for both onShowCustomView and
                // onBackPressed.
                mCustomView = null;
                mCustomViewContainer.setVisibility(View.GONE);
                // Tells the WebView that its custom view is gone.
                mCustomViewCallback.onCustomViewHidden();
                // Show the webview based on the mContentView.
                mContentView.setVisibility(View.VISIBLE);
                // Restoring the saved layout brings the WebView back on screen; the next line
                // locks orientation to portrait again.
                setContentView(mContentView);
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
            }
        }
    }

    // make android funcs available to js
    class JsObject {
        Context mContext;

        JsObject(Context c) {
            mContext = c;
        }

        /**
         * Called from page script on a WebView background thread, not the UI thread. It returns a
         * string in every case. load returns the value stored under param1, or Empty if there is
         * none. save stores param2 under param1. share sends param2, converted from HTML to plain
         * text, with param1 as an optional subject. Any other task returns unknown.
         */
        @JavascriptInterface
        public String performTask(String task, String param1, String param2) {
            switch(task) {
                case "load":
                    // Pairs live in the private AppCache preferences file, which both load and
                    // save use.
                    SharedPreferences settings = getSharedPreferences("AppCache", MODE_PRIVATE);
                    return settings.getString(param1, "Empty");
                case "save":
                    SharedPreferences.Editor editor = getSharedPreferences("AppCache", MODE_PRIVATE).edit();
                    editor.putString(param1, param2);
                    // apply writes asynchronously, so the success string comes back before the
                    // value reaches disk, though a following load already sees it.
                    editor.apply();
                    return "saved successfully";
                case "share":
                    Intent share = new Intent(Intent.ACTION_SEND);
                    share.setType("text/plain");
                    // An empty subject is left out of the intent.
                    if(param1.length() > 0)
                        share.putExtra(Intent.EXTRA_SUBJECT, param1);
                    // Both branches strip markup to plain text; for example, <b>Hi</b> becomes Hi.
                    // The flag form exists only from API 24.
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        //for android sdk 24 and up
                        share.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(param2, Html.FROM_HTML_MODE_LEGACY).toString());
                    } else {
                        //for android sdk 23 and below
                        share.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(param2).toString());
                    }
                    startActivity(Intent.createChooser(share, "Share Via"));
                    return "sharing";
                default:
                    return "unknown";
            }
        }
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        float x = event.values[0];
        float y = event.values[1];
        float z = event.values[2];
        float mAccelLast = mAccelCurrent;
        // Magnitude of the acceleration vector; for example, readings of 0, 0 and 9.8 give 9.8.
        mAccelCurrent = (float) Math.sqrt(x * x + y * y + z * z);
        float delta = mAccelCurrent - mAccelLast;
        // Decays by 0.9 per event, so a single jolt fades while repeated jolts add up. For
        // example, deltas of 8 and then 9 give 8 and then 16.2, which crosses 15.
        mAccel = mAccel * 0.9f + delta;
        // shaken blocks a second dialog until the first one is answered.
        if (mAccel > 15 && !shaken) {
            Log.i(TAG, "detect shake");
            shaken = true;
            AlertDialog alertDialog = new AlertDialog.Builder(MainActivity.this).create();

            alertDialog.setTitle("Alert");
            alertDialog.setMessage("Reload Data?");
            // Neither back nor a tap outside closes the dialog, so shaken is reset only through a
            // button.
            alertDialog.setCancelable(false);
            alertDialog.setCanceledOnTouchOutside(false);
            alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "NO",(dialog, which) -> {
                dialog.dismiss();
                shaken = false;
            });

            alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "YES",(dialog, which) -> {
                dialog.dismiss();
                shaken = false;
                Toast.makeText(getApplicationContext(), "Reloading Data.", Toast.LENGTH_SHORT).show();
                // Reloads the current page, unlike the refresh button, which clears data and loads
                // the start page.
                mWebView.reload();
            });
            alertDialog.show();
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
        // events only; ignore this method
    }

    @Override
    protected void onResume() {
        // The listener is active only while the activity is in the foreground; onPause unregisters
        // it.
        super.onResume();
        // start listening
            if(isAccelerometerAvailable)
                mSensorManager.registerListener(this, accelerometerSensor,
                        SensorManager.SENSOR_DELAY_NORMAL);
    }

    @Override
    protected void onPause() {
        // stop listening
        if(isAccelerometerAvailable)
            mSensorManager.unregisterListener(this);
        // Unregistering before super.onPause stops sensor events once the activity pauses.
        super.onPause();
    }

    //check permissions
    private static final int REQUEST_EXTERNAL_STORAGE = 1;
    /**
     * Asks for both storage permissions under REQUEST_EXTERNAL_STORAGE. The answer arrives in
     * onRequestPermissionsResult, which reads the results in this same order: write first, then
     * read.
     */
    private void requestPermission() {

        ActivityCompat.requestPermissions(this,
                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE,Manifest.permission.READ_EXTERNAL_STORAGE},
                REQUEST_EXTERNAL_STORAGE );

    }

    /**
     * Clears the cache, form data, history and remembered SSL choices, then loads the start page
     * again.
     */
    public void refreshNow(){
        mWebView.clearCache(true);
        mWebView.clearFormData();
        mWebView.clearHistory();
        mWebView.clearSslPreferences();
        mWebView.loadUrl("https://webapp.example/index.html");
    }


    // if video being viewed, return from fullscreen
    @Override
    public void onBackPressed() {
        // Back first leaves fullscreen, then steps back through WebView history, and only after
        // that falls through to the default behaviour.
        if (mCustomView != null) {
            mWebChromeClient.onHideCustomView();
        } else if ( mWebView.canGoBack()) {
            mWebView.goBack();
        } else {
            super.onBackPressed();
        }
    }


    /**
     * True only when both the write and read storage permissions are granted.
     */
    private boolean checkPermission() {
        int result = ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE);
        int result1 = ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.READ_EXTERNAL_STORAGE);
        return result == PackageManager.PERMISSION_GRANTED && result1 == PackageManager.PERMISSION_GRANTED;
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Handles only this request code; an empty result array is ignored.
        if (requestCode == REQUEST_EXTERNAL_STORAGE && grantResults.length > 0) {
            boolean writePermission = grantResults[0] == PackageManager.PERMISSION_GRANTED;
            boolean readPermission = grantResults[1] == PackageManager.PERMISSION_GRANTED;

            // Completes the invite with the stored phrase, but saves it as invite.jpg in JPEG
            // format, whereas the link handlers save a PNG.
            if (writePermission && readPermission) {
                try {
                    Toast.makeText(getApplicationContext(), "Permission granted, Preparing invite.", Toast.LENGTH_SHORT).show();
                    View inviteView=  findViewById(R.id.imageView);
                    inviteView.setDrawingCacheEnabled(true);
                    Bitmap bm=inviteView.getDrawingCache();//get bitmap


                    File storage_dir = Environment.getExternalStorageDirectory();
                    File myPath = new File(storage_dir, "invite.jpg");
                    FileOutputStream out = new FileOutputStream(myPath);
                    // JPEG at quality 100, the highest setting, which keeps the image as close to
                    // the screen as the format allows.
                    bm.compress(Bitmap.CompressFormat.JPEG, 100, out);

                    out.close();
                    Log.i(TAG, "saved");


                    Intent shareIntent = new Intent(Intent.ACTION_SEND);
                    Uri uri = Uri.fromFile(myPath);
                    Log.i(TAG, uri.toString());
                    shareIntent.setType("image/jpeg");
                    shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    shareIntent.putExtra(Intent.EXTRA_TEXT, phrase);
                    shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
                    startActivity(Intent.createChooser(shareIntent, "Share Via"));

                }
                catch (Exception e) {
                    // As in the link handlers, failures here are only logged.
                    Log.i(TAG, "error leh " + e);
                    e.printStackTrace();
                }
            } else {
                Toast.makeText(getApplicationContext(),"Permission denied, Unable to prepare invite.", Toast.LENGTH_SHORT).show();
                // The explanation dialog appears only when the system reports that a rationale
                // should be shown, which is not the case after the user has chosen not to be asked
                // again.
                if(shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE) || shouldShowRequestPermissionRationale(Manifest.permission.READ_EXTERNAL_STORAGE)){
                    AlertDialog alertDialog = new AlertDialog.Builder(MainActivity.this).create();

                    alertDialog.setTitle("Alert");
                    alertDialog.setMessage("Both READ and WRITE permissions need to be granted to prepare invite for sending");
                    alertDialog.setCancelable(false);
                    alertDialog.setCanceledOnTouchOutside(false);
                    alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "Stop",(dialog, which) -> dialog.dismiss());

                    alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "Change Permission",(dialog, which) -> {
                        dialog.dismiss();
                        // Asks again with the same code, so a grant returns to this method and
                        // completes the invite.
                        requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE,Manifest.permission.READ_EXTERNAL_STORAGE},REQUEST_EXTERNAL_STORAGE);
                    });
                    alertDialog.show();
                }

            }
        }
    }
}
