/*
 * Drives each site class once with a callback that prints its links, then pumps the main looper
 * until all five have reported or about ten seconds pass. The setup calls must come before the
 * fetch calls. AndroidNetworking is given the loopback server's client. routeHttps sends this
 * JVM's https URLs to loopback. The OpenSubs base URL is set before HxfileIxvaRia asks for it.
 * Each callback, on success or error, bumps one shared counter, and that counter is the loop's
 * only stop signal besides its bound.
 */
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.androidnetworking.AndroidNetworking;
import com.ixvaria.easyplexsupportedhosts.IxvaRiaSupportedHosts;
import com.ixvaria.easyplexsupportedhosts.Model.IxvaRiaSupportedHostsModel;
import com.ixvaria.easyplexsupportedhosts.Sites.BaseVed2IxvaRia;
import com.ixvaria.easyplexsupportedhosts.Sites.BaseVedIxvaRia;
import com.ixvaria.easyplexsupportedhosts.Sites.DailyMotionIxvaRia;
import com.ixvaria.easyplexsupportedhosts.Sites.DramacoolIxvaRia;
import com.ixvaria.easyplexsupportedhosts.Sites.HxfileIxvaRia;

import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.StandInServer;

/**
 * Resolves one link through each of the five site classes, with Robolectric as the Android host and
 * the stand-in server on loopback playing the outside hosts, and prints what each one reports.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

    @Test
    public void resolveOneLinkWithEachSiteClass() throws Exception {
        // Port 0 lets the system pick a free loopback port, which url() reports afterwards.
        StandInServer server = new StandInServer(Paths.get("stubs/pages"), 0);
        Context context = RuntimeEnvironment.getApplication();
        // The app's network setup: every host the library names is served by the stand-in.
        AndroidNetworking.initialize(context, server.client());
        server.routeHttps();
        IxvaRiaSupportedHosts.setOpenSubsServerUrl(server.url());

        // SitesTest uses the same form of test argument, "TRUE|" followed by the /extract URL, and
        // expects multi.html to give two qualities.
        BaseVedIxvaRia.fetch("https://vidhost.example/e/multi.html", "", "https://vidhost.example/",
                "TRUE|" + server.url() + "/extract", "", "Mozilla/5.0", print("BaseVedIxvaRia"), context);
        // SitesTest expects these arguments, an X| prefix before an eval regex plus the file
        // pattern, to give the unpacked page's single file link.
        BaseVed2IxvaRia.fetch("https://vidhost.example/e/packed.html", "file:\"(.*?)\"", "",
                "X|eval\\(function(.*?)split\\('.'\\)", "", "", print("BaseVed2IxvaRia"), context);
        DailyMotionIxvaRia.fetch("https://www.dailymotion.com/video/x7tgad0", print("DailyMotionIxvaRia"), context);
        DramacoolIxvaRia.fetch("https://www.drama.example/drama/show.html", print("DramacoolIxvaRia"));
        HxfileIxvaRia.fetch("https://hxfile.co/abc123/episode-1.html", print("HxfileIxvaRia"), "key");

        // Callbacks are queued on the main looper, which Robolectric advances only when idle() is
        // called. 1000 rounds of 10 ms bound the wait at about ten seconds if a class never
        // reports.
        for (int i = 0; reported.get() < 5 && i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // stop(0) closes the server without waiting, so any request still in flight is cut off.
        server.stop();
    }

    /**
     * Static and shared by all five callbacks, so a class that reported twice would count twice
     * and end the wait early.
     */
    private static final AtomicInteger reported = new AtomicInteger();

    private static IxvaRiaSupportedHosts.OnTaskCompleted print(String site) {
        return new IxvaRiaSupportedHosts.OnTaskCompleted() {
            @Override
            public void onTaskCompleted(ArrayList<IxvaRiaSupportedHostsModel> vidURL, boolean multipleQuality) {
                for (IxvaRiaSupportedHostsModel model : vidURL) {
                    System.out.println(site + ": " + model.getQuality() + " " + model.getUrl());
                }
                reported.incrementAndGet();
            }

            @Override
            public void onError() {
                System.out.println(site + ": failed");
                reported.incrementAndGet();
            }
        };
    }
}
