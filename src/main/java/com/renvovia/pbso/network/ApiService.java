/*
 * Declares the Retrofit HTTP endpoints of the v2 API: GET calls for offenders, arrests, the
 * sheriff message, locations, bulletins and tip categories, and POST calls that register a device
 * or submit a tip. Paths have no leading slash, so Retrofit appends them to the base URL's path.
 * Each method returns an unstarted Call that the caller runs. A @Query, @Field or @Part given null
 * is left out of the request, and both tip calls and device registration answer with BaseResponse.
 */
package com.renvovia.pbso.network;

import com.renvovia.pbso.models.BulletinModel;
import com.renvovia.pbso.models.LocationModel;
import com.renvovia.pbso.models.SheriffMessageModel;
import com.renvovia.pbso.models.recentarrests.RecentArrestsModel;
import com.renvovia.pbso.models.sexoffenders.SexOffenderModel;

import java.util.HashMap;

import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.http.Query;

public interface ApiService {

    /**
     * Takes no filter parameters; the response body is read as a JSON array.
     */
    @GET("v2/api/getPersnsData")
    Call<SexOffenderModel[]> getSexOffenders();

    /**
     * Null filters are dropped from the query string, so passing only the two dates sends just
     * start_date and end_date.
     */
    @GET("v2/api/showArrested")
    Call<RecentArrestsModel[]> getRecentArrests(@Query("start_date") String startDate,
                                                @Query("end_date") String endDate,
                                                @Query("arresting_agency") String arrestingAgency,
                                                @Query("name") String name,
                                                @Query("address") String address);

    @GET("v2/api/sheriffMessage")
    Call<SheriffMessageModel> getSheriffMessage();

    @GET("v2/api/location")
    Call<LocationModel[]> getLocations();

    /**
     * The three getBulletins overloads share one endpoint and differ only in which parameters they
     * send; radius is a primitive int, so it is always sent, 0 included.
     */
    @GET("v2/api/bulletin")
    Call<BulletinModel[]> getBulletins(@Query("device_id") String deviceId,
                                       @Query("location_id") String locationId,
                                       @Query("location_filter_ids") String locationFilterIds,
                                       @Query("lat") String lat,
                                       @Query("lon") String lon,
                                       @Query("radius") int radius);

    /**
     * Same as the overload above, without location_filter_ids.
     */
    @GET("v2/api/bulletin")
    Call<BulletinModel[]> getBulletins(@Query("device_id") String deviceId,
                                       @Query("location_id") String locationId,
                                       @Query("lat") String lat,
                                       @Query("lon") String lon,
                                       @Query("radius") int radius);

    @GET("v2/api/bulletin")
    Call<BulletinModel[]> getBulletins(@Query("lat") String lat,
                                       @Query("lon") String lon,
                                       @Query("radius") int radius);

    /**
     * Looks up one bulletin by id on the same endpoint, yet the response is still parsed as an
     * array.
     */
    @GET("v2/api/bulletin")
    Call<BulletinModel[]> getBulletin(@Query("id") long id);

    /**
     * The JSON object is read as string keys mapped to string values; both category calls share
     * this shape.
     */
    @GET("v2/api/get_homeland_categories")
    Call<HashMap<String, String>> getHomelandCategories();

    @GET("v2/api/get_categories")
    Call<HashMap<String, String>> getCategories();

    /**
     * Sent form-url-encoded; platform is an int and is always present, while a null device_token
     * would be omitted.
     */
    @FormUrlEncoded
    @POST("v2/api/register_device")
    Call<BaseResponse> registerDevice(@Field("device_id") String deviceId,
                                      @Field("device_token") String deviceToken,
                                      @Field("platform") int platform);

    /**
     * Each value travels as a separate multipart part named by its annotation and must already be
     * a RequestBody, so the caller builds every part, including the file content and its filename.
     */
    @Multipart
    @POST("v2/api/create_homeland_tip")
    Call<BaseResponse> createHomelandTip(@Part("location_id") RequestBody locationId,
                                         @Part("tip_category_id") RequestBody tipCategory,
                                         @Part("tip_description") RequestBody description,
                                         @Part("tip_creator_name") RequestBody name,
                                         @Part("tip_creator_phone") RequestBody phone,
                                         @Part("tip_file_content") RequestBody fileContent,
                                         @Part("lat") RequestBody latitude,
                                         @Part("lon") RequestBody longitude,
                                         @Part("tip_file_lat") RequestBody tipFileLat,
                                         @Part("tip_file_lon") RequestBody tipFileLon,
                                         @Part("filename") RequestBody filename);

    /**
     * Same parts as createHomelandTip plus importance, posted to a different path.
     */
    @Multipart
    @POST("v2/api/create_tip")
    Call<BaseResponse> createTip(@Part("location_id") RequestBody locationId,
                                 @Part("tip_category_id") RequestBody tipCategory,
                                 @Part("importance") RequestBody importance,
                                 @Part("tip_description") RequestBody description,
                                 @Part("tip_creator_name") RequestBody name,
                                 @Part("tip_creator_phone") RequestBody phone,
                                 @Part("tip_file_content") RequestBody fileContent,
                                 @Part("lat") RequestBody latitude,
                                 @Part("lon") RequestBody longitude,
                                 @Part("tip_file_lat") RequestBody tipFileLat,
                                 @Part("tip_file_lon") RequestBody tipFileLon,
                                 @Part("filename") RequestBody filename);

}
