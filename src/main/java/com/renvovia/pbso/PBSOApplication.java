/*
 * Builds the two Retrofit clients the app uses, once per process, and keeps shared counters of
 * started screens and working location providers. onCreate starts Firebase and Flurry, then makes
 * one OkHttpClient that both clients share. One client talks JSON to BASE_URL, with Gson reading
 * dates in DATE_TIME_FORMAT; the other parses the news feed as XML. Both deliver callbacks on the
 * main thread, and other components reach them through getApiService and getNewsService, which
 * return null until onCreate has run.
 */
package com.renvovia.pbso;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;

import com.renvovia.pbso.network.ApiService;
import com.renvovia.pbso.network.NewsService;
import com.google.firebase.FirebaseApp;
import com.google.gson.GsonBuilder;

import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.converter.simplexml.SimpleXmlConverterFactory;

public class PBSOApplication extends Application {

    /**
     * Pattern Gson uses for every Date field in API JSON, with 24-hour hours and seconds.
     */
    public static final String DATE_TIME_FORMAT = "yyyy-MM-dd HH:mm:ss";

    private ApiService apiService;
    private NewsService newsService;

    private int locationProvidersWorkingCount = 0;
    private int startedUIsCount = 0;

    @Override
    public void onCreate() {
        super.onCreate();
        FirebaseApp.initializeApp(this);
        FlurryAgentWrapper.init(this);

        OkHttpClient.Builder httpClientBuilder = new OkHttpClient.Builder();

        httpClientBuilder.connectTimeout(1L, TimeUnit.MINUTES);
        httpClientBuilder.readTimeout(1L, TimeUnit.MINUTES);
        // Uploads get three minutes to send, longer than the one-minute connect and read limits.
        httpClientBuilder.writeTimeout(3L, TimeUnit.MINUTES);
        OkHttpClient httpClient = httpClientBuilder.build();

        // Answers are handed to the main thread, as Retrofit does by itself only where it detects
        // Android's VM.
        Executor mainThread = new Handler(Looper.getMainLooper())::post;

        GsonBuilder gsonBuilder = new GsonBuilder().setDateFormat(DATE_TIME_FORMAT);

        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(BuildConfig.BASE_URL)
                .client(httpClient)
                .callbackExecutor(mainThread)
                .addConverterFactory(GsonConverterFactory.create(gsonBuilder.create()))
                .build();
        apiService = retrofit.create(ApiService.class);

        // The news base URL can be replaced through the pbso.newsUrl system property, as BASE_URL
        // can through pbso.baseUrl.
        Retrofit retrofitNews = new Retrofit.Builder()
                .baseUrl(System.getProperty("pbso.newsUrl", "https://news.example/"))
                .client(httpClient)
                .callbackExecutor(mainThread)
                .addConverterFactory(SimpleXmlConverterFactory.create())
                .build();
        newsService = retrofitNews.create(NewsService.class);
    }

    public ApiService getApiService() {
        return apiService;
    }

    public NewsService getNewsService() {
        return newsService;
    }

    public int getLocationProvidersWorkingCount() {
        return locationProvidersWorkingCount;
    }

    /**
     * Sets the number of working location providers; negative values are ignored.
     */
    public void setLocationProvidersWorkingCount(int locationProvidersWorkingCount) {
        if(locationProvidersWorkingCount >= 0) {
            this.locationProvidersWorkingCount = locationProvidersWorkingCount;
        }
    }

    /**
     * Screens call onUIStarted and onUIStopped in pairs; the app counts as in the background only
     * while no started screen is left, so a missed stop call keeps it in the foreground.
     */
    public void onUIStarted() {
        startedUIsCount++;
    }

    public void onUIStopped() {
        startedUIsCount--;
    }

    public boolean isAppInBackground() {
        return startedUIsCount == 0;
    }
}
