/*
 * Fetches one page of the Atom feed; the leading slash drops any base URL path.
 */
package com.renvovia.pbso.network;

import com.renvovia.pbso.models.RssFeedModel;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;

public interface NewsService {

    @GET("/feed/atom")
    Call<RssFeedModel> getNews(@Query("paged") int page);

}
