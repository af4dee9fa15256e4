/*
 * Stand-in for Fast Android Networking's com.androidnetworking.AndroidNetworking, which no registry
 * here serves: the members the site classes call, plus initialize(Context, OkHttpClient), doing the
 * HTTP work through OkHttp.
 */
package com.androidnetworking;

import android.content.Context;

import com.androidnetworking.common.ANRequest;

import okhttp3.OkHttpClient;

public class AndroidNetworking {

    private static OkHttpClient client = new OkHttpClient();

    /** Sends every later request through the given client. */
    public static void initialize(Context context, OkHttpClient okHttpClient) {
        client = okHttpClient;
    }

    /**
     * One builder serves both GET and POST here. The library gives GET and POST separate builder
     * types.
     */
    public static ANRequest.Builder get(String url) {
        return new ANRequest.Builder(client, url, false);
    }

    public static ANRequest.Builder post(String url) {
        return new ANRequest.Builder(client, url, true);
    }
}
