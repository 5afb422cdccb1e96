/*
 * Supplies an app widget's collection view with one row that shows a daily devotional fetched over
 * HTTP. The host gets a factory from onGetViewFactory, calls onDataSetChanged to download the feed
 * and store formatted HTML in the content field, then calls getViewAt to render that field into
 * the single row. Until a load finishes, content is empty and the row reads "Loading..."; when the
 * stream or the feed markup is missing, a fixed unable-to-load message is stored instead.
 */
package newcreation.org.sg.ncc;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Build;
import android.text.Html;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import sg.org.dorsabex.ncc.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class WebViewService extends RemoteViewsService {

    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent) {
        // Each call builds a new factory, so every factory keeps its own content field.
        return new WebViewItemFactory(getApplicationContext(), intent);
    }

    /**
     * The inner class is non-static, so each factory keeps a reference to its enclosing service.
     */
    class WebViewItemFactory implements RemoteViewsFactory {
        /**
         * Stored in content like any loaded text, so getViewAt renders it through Html.fromHtml.
         */
        private static final String UNABLE_TO_LOAD = "<h6 style=\"text-align:center;\"><font color=#777777>Unable to load.<br />Not connected to internet.</font></h6>";
        /**
         * Empty means nothing is loaded yet. After any run of onDataSetChanged that reaches a
         * return or the end, it holds either UNABLE_TO_LOAD or text with the notice appended, so
         * it is never empty again.
         */
        private String content;

        private Context context;

        private int appWidgetId;

        WebViewItemFactory(Context context, Intent intent){
            this.context = context;
            // Falls back to INVALID_APPWIDGET_ID when the intent carries no widget id.
            appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
            content = "";
        }

        public void onCreate() {

        }

        /**
         * A single row, whose id from getItemId is 0.
         */
        public int getCount() {
            return 1;
        }

        public long getItemId(int position) {
            return position;
        }

        public boolean hasStableIds() {
            return true;
        }

        /**
         * RemoteViewsFactory lets this method do slow work synchronously, so the blocking download
         * and parse run here rather than in getViewAt.
         */
        @Override
        public void onDataSetChanged() {
            System.out.println("load from data set change");
            URL url = null;
            try {
                url = new URL("http://www.church-feed.example/feeds/daily-devotional/");
            } catch (MalformedURLException e) {
                System.out.println("something wrong");
                e.printStackTrace();
            }
            HttpURLConnection conn = null;
            try {
                conn = (HttpURLConnection) url.openConnection();
            } catch (IOException e) {
                System.out.println("something wrong");
                e.printStackTrace();
            }
            // Follow a redirect if the server sends one
            String redirectUrlString = conn.getHeaderField("Location");
            // Reading the header makes the connection send the request. Only one redirect is
            // followed: the second connection's own Location header is not checked.
            if (redirectUrlString != null) {
                URL redirectUrl = null;
                conn.disconnect();
                try {
                    redirectUrl = new URL(redirectUrlString);
                    conn = (HttpURLConnection) redirectUrl.openConnection();
                } catch (IOException e) {
                    conn.disconnect();
                    System.out.println("something wrong");
                    e.printStackTrace();
                }
            }
            BufferedReader in = null;
            try {
                in = new BufferedReader(new InputStreamReader(conn.getInputStream()));
            } catch (IOException e) {
                conn.disconnect();
                System.out.println("something wrong");
                e.printStackTrace();
            }
            // Offline or an error status leaves no stream to read.
            if (in == null) {
                this.content = UNABLE_TO_LOAD;
                return;
            }
            String inputLine;
            // This local builder shadows the content field, so the field is set only through
            // this.content.
            StringBuilder content = new StringBuilder();
            try {
                // Each line gets its newline back, so data keeps the body's line structure for the
                // substring search.
                while ((inputLine = in.readLine()) != null) {
                    content.append(inputLine + "\n");
                }
            } catch (IOException e) {
                conn.disconnect();
                System.out.println("something wrong");
                e.printStackTrace();
            }
            String data = content.toString();
            conn.disconnect();
            try {
                in.close();
            } catch (IOException e) {
                System.out.println("something wrong");
                e.printStackTrace();
            }
            // Take the description of the first feed item and unescape its HTML; a page without
            // them, or a read cut short, gets the unable-to-load text.
            if (data.indexOf("<item>") < 0 || data.indexOf("</item>") < 0) {
                this.content = UNABLE_TO_LOAD;
                return;
            }
            // Both indexOf calls find first occurrences, so only the first item is used. For
            // example, "<rss><item><description>X</description></item>" gives firstEntry
            // "<description>X</description>" and then desc "X".
            String firstEntry = data.substring(data.indexOf("<item>") + "<item>".length(), data.indexOf("</item>"));
            if (firstEntry.indexOf("<description>") < 0 || firstEntry.indexOf("</description>") < 0) {
                this.content = UNABLE_TO_LOAD;
                return;
            }
            String desc = firstEntry.substring(firstEntry.indexOf("<description>") + "<description>".length(), firstEntry.indexOf("</description>"));
            String text;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                // The description holds escaped markup, so decoding it and calling toString yields
                // real tags as plain text. For example, "&lt;h2&gt;" becomes "<h2>", which the
                // replace calls below can match.
                text = Html.fromHtml(desc, Html.FROM_HTML_MODE_LEGACY).toString();

            } else {
                text = Html.fromHtml(desc).toString();

            }
            System.out.println(text);
            // Rewrites the feed's tags into ones Html.fromHtml can style in a TextView: headings
            // get a colour and blockquotes become bold paragraphs.
            text = text.replace("<h2>","<h1 style=\"margin-bottom:-30px\"><font color=#286f73>").replace("</h2>","</font></h1>");
            text = text.replace("<blockquote>","<p><b>").replace("</blockquote>","</b></p>");
            // The closing italic is added only where a span is followed by " </b>", meaning verse
            // text inside a blockquote after the previous line's rewrite.
            text = text.replace("<span class=\"verse-text\">","<span class=\"verse-text\"><i>").replace("</span> </b>","</i></span> </b>");
            // Removes the empty quote placeholders and their wrapper divs. Any wrapper left behind
            // after a bare paragraph is removed is caught by the "<div class=\"website\"> </div>"
            // replacement.
            text = text.replace(" <div class=\"website\"> <p class=\"quoteRight\">&nbsp;</p></div>","");
            text = text.replace(" <div class=\"website\"> <p class=\"quoteLeft\">&nbsp;</p></div> <br /> ","");
            text = text.replace("<p class=\"quoteRight\">&nbsp;</p>","");
            text = text.replace("<p class=\"quoteLeft\">&nbsp;</p>","");
            text = text.replace("<div class=\"website\"> </div>","");
            text = text.replace("<sup>","<sup><small>").replace("</sup>","</small></sup>");
            // The fixed notice paragraph is appended after all rewrites, so no replacement above
            // changes it.
            text = text + "<p style=\"text-align:center\"><b><small>Copyright &copy; 2006 Jordan Hale. All rights reserved.<br><br>No part of this document or any related files may be modified, adapted, reproduced, distributed and/or converted in any form and by any means (electronic, photocopying or otherwise) without express written consent of the copyright holder.<br><br>All scripture quotations, unless otherwise indicated, are taken from the New King James Version&reg;.<br>Copyright &copy; 1982 by Thomas Nelson, Inc. Used by permission. All rights reserved.</small></b></p>";
            this.content = text;
        }

        @Override
        public void onDestroy() {

        }

        @Override
        public RemoteViews getLoadingView() {
            // Returning null lets the host show its default loading view.
            return null;
        }

        @Override
        public int getViewTypeCount() {
            return 1;
        }

        public RemoteViews getViewAt(int position) {
            System.out.println("initial load");
            RemoteViews row = new RemoteViews(context.getPackageName(), R.layout.devo_view);
            if (this.content.equals("")) {
                row.setTextViewText(R.id.devo_text, "\nLoading...\n\n");
            } else {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    // The stored HTML becomes styled spans. FROM_HTML_MODE_LEGACY needs API 24, so
                    // older versions use the one-argument fromHtml.
                    row.setTextViewText(R.id.devo_text, Html.fromHtml(this.content, Html.FROM_HTML_MODE_LEGACY));
                } else {
                    row.setTextViewText(R.id.devo_text, Html.fromHtml(this.content));
                }
            }
            return row;
        }

        /**
         * Unwraps ContextWrapper layers through getBaseContext until it reaches an Activity. A
         * null context, or a context that is neither wrapper nor Activity, ends the walk with
         * null.
         */
        public Activity getActivity(Context context) {
            if (context == null) {
                return null;
            }
            if (context instanceof ContextWrapper) {
                if (context instanceof Activity) {
                    return (Activity) context;
                }
                return getActivity(((ContextWrapper) context).getBaseContext());
            }
            return null;
        }
    }
}
