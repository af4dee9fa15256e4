/*
 * Holds the callback type that every site class reports through, and the single shared Retrofit
 * client for the OpenSubs server. setOpenSubsServerUrl must run before anything calls
 * getOpenSubsServer; until then that getter returns null. Each later call to the setter replaces
 * the client for all callers.
 */
package com.ixvaria.easyplexsupportedhosts;

import com.ixvaria.easyplexsupportedhosts.Model.IxvaRiaSupportedHostsModel;

import java.util.ArrayList;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class IxvaRiaSupportedHosts {

    /**
     * Static, so every caller shares the client built by the last setOpenSubsServerUrl call.
     */
    private static Retrofit openSubsServer;

    /**
     * Receives the result of a site class: the resolved links, and whether they come in several
     * qualities, or onError when nothing could be resolved.
     */
    public interface OnTaskCompleted {
        void onTaskCompleted(ArrayList<IxvaRiaSupportedHostsModel> vidURL, boolean multipleQuality);

        void onError();
    }

    /**
     * Sets the base URL of the OpenSubs server that HxfileIxvaRia asks. The caller gives it.
     */
    public static void setOpenSubsServerUrl(String baseUrl) {
        openSubsServer = new Retrofit.Builder()
                .baseUrl(baseUrl.endsWith("/") ? baseUrl : baseUrl + "/")
                .addConverterFactory(GsonConverterFactory.create())
                .build();
    }

    public static Retrofit getOpenSubsServer() {
        return openSubsServer;
    }
}
