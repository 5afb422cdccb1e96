/*
 * Feeds a collection widget that shows one row of text, today's devotional from an RSS feed. The
 * service hands the widget host a factory. On onDataSetChanged the factory downloads the feed,
 * following one redirect if there is one. It cuts out the first item's description, rewrites its
 * HTML with colours picked from the night-mode setting, and stores the result in the shared
 * content field. getViewAt reads that field and renders it into the devo_view layout. Until text
 * has been stored, the row shows a loading placeholder instead.
 */
package sg.org.dorsabex.ncc;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.text.Html;
import android.text.Spanned;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class WebViewService extends RemoteViewsService {
    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent) {
        // The factory keeps the application context, which it uses for the package name, resources
        // and the night-mode lookup.
        return new WebViewItemFactory(getApplicationContext());
    }

    static class WebViewItemFactory implements RemoteViewsFactory {
        /**
         * Fallback HTML stored when no stream could be opened or the feed lacks the expected tags;
         * getViewAt renders it through fromHtml like any other content.
         */
        private static final String UNABLE_TO_LOAD = "<h6 style=\"text-align:center;\"><font color=#777777>Unable to load.<br />Not connected to internet.</font></h6>";
        private final Context context;
        /**
         * An empty string means nothing has been stored yet, which getViewAt checks to decide
         * between the placeholder and real text.
         */
        private String content;

        WebViewItemFactory(Context context) {
            this.context = context;
            content="";
        }
        @Override
        public boolean hasStableIds() { return true; }
        @Override
        public void onCreate() {
            System.out.println("WebViewServiceCreated");
        }

        @Override
        public void onDataSetChanged() {
            System.out.println("load from data set change");
            URL url = null;
            try {
                // A JVM system property named devotional.feed can override the feed address;
                // without it the built-in default is used.
                url = new URL(System.getProperty("devotional.feed", "https://www.devotional-feed.example/feeds/daily-devotional/"));
            } catch (MalformedURLException e) {
                System.out.println("something wrong");
                e.printStackTrace();
            }
            HttpURLConnection con = null;
            try {
                con = (HttpURLConnection) url.openConnection();
            } catch (IOException e) {
                System.out.println("something wrong A");
                e.printStackTrace();
            }
            // Reading a header sends the request. Only one Location hop is followed here, and the
            // second connection's own headers are not inspected.
            String redirect = con.getHeaderField("Location");
            if (redirect != null){
                con.disconnect();
                try {
                    con = (HttpURLConnection) new URL(redirect).openConnection();
                } catch (IOException e) {
                    con.disconnect();
                    System.out.println("something wrong B");
                    e.printStackTrace();
                }
            }
            // in stays null when the body stream cannot be opened, which sends control to the
            // unable-to-load branch below.
            BufferedReader in = null;
            try {
                in = new BufferedReader(new InputStreamReader(con.getInputStream()));
            } catch (IOException e) {
                con.disconnect();
                System.out.println("something wrong C");
                e.printStackTrace();
            }

            String text = "";
            String blockcolor;
            String quotecolor;
            // Masking uiMode keeps only the night bits. Dark mode gets white body text with light
            // grey quotes; any other value gets black text with dark grey quotes.
            int nightModeFlags = context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
            switch (nightModeFlags) {
                case Configuration.UI_MODE_NIGHT_YES:
                    blockcolor="#ffffff";
                    quotecolor="#aaaaaa";
                    break;
                case Configuration.UI_MODE_NIGHT_NO:
                case Configuration.UI_MODE_NIGHT_UNDEFINED:
                    blockcolor="#000000";
                    quotecolor="#555555";
                    break;
                default:
                    blockcolor="#000000";
                    quotecolor="#555555";
            }
            if (in==null) {
                System.out.println("in is null");
                content = UNABLE_TO_LOAD;
            } else {
                System.out.println("in is not null");
                StringBuilder sb = new StringBuilder();
                String line = null;
                try {
                    // readLine strips line endings, so a newline is put back after each line. If a
                    // read fails, the lines gathered so far are still used.
                    while ((line = in.readLine()) != null) {
                        sb.append(line).append("\n");
                    }
                } catch (IOException e) {
                    con.disconnect();
                    System.out.println("something wrong D");
                    e.printStackTrace();
                }
                text = sb.toString();
                con.disconnect();
                try {
                    in.close();
                } catch (IOException e) {
                    System.out.println("something wrong");
                    e.printStackTrace();
                }
                // The offsets 6 and 13 are the lengths of the opening item and description tags,
                // so each substring starts just after its tag. Only the first item's description
                // is kept; a page without them, or a read cut short, gets the unable-to-load text.
                int startIndex = text.indexOf("<item>")+6;
                int endIndex = text.indexOf("</item>");
                // indexOf returns -1 for a missing tag, so startIndex becomes -1+6=5. Being below
                // 6 flags the item as absent.
                if (startIndex < 6 || endIndex < 0) {
                    content = UNABLE_TO_LOAD;
                    return;
                }
                // From here on, searches run only inside the first item's text, so a description
                // from a later item cannot be picked up.
                text = text.substring(startIndex, endIndex);
                startIndex = text.indexOf("<description>")+13;
                endIndex = text.indexOf("</description>");
                // Same check as for the item: a missing description tag gives -1+13=12, below 13.
                if (startIndex < 13 || endIndex < 0) {
                    content = UNABLE_TO_LOAD;
                    return;
                }
                text = text.substring(startIndex, endIndex);
                System.out.println(text);
                Spanned htmlText;

                // The one-argument fromHtml is deprecated from API 24. FROM_HTML_MODE_LEGACY matches the
                // older call.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    htmlText = Html.fromHtml(text, Html.FROM_HTML_MODE_LEGACY);
                } else {
                    htmlText = Html.fromHtml(text);
                }
                // After the markup is decoded, toString keeps only the characters. The
                // replacements below therefore match literal tag text such as <p> and <h2>.
                text = htmlText.toString();

                // Headings shrink to h4 with a negative bottom margin. Both spacing variants
                // before the h2 tag are handled, since either one may appear.
                text = text.replace("<br /> <h2>","<h4 style=\"margin-bottom:-30px;\">");
                text = text.replace("<br /><h2>","<h4 style=\"margin-bottom:-30px;\">");
                // The feed's own title and reference strings are replaced with the widget's
                // labels.
                text = text.replace("No More Sleepless Nights", "Daily Devotional");
                text = text.replace("Psalm 127:2", "Widget");
                text = text.replace("</h2>","</h4>");
                // Verse quote and verse text spans get a font tag in the quote colour, and verse
                // text is also italicised. The closing replacements assume the span is followed by
                // a break or by the end of a small tag.
                text = text.replace("<span class=\"verse-quote\">","<span class=\"verse-quote\"><font color="+quotecolor+">");
                text = text.replace("<span class=\"verse-text\">","<span class=\"verse-text\"><i><font color="+quotecolor+">");
                text = text.replace("</span> <br />","</font></span> <br />");
                text = text.replace("</span> </small>","</font></i></span> </small>");
                // Whole website blocks, with their surrounding spaces and break, are removed
                // first. The shorter patterns after this then clear whatever fragments remain.
                text = text.replace(" <div class=\"website\"> <p class=\"quoteRight\">&nbsp;</p></div>","");
                text = text.replace(" <div class=\"website\"> <p class=\"quoteLeft\">&nbsp;</p></div> <br /> ","");
                text = text.replace("<p class=\"quoteRight\">&nbsp;</p>","");
                text = text.replace("<p class=\"quoteLeft\">&nbsp;</p>","");
                text = text.replace("<div class=\"website\"> </div>","");
                // Superscripts are wrapped in small so verse numbers render at a reduced size.
                text = text.replace("<sup>","<sup><small>");
                text = text.replace("</sup>","</small></sup>");
                // This merge must run before the <p> rewrite, because afterwards the opener no
                // longer appears in this exact form.
                text = text.replace("<br /> <p>","<p>");
                // Each paragraph opener gets a font tag in the body colour. Each closing paragraph
                // tag is swapped for a font close followed by a new paragraph opener.
                text = text.replace("<p>","<p><font color="+blockcolor+">");
                text = text.replace("</p>","</font><p>");
                // Blockquotes become paragraphs of small bold text.
                text = text.replace("<blockquote>","<p><b><small>");
                text = text.replace("</blockquote>","</small></b></p>");


                // A fixed notice paragraph in the quote colour is added after the devotional body.
                text += "<p style=\"text-align:center\"><b><small><font color="+quotecolor+">Copyright &copy; 2006 Daniel Hartwell. All rights reserved.<br><br>" +
                        "No part of this document or any related files may be modified, adapted, reproduced, distributed and/or converted in any form " +
                        "and by any means (electronic, photocopying or otherwise) without express written consent of the copyright holder.<br><br>" +
                        "All scripture quotations, unless otherwise indicated, are taken from the New King James Version&reg;.<br>" +
                        "Copyright &copy; 1982 by Thomas Nelson, Inc. Used by permission. All rights reserved.</font></small></b></p>";
                System.out.println("codes");
                System.out.println(text);
                System.out.println("returned");
                // content is assigned only here and in the failure branches. A run that returns
                // early leaves the unable-to-load text in place.
                content=text;
            }

        }

        @Override
        public void onDestroy() {
            //do nothing
        }


        @Override
        public int getCount() { return 1; }

        @Override
        public RemoteViews getViewAt(int position) {
            System.out.println("initial load");
            RemoteViews rv = new RemoteViews(context.getPackageName(), R.layout.devo_view);
            // An empty string means no load has finished yet, so a placeholder is shown instead of
            // an empty row.
            if (content.equals("")) {
                rv.setTextViewText(R.id.devo_text,"\nLoading...\n\n");
            } else {
                Spanned htmlText;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    // The same version split as above turns the stored HTML into a styled Spanned
                    // for the TextView.
                    htmlText = Html.fromHtml(content, Html.FROM_HTML_MODE_LEGACY);
                } else {
                    htmlText = Html.fromHtml(content);
                }
                System.out.println(htmlText);
                rv.setTextViewText(R.id.devo_text, htmlText);

            }
            return rv;
        }


        @Override
        public RemoteViews getLoadingView() { return null; }

        @Override
        public int getViewTypeCount() { return 1; }

        @Override
        public long getItemId(int position) { return position; }
    }
}
