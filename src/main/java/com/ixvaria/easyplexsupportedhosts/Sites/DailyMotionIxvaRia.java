/*
 * Looks up a video's stream URLs on the public Dailymotion player metadata endpoint and reports
 * them through OnTaskCompleted. fixURL reduces the page URL to the id the endpoint expects. A
 * single Volley queue, kept in a static field, carries every request.
 */
package com.ixvaria.easyplexsupportedhosts.Sites;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.ixvaria.easyplexsupportedhosts.IxvaRiaSupportedHosts;
import com.ixvaria.easyplexsupportedhosts.Model.IxvaRiaSupportedHostsModel;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DailyMotionIxvaRia {
    /**
     * Created on the first fetch from the application context and reused afterwards, so the queue
     * holds no Activity.
     */
    private static RequestQueue requestQueue;

    /**
     * Each call gets its own result list, filled inside the response lambda that Volley delivers
     * on the main thread.
     */
    public static void fetch(String url, IxvaRiaSupportedHosts.OnTaskCompleted onTaskCompleted, Context context){

        ArrayList<IxvaRiaSupportedHostsModel> ixvaRiaSupportedHostsModels = new ArrayList<>();
        StringRequest strReq = new StringRequest(Request.Method.GET, "https://www.dailymotion.com/player/metadata/video/" + fixURL(url),response -> {
            JsonObject metadata = new Gson().fromJson(response, JsonObject.class);
            // Expects an object "qualities" holding an array "auto" whose entries carry "url". A
            // missing key makes get return null, and the next call then throws.
            JsonObject qualities = metadata.get("qualities").getAsJsonObject();
            JsonArray autoQualities = qualities.get("auto").getAsJsonArray();

            // Each entry becomes a "Normal" model, so an "auto" array of three URLs yields three
            // unsorted models reported with false.
            for (JsonElement quality : autoQualities) {

                String resource = quality.getAsJsonObject().get("url").getAsString();
                IxvaRiaSupportedHostsModel ixvaRiaSupportedHostsModel = new IxvaRiaSupportedHostsModel();
                ixvaRiaSupportedHostsModel.setQuality("Normal");
                ixvaRiaSupportedHostsModel.setUrl(resource);
                ixvaRiaSupportedHostsModels.add(ixvaRiaSupportedHostsModel);
            }
            if (!ixvaRiaSupportedHostsModels.isEmpty()) {
                onTaskCompleted.onTaskCompleted(ixvaRiaSupportedHostsModels,false);
            } else {
                onTaskCompleted.onError();
            }
 
        }, error -> onTaskCompleted.onError());
        if (requestQueue == null) requestQueue = Volley.newRequestQueue(context.getApplicationContext());
        requestQueue.add(strReq);
    }

    /**
     * Returns the text after the first "com/", up to any single quote, with "video/" removed from
     * that remainder, so ".../video/x7tgad0" gives "x7tgad0". A URL without "com/" is returned
     * unchanged.
     */
    private static  String fixURL(String url) {
        Pattern p = Pattern.compile("com\\/([^']*)");
        Matcher m = p.matcher(url);
        if (m.find()) {
            url = m.group(1);
            assert url != null;
            url = url.replace("video/","");
        }
        return url;
    }
}
