/*
 * Turns an episode page into quality-labelled sources in two hops through a fixed relay that takes
 * the target URL in its api query parameter. The first page is searched for a "watch" link marked
 * link-show. That link's host is swapped for the input URL's scheme and host, and the rebuilt URL
 * plus "/merci" is fetched through the relay again. Each <source> tag of the second page becomes a
 * model labelled from numbers in its URL. The list is ordered with Utils.sortMe and reported with
 * true.
 */
package com.ixvaria.easyplexsupportedhosts.Sites;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.common.Priority;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.StringRequestListener;
import com.ixvaria.easyplexsupportedhosts.IxvaRiaSupportedHosts;
import com.ixvaria.easyplexsupportedhosts.Model.IxvaRiaSupportedHostsModel;
import com.ixvaria.easyplexsupportedhosts.Utils.Utils;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DramacoolIxvaRia {
    /**
     * url goes into the relay query string as is. Both requests send the same fixed user agent at
     * medium priority.
     */
    public static void fetch(final String url, final IxvaRiaSupportedHosts.OnTaskCompleted onTaskCompleted){

        AndroidNetworking.get("https://host.example/akwam/test.php?api="+url)
                .setUserAgent("Mozilla/5.0 (X11; Linux x86_64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/71.0.3578.99 Safari/537.36")
                .setPriority(Priority.MEDIUM)
                .build()
                .getAsString(new StringRequestListener() {
                    @Override
                    public void onResponse(String html) {

                        ArrayList<IxvaRiaSupportedHostsModel> ixvaRiaSupportedHostsModels = new ArrayList<>();
                        // Group 1 and group 2 are the href text before and after the first
                        // "watch", so group1 + "watch" + group2 rebuilds the href. The class
                        // attribute must contain "link-show", and only the first such anchor is
                        // used.
                        final Pattern p = Pattern.compile("<a href=\\\"(.*?)watch(.*?)\\\"[^>]*class=\"(.*?)link-show(.*?)\\\"", Pattern.MULTILINE);
                        Matcher m = p.matcher(html);

                        final Pattern domain_r = Pattern.compile("^(https?:\\/\\/[a-zA-Z0-9.-]+)", Pattern.MULTILINE);
                        Matcher domain_m = domain_r.matcher(url);

                        if (m.find()) {

                            String new_url = m.group(1)+"watch"+m.group(2);
                            if (domain_m.find()) {
                                new_url = new_url.replaceAll("http://(.*?)\\/", domain_m.group(1)+"/");

                                // The rebuilt link is fetched through the same relay with "/merci"
                                // appended to it.
                                AndroidNetworking.get("https://host.example/akwam/test.php?api="+new_url+"/merci")
                                        .setUserAgent("Mozilla/5.0 (X11; Linux x86_64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/71.0.3578.99 Safari/537.36")
                                        .setPriority(Priority.MEDIUM)
                                        .build()
                                        .getAsString(new StringRequestListener() {
                                            @Override
                                            public void onError(ANError anError) {
                                                onTaskCompleted.onError();
                                            }

                                            @Override
                                            public void onResponse(String html) {

                                                // Every <source> tag with a src yields one model,
                                                // and group 1 is taken as its URL.
                                                final Pattern lid_p = Pattern.compile("<source[^>]*src=\"(.*?\\.mp4|m3u8|(.*?))\"", Pattern.MULTILINE);
                                                Matcher lid_m = lid_p.matcher(html);
                                                while (lid_m.find()) {


                                                    // Each source takes the label of the first
                                                    // substring test that its URL passes, or 720p when
                                                    // it names none of them.
                                                    if (lid_m.group(1).contains("1080")){
                                                        IxvaRiaSupportedHostsModel ixvaRiaSupportedHostsModel = new  IxvaRiaSupportedHostsModel();
                                                        ixvaRiaSupportedHostsModel.setQuality("1080p");
                                                        ixvaRiaSupportedHostsModel.setUrl(lid_m.group(1));
                                                        ixvaRiaSupportedHostsModels.add(ixvaRiaSupportedHostsModel);


                                                    }

                                                    else if (lid_m.group(1).contains("720")){
                                                        IxvaRiaSupportedHostsModel ixvaRiaSupportedHostsModel = new  IxvaRiaSupportedHostsModel();
                                                        ixvaRiaSupportedHostsModel.setQuality("720p");
                                                        ixvaRiaSupportedHostsModel.setUrl(lid_m.group(1));
                                                        ixvaRiaSupportedHostsModels.add(ixvaRiaSupportedHostsModel);


                                                    }

                                                    else if (lid_m.group(1).contains("480")){
                                                        IxvaRiaSupportedHostsModel ixvaRiaSupportedHostsModel = new  IxvaRiaSupportedHostsModel();
                                                        ixvaRiaSupportedHostsModel.setQuality("480p");
                                                        ixvaRiaSupportedHostsModel.setUrl(lid_m.group(1));
                                                        ixvaRiaSupportedHostsModels.add(ixvaRiaSupportedHostsModel);


                                                    }

                                                    else if (lid_m.group(1).contains("360")){
                                                        IxvaRiaSupportedHostsModel ixvaRiaSupportedHostsModel = new  IxvaRiaSupportedHostsModel();
                                                        ixvaRiaSupportedHostsModel.setQuality("360p");
                                                        ixvaRiaSupportedHostsModel.setUrl(lid_m.group(1));
                                                        ixvaRiaSupportedHostsModels.add(ixvaRiaSupportedHostsModel);

                                                    }

                                                    else if (lid_m.group(1).contains("240")){
                                                        IxvaRiaSupportedHostsModel ixvaRiaSupportedHostsModel = new  IxvaRiaSupportedHostsModel();
                                                        ixvaRiaSupportedHostsModel.setQuality("240p");
                                                        ixvaRiaSupportedHostsModel.setUrl(lid_m.group(1));
                                                        ixvaRiaSupportedHostsModels.add(ixvaRiaSupportedHostsModel);
                                                    }else {
                                                        IxvaRiaSupportedHostsModel ixvaRiaSupportedHostsModel = new  IxvaRiaSupportedHostsModel();
                                                        ixvaRiaSupportedHostsModel.setQuality("720p");
                                                        ixvaRiaSupportedHostsModel.setUrl(lid_m.group(1));
                                                        ixvaRiaSupportedHostsModels.add(ixvaRiaSupportedHostsModel);
                                                    }
                                                }
                                                // A second page with no <source> tag ends in
                                                // onError. Otherwise every found source is passed
                                                // on, sorted by Utils.sortMe, with true.
                                                if (ixvaRiaSupportedHostsModels.isEmpty()) {
                                                    onTaskCompleted.onError();
                                                } else {
                                                   onTaskCompleted.onTaskCompleted(Utils.sortMe(ixvaRiaSupportedHostsModels),true);

                                                }
                                            }


                                        });
                            } else {
                                // Reached when the input url has no "http(s)://host" prefix, so
                                // the second request is never sent.
                                onTaskCompleted.onError();
                            }
                        } else {
                            // The first page held no anchor with both "watch" in its href and
                            // "link-show" in its class.
                            onTaskCompleted.onError();
                        }

                    }
                    @Override
                    public void onError(ANError anError) {
                        onTaskCompleted.onError();
                    }


                });

    }

}
