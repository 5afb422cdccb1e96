/*
 * Checks the widget's list text against the local feed server. Each test starts the server on a
 * free port and sets the devotional.feed property before adding the widget through
 * Start.addWidget. It then calls onDataSetChanged and reads the first row. The tests cover the
 * loaded text and its colours, a feed address that needs no redirect, and the offline text.
 */
package sg.org.dorsabex.ncc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.widget.RemoteViewsService;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import feed.FeedServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class DevoWidgetTest {
    private HttpServer feed;
    private String address;

    @Before
    public void startFeed() throws Exception {
        // Port 0 lets the system choose a free port, so test runs do not collide; the address ends
        // at the folder path that the server answers with a redirect to rss.xml.
        feed = FeedServer.start(0);
        address = "http://localhost:" + feed.getAddress().getPort() + "/feeds/daily-devotional/";
        // Set before any test adds the widget. Tests that need another address overwrite it, and
        // stopFeed clears it so no value leaks into the next test.
        System.setProperty("devotional.feed", address);
    }

    @After
    public void stopFeed() {
        feed.stop(0);
        System.clearProperty("devotional.feed");
    }

    private static RemoteViewsService.RemoteViewsFactory factory() throws Exception {
        return Start.addWidget(RuntimeEnvironment.getApplication());
    }

    private static CharSequence shown(RemoteViewsService.RemoteViewsFactory factory) {
        // Row 0 is inflated into a real view in the application context, so the TextView keeps its
        // styled text and the spans can be read.
        TextView text = factory.getViewAt(0).apply(RuntimeEnvironment.getApplication(), null).findViewById(R.id.devo_text);
        return text.getText();
    }

    private static Set<Integer> colours(CharSequence text) {
        Set<Integer> colours = new HashSet<>();
        for (ForegroundColorSpan span : ((Spanned) text).getSpans(0, text.length(), ForegroundColorSpan.class)) {
            // Alpha is masked off so only RGB is compared, e.g. 0xff555555 becomes 0x555555.
            colours.add(span.getForegroundColor() & 0xffffff);
        }
        return colours;
    }

    private String todaysTitle() throws Exception {
        try (InputStream in = new URL(address + "rss.xml").openStream()) {
            String rss = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            int item = rss.indexOf("<item>");
            // The title is read from after the first <item>, which skips the channel's own title;
            // 7 is the length of "<title>". The server puts today's item first.
            return rss.substring(rss.indexOf("<title>", item) + 7, rss.indexOf("</title>", item));
        }
    }

    @Test
    public void showsTodaysDevotionalRewrittenWithItsFooter() throws Exception {
        RemoteViewsService.RemoteViewsFactory factory = factory();
        // Before the first onDataSetChanged the row shows only this placeholder.
        assertEquals("\nLoading...\n\n", shown(factory).toString());

        factory.onDataSetChanged();
        CharSequence text = shown(factory);
        assertTrue(text.toString().startsWith(todaysTitle() + "\n"));
        assertFalse(text.toString().contains("<"));
        assertTrue(text.toString().contains("Copyright © 2006 Daniel Hartwell. All rights reserved."));
        // Day mode uses exactly two colours, black and 0x555555.
        assertEquals(Set.of(0x000000, 0x555555), colours(text));
    }

    @Test
    public void nightModeUsesLightColours() throws Exception {
        RuntimeEnvironment.setQualifiers("+night");
        RemoteViewsService.RemoteViewsFactory factory = factory();
        factory.onDataSetChanged();
        // The +night qualifier switches the two colours to white and 0xaaaaaa.
        assertEquals(Set.of(0xffffff, 0xaaaaaa), colours(shown(factory)));
    }

    @Test
    public void readsTheFeedWithoutARedirectToo() throws Exception {
        System.setProperty("devotional.feed", address + "rss.xml");
        RemoteViewsService.RemoteViewsFactory factory = factory();
        factory.onDataSetChanged();
        assertTrue(shown(factory).toString().startsWith(todaysTitle() + "\n"));
    }

    @Test
    public void showsTheOfflineTextWhenNothingAnswers() throws Exception {
        // Closing the socket frees the port chosen for it, so nothing is listening there when the
        // factory connects.
        try (ServerSocket free = new ServerSocket(0)) {
            System.setProperty("devotional.feed", "http://localhost:" + free.getLocalPort() + "/feeds/daily-devotional/");
        }
        RemoteViewsService.RemoteViewsFactory factory = factory();
        factory.onDataSetChanged();
        assertEquals("Unable to load.\nNot connected to internet.", shown(factory).toString().trim());
    }

    @Test
    public void showsTheOfflineTextForAPageWithoutAnItem() throws Exception {
        // The page answers 200 but has no <item>, and the widget shows the same text as when no
        // server answers.
        feed.createContext("/maintenance", exchange -> FeedServer.send(exchange, 200, "<html><body>Maintenance</body></html>"));
        System.setProperty("devotional.feed", "http://localhost:" + feed.getAddress().getPort() + "/maintenance");
        RemoteViewsService.RemoteViewsFactory factory = factory();
        factory.onDataSetChanged();
        assertEquals("Unable to load.\nNot connected to internet.", shown(factory).toString().trim());
    }
}
