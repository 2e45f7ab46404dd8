/*
 * Declares the server's endpoints as Retrofit methods, each returning a call whose answer is
 * parsed into CommonResponse. Paths are relative to the base address RestClient reads from
 * settings, and RestClient's Gson converter writes the JSON bodies and reads the answers. Form
 * methods take CommonParams maps, multipart methods take MultipartParams maps, and
 * updateCustomFields takes a CommonParamJson map. Callers usually enqueue the call with a
 * ResponseResolver, which judges the answer's status.
 */
package com.obvalin.retrofit2;

import com.google.gson.JsonObject;

import java.util.Map;

import okhttp3.RequestBody;
import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.PartMap;
import retrofit2.http.Query;

/**
 * The server's endpoints.
 */
public interface ApiInterface {

    /**
     * Each map entry becomes one url-encoded form field. CommonParams drops null values before
     * they reach here, since Retrofit rejects a null field value.
     */
    @FormUrlEncoded
    @POST("update_fleet_location")
    Call<CommonResponse> updateFleetLocation(@FieldMap Map<String, String> map);

    @FormUrlEncoded
    @POST("update_online_status")
    Call<CommonResponse> updateOnlineStatus(@FieldMap Map<String, String> map);

    /**
     * The only GET here. Retrofit leaves a query parameter out of the url when its value is null.
     */
    @GET("directions")
    Call<CommonResponse> getDirections(@Query("origin") String origin, @Query("destination") String destination);

    @FormUrlEncoded
    @POST("change_task_status")
    Call<CommonResponse> changeTaskStatus(@FieldMap Map<String, String> map);

    /**
     * Each entry is a part named by its key. A file part's key already carries its filename, as
     * MultipartParams.addFile builds it.
     */
    @Multipart
    @POST("upload_file")
    Call<CommonResponse> uploadFile(@PartMap Map<String, RequestBody> map);

    @FormUrlEncoded
    @POST("upload_user_rating")
    Call<CommonResponse> uploadUserRating(@FieldMap Map<String, String> map);

    @FormUrlEncoded
    @POST("fetch_job_report")
    Call<CommonResponse> fetchJobReport(@FieldMap Map<String, String> map);

    @FormUrlEncoded
    @POST("get_weekly_job_report")
    Call<CommonResponse> getWeeklyJobReport(@FieldMap Map<String, String> map);

    @FormUrlEncoded
    @POST("set_day_availability")
    Call<CommonResponse> setDayAvailability(@FieldMap Map<String, String> map);

    @Multipart
    @POST("upload_profile_pic")
    Call<CommonResponse> uploadProfilePic(@PartMap Map<String, RequestBody> map);

    @FormUrlEncoded
    @POST("edit_profile")
    Call<CommonResponse> editProfile(@FieldMap Map<String, String> map);

    @FormUrlEncoded
    @POST("view_signup_fleet")
    Call<CommonResponse> viewSignupFleet(@FieldMap Map<String, String> map);

    @FormUrlEncoded
    @POST("get_team_tags_on_signup")
    Call<CommonResponse> getTeamTagsOnSignup(@FieldMap Map<String, String> map);

    @Multipart
    @POST("update_task_detail")
    Call<CommonResponse> updateTaskDetail(@PartMap Map<String, RequestBody> map);

    @Multipart
    @POST("add_task_details")
    Call<CommonResponse> addTaskDetails(@PartMap Map<String, RequestBody> map);

    @FormUrlEncoded
    @POST("delete_task_detail")
    Call<CommonResponse> deleteTaskDetail(@FieldMap Map<String, String> map);

    /**
     * Sent as a JSON body rather than form fields, so lists and maps among the values keep their
     * structure.
     */
    @POST("update_custom_fields")
    Call<CommonResponse> updateCustomFields(@Body Map<String, Object> map);

    @Multipart
    @POST("update_custom_field_for_file")
    Call<CommonResponse> updateCustomFieldForFile(@PartMap Map<String, RequestBody> map);

    /**
     * The JsonObject is written out as it stands as the request body.
     */
    @POST("update_offline_data")
    Call<CommonResponse> updateOfflineData(@Body JsonObject body);

    @FormUrlEncoded
    @POST("fleet_logout")
    Call<CommonResponse> fleetLogout(@FieldMap Map<String, String> map);
}
