/*
 * Runs each site class against the loopback server and compares what its callback reports,
 * flattened into one string, with the expected links. The server starts once for the class. The
 * networking client, https routing and OpenSubs URL are pointed at it again before each test.
 * Result turns callbacks into that string. Its await() pumps the main looper, because the
 * networking stub delivers answers there. BaseVedIxvaRia and BaseVed2IxvaRia share one fetch
 * signature, so the BaseVed tests loop over both.
 */
package com.ixvaria.easyplexsupportedhosts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.androidnetworking.AndroidNetworking;
import com.ixvaria.easyplexsupportedhosts.Model.IxvaRiaSupportedHostsModel;
import com.ixvaria.easyplexsupportedhosts.Sites.BaseVed2IxvaRia;
import com.ixvaria.easyplexsupportedhosts.Sites.BaseVedIxvaRia;
import com.ixvaria.easyplexsupportedhosts.Sites.DailyMotionIxvaRia;
import com.ixvaria.easyplexsupportedhosts.Sites.DramacoolIxvaRia;
import com.ixvaria.easyplexsupportedhosts.Sites.HxfileIxvaRia;

import java.nio.file.Paths;
import java.util.ArrayList;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class SitesTest {

    /**
     * Matches the parameters of both fetch methods, so method references can fill BASE_VEDS.
     */
    interface BaseVed {
        void fetch(String urlVideo, String sitepattern, String referer, String test, String api, String useragent,
                   IxvaRiaSupportedHosts.OnTaskCompleted onTaskCompleted, Context context);
    }

    private static final BaseVed[] BASE_VEDS = {BaseVedIxvaRia::fetch, BaseVed2IxvaRia::fetch};
    private static final String PAGE = "https://vidhost.example/e/";
    /**
     * After the X| prefix comes the regex given to the site classes for the packed script, from
     * eval(function up to its split('|') call.
     */
    private static final String EVAL = "X|eval\\(function(.*?)split\\('.'\\)";
    private static StandInServer server;

    @BeforeClass
    public static void startStandIn() throws Exception {
        // One server serves the whole class. Its record of headers per path persists across tests,
        // and seen() returns only the latest request for a path.
        server = new StandInServer(Paths.get("stubs/pages"), 0);
    }

    @AfterClass
    public static void stopStandIn() {
        server.stop();
    }

    @Before
    public void pointHostsAtStandIn() {
        // Runs before each test because Robolectric gives each test a new application. A second
        // routeHttps call catches the factory Error, and the port property it sets keeps the
        // earlier factory pointed here.
        AndroidNetworking.initialize(RuntimeEnvironment.getApplication(), server.client());
        server.routeHttps();
        IxvaRiaSupportedHosts.setOpenSubsServerUrl(server.url());
    }

    /** Records what a site class reports, running the main looper until it does. */
    static class Result implements IxvaRiaSupportedHosts.OnTaskCompleted {
        /**
         * Stays null until a callback fires, and await() polls it.
         */
        volatile String links;

        @Override
        public void onTaskCompleted(ArrayList<IxvaRiaSupportedHostsModel> vidURL, boolean multipleQuality) {
            StringBuilder text = new StringBuilder(multipleQuality ? "multi:" : "single:");
            for (IxvaRiaSupportedHostsModel model : vidURL) {
                text.append(' ').append(model.getQuality()).append(' ').append(model.getUrl());
            }
            // A second report is appended after " and again " rather than replacing the first, so
            // a class that calls back twice before await returns fails the equality checks.
            links = links == null ? text.toString() : links + " and again " + text;
        }

        @Override
        public void onError() {
            // An error overwrites any links recorded earlier.
            links = "error";
        }

        String await() throws InterruptedException {
            // Returns at the first report. After 1000 rounds of 10 ms, about ten seconds, it
            // returns null so that assertEquals fails instead of hanging.
            for (int i = 0; links == null && i < 1000; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(10);
            }
            return links;
        }
    }

    private String baseVed(BaseVed site, String page, String sitepattern, String test, String api) throws Exception {
        Result result = new Result();
        // The fixed referer and user agent sent here are what baseVedReadsPageDirectly later finds
        // in the server's recorded headers.
        site.fetch(page, sitepattern, "https://ref.example/", test, api, "TestAgent/1.0", result, RuntimeEnvironment.getApplication());
        return result.await();
    }

    @Test
    public void baseVedPostsPageToEndpoint() throws Exception {
        // With "TRUE|" plus a URL, the class is expected to post the page to that URL. The
        // server's /extract reads links from the form field content.
        String endpoint = "TRUE|" + server.url() + "/extract";
        for (BaseVed site : BASE_VEDS) {
            // single.mp4 has no run of three or four digits, so /extract labels it Normal. In
            // multi.html, multi-1080.mp4 gets 1080p and multi-720.mp4 gets 720p, and two links
            // report as multi.
            assertEquals("single: Normal https://cdn.example/v/single.mp4", baseVed(site, PAGE + "single.html", "", endpoint, ""));
            assertEquals("multi: 1080p https://cdn.example/v/multi-1080.mp4 720p https://cdn.example/v/multi-720.mp4",
                    baseVed(site, PAGE + "multi.html", "", endpoint, ""));
        }
    }

    @Test
    public void baseVedUnpacksPackedPage() throws Exception {
        for (BaseVed site : BASE_VEDS) {
            // The file:"..." value of the unpacked script is expected as the only link, labelled
            // Normal.
            assertEquals("single: Normal https://cdn.example/hls/x9a/master.m3u8",
                    baseVed(site, PAGE + "packed.html", "file:\"(.*?)\"", EVAL, ""));
        }
    }

    @Test
    public void baseVedReadsPageDirectly() throws Exception {
        // With test TRUE and a sitepattern, the page is expected to be read directly, and the
        // headers BaseVedIxvaRia sent are checked through seen().
        assertEquals("single: Normal https://cdn.example/v/single.mp4",
                baseVed(BASE_VEDS[0], PAGE + "single.html", "src=\"(.*?)\"", "TRUE", ""));
        assertEquals("https://ref.example/", server.seen("/e/single.html").getFirst("Referer"));
        assertEquals("TestAgent/1.0", server.seen("/e/single.html").getFirst("User-Agent"));

        assertEquals("single: Normal https://cdn.example/v/single.mp4",
                baseVed(BASE_VEDS[1], PAGE + "single.html", "src=\"(.*?)\"", "TRUE", ""));
        // seen() now holds the headers of BaseVed2IxvaRia's request for the same page, which is
        // expected to carry no Referer.
        assertNull(server.seen("/e/single.html").getFirst("Referer"));
    }

    @Test
    public void baseVedPrefixesApi() throws Exception {
        for (BaseVed site : BASE_VEDS) {
            // The server takes the path after api= as the page. So the api prefix must end up
            // fetching single.html through /akwam/test.php for the expected link to appear.
            assertEquals("single: Normal https://cdn.example/v/single.mp4",
                    baseVed(site, PAGE + "single.html", "src=\"(.*?)\"", "FALSE", "https://host.example/akwam/test.php?api="));
        }
    }

    @Test
    public void baseVedReportsErrors() throws Exception {
        String endpoint = "TRUE|" + server.url() + "/extract";
        for (BaseVed site : BASE_VEDS) {
            // Each message names its case. Here /extract is expected to find no link in the packed
            // page and answer a status other than success.
            assertEquals("endpoint status", "error", baseVed(site, PAGE + "packed.html", "", endpoint, ""));
            // The plain page has no file:"..." value for the sitepattern to match.
            assertEquals("sitepattern", "error", baseVed(site, PAGE + "single.html", "file:\"(.*?)\"", "TRUE", ""));
            // The unpacked script has no src="..." value.
            assertEquals("unpacked sitepattern", "error", baseVed(site, PAGE + "packed.html", "src=\"(.*?)\"", EVAL, ""));
            // This eval regex is expected not to give a script that unpacks.
            assertEquals("eval regex", "error", baseVed(site, PAGE + "single.html", "src=\"(.*?)\"", "X|eval\\((.*?)\\)\\)", ""));
            // A 404 from the server for missing.html must reach onError.
            assertEquals("HTTP error", "error", baseVed(site, PAGE + "missing.html", "src=\"(.*?)\"", "TRUE", ""));
        }
    }

    @Test
    public void dailyMotionReadsPlayerMetadata() throws Exception {
        Result result = new Result();
        // The server lists one URL per file named x7tgad0.* in its dailymotion folder, sorted by
        // name, so m3u8 comes before mp4. Both links are expected as Normal, with multipleQuality
        // false.
        DailyMotionIxvaRia.fetch("https://www.dailymotion.com/video/x7tgad0", result, RuntimeEnvironment.getApplication());
        assertEquals("single: Normal " + server.url() + "/dailymotion/x7tgad0.m3u8 Normal " + server.url()
                + "/dailymotion/x7tgad0.mp4", result.await());

        Result missing = new Result();
        DailyMotionIxvaRia.fetch("https://www.dailymotion.com/video/x0none", missing, RuntimeEnvironment.getApplication());
        // An id with no matching files gets a 404 from the metadata route.
        assertEquals("error", missing.await());
    }

    @Test
    public void dramacoolFollowsWatchLinkToSources() throws Exception {
        Result result = new Result();
        // show.html is expected to lead through a watch link to a sources page with three
        // qualities, reported highest first.
        DramacoolIxvaRia.fetch("https://www.drama.example/drama/show.html", result);
        assertEquals("multi: 1080p https://cdn.example/drama/ep1-1080.mp4 720p https://cdn.example/drama/ep1-720.mp4"
                + " 360p https://cdn.example/drama/ep1-360.mp4", result.await());

        Result noWatchLink = new Result();
        // A page with no watch link must end in onError, and so must a URL without a scheme at
        // 473.
        DramacoolIxvaRia.fetch("https://www.drama.example/e/single.html", noWatchLink);
        assertEquals("error", noWatchLink.await());
        Result noDomain = new Result();
        DramacoolIxvaRia.fetch("//www.drama.example/drama/show.html", noDomain);
        assertEquals("error", noDomain.await());
    }

    @Test
    public void hxfileAsksOpenSubsServer() throws Exception {
        Result result = new Result();
        // The first path segment, abc123, is expected as the id. The server's /hxfile matches it
        // against files named abc123.* and answers with the first of them.
        HxfileIxvaRia.fetch("https://hxfile.co/abc123/episode-1.html", result, "key");
        assertEquals("single: Normal " + server.url() + "/hxfile/abc123.m3u8", result.await());

        Result missing = new Result();
        // No file is named none.*, so /hxfile answers 404.
        HxfileIxvaRia.fetch("https://hxfile.co/none/episode-1.html", missing, "key");
        assertEquals("error", missing.await());
    }
}
