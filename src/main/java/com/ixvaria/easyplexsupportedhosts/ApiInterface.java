/*
 * Declares the Retrofit call to the OpenSubs server's hxfile endpoint, with api and id sent as
 * query parameters.
 */
package com.ixvaria.easyplexsupportedhosts;

import com.ixvaria.easyplexsupportedhosts.Sites.Hxfile;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;

public interface ApiInterface {

    @GET("hxfile")
    Call<Hxfile> getHxfile(@Query("api") String api, @Query("id") String id);
}
