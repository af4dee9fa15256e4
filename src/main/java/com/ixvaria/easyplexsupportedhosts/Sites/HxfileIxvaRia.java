/*
 * Resolves a file link through the Retrofit ApiInterface.getHxfile call on the server returned by
 * IxvaRiaSupportedHosts.getOpenSubsServer(). The call takes api and the file id cut from the URL
 * by fixURL. The result URL in the response body is reported as one "Normal" model with false, and
 * a transport failure or an empty body gives onError.
 */
package com.ixvaria.easyplexsupportedhosts.Sites;

import com.ixvaria.easyplexsupportedhosts.ApiInterface;
import com.ixvaria.easyplexsupportedhosts.IxvaRiaSupportedHosts;
import com.ixvaria.easyplexsupportedhosts.Model.IxvaRiaSupportedHostsModel;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import timber.log.Timber;

public class HxfileIxvaRia {

    /**
     * fixURL runs twice, once for the Timber log and once for the request, and returns the same id
     * for the same url each time.
     */
    public static void fetch(final String url, final IxvaRiaSupportedHosts.OnTaskCompleted onTaskCompleted, final String api) {
        Timber.i(fixURL(url));
        final ApiInterface apiService = IxvaRiaSupportedHosts.getOpenSubsServer().create(ApiInterface.class);
        final Call<Hxfile> call = apiService.getHxfile(api,fixURL(url));
        call.enqueue(new Callback<Hxfile>() {
            @Override
            public void onFailure(Call<Hxfile> call, Throwable throwable) {
                onTaskCompleted.onError();
            }
            @Override
            public void onResponse(Call<Hxfile> call, final Response<Hxfile> response) {
                ArrayList<IxvaRiaSupportedHostsModel> ixvaRiaSupportedHostsModels = new ArrayList<>();

                IxvaRiaSupportedHostsModel ixvaRiaSupportedHostsModel = new IxvaRiaSupportedHostsModel();
                ixvaRiaSupportedHostsModel.setQuality("Normal");
                // Retrofit leaves body() null for non-2xx responses, so HTTP errors end here
                // before getResult is read.
                if (response.body() == null) {
                    onTaskCompleted.onError();
                    return;
                }
                ixvaRiaSupportedHostsModel.setUrl(
                        response.body().getResult().getUrl());
                ixvaRiaSupportedHostsModels.add(ixvaRiaSupportedHostsModel);

                if (ixvaRiaSupportedHostsModels.isEmpty()) {
                    onTaskCompleted.onError();
                } else {
                    onTaskCompleted.onTaskCompleted(ixvaRiaSupportedHostsModels, false);

                }
            }
        });


    }


    /**
     * Takes the text after the first "co/" up to any single quote, then cuts it at its last "/".
     * ".co/abc123/name.mp4" gives "abc123", ".co/a/b/c" gives "a/b", and ".co/abc123" stays
     * "abc123". A URL without "co/" is returned unchanged.
     */
    private static String fixURL(final String url) {
        final Pattern p = Pattern.compile("co\\/([^']*)");
        final Matcher m = p.matcher(url);
        String finalurl = url;
        if (m.find()) {
            finalurl = m.group(1);
            if (finalurl.contains("/"))
                finalurl = finalurl.substring(0, finalurl.lastIndexOf("/"));
        }
        return finalurl;
    }

}
