/*
 * Declares the HTTP endpoints the app calls through Retrofit, each method returning a Call that
 * the caller executes or enqueues. Audio, video and image report uploads go as multipart forms
 * that carry phone number, description, coordinates and device token alongside the media. A web
 * URL report and phone registration go as URL-encoded forms. The rest fetch link metadata, send a
 * one-time code through query parameters, and post callback, direct-call and feedback requests as
 * serialized bodies.
 */
package gov.pp.fio.server_utils;

import gov.pp.fio.request_models.CallbackPhoneRequest;
import gov.pp.fio.request_models.DirectCallRequest;
import gov.pp.fio.request_models.FeedbackRequest;
import gov.pp.fio.response_models.CallbackResponse;
import gov.pp.fio.response_models.DirectCallResponse;
import gov.pp.fio.response_models.FeedbackResponse;
import gov.pp.fio.response_models.RegisterPhoneResponse;
import gov.pp.fio.response_models.UploadAudioResponse;
import gov.pp.fio.response_models.UploadImageResponse;
import gov.pp.fio.response_models.UploadURLResponse;
import gov.pp.fio.response_models.UploadVideoResponse;
import gov.pp.fio.response_models.UrlMetaResponse;

import java.util.List;

import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.http.Query;

public interface APIservice {
    /**
     * Named RequestBody parts are sent as given, while the unnamed MultipartBody.Part supplies its
     * own part name and file name; String and boolean parts pass through the configured converter.
     */
    @Multipart
    @POST("api/mobile/voice_upload")
    Call<UploadAudioResponse> uploadAudioReport(@Part("phone_number") RequestBody phoneNumber, @Part("description") RequestBody desc, @Part("lat") RequestBody lat, @Part("lon") RequestBody lon, @Part MultipartBody.Part audio, @Part("device_token") String device_token);

    /**
     * Each element of the videos list becomes a separate part, so two videos yield two file parts
     * in one request.
     */
    @Multipart
    @POST("api/mobile/video_upload")
    Call<UploadVideoResponse> uploadVideoReport(@Part("phone_number") RequestBody phoneNumber, @Part("description") RequestBody desc, @Part("lat") RequestBody lat, @Part("lon") RequestBody lon, @Part List<MultipartBody.Part> videos, @Part("device_token") String device_token, @Part("sign_lang") boolean sign_language);

    @Multipart
    @POST("api/mobile/image_upload")
    Call<UploadImageResponse> uploadImageReport(@Part("phone_number") RequestBody phoneNumber, @Part("description") RequestBody desc, @Part("lat") RequestBody lat, @Part("lon") RequestBody lon, @Part List<MultipartBody.Part> images, @Part("device_token") String device_token);

    /**
     * Fields are URL-encoded as key=value pairs in the request body, and a null field is omitted.
     */
    @FormUrlEncoded
    @POST("api/mobile/web_url")
    Call<UploadURLResponse> uploadUrl(@Field("phone_number") String phoneNumber, @Field("url") String url, @Field("description") String desc, @Field("lat") String latitude, @Field("lon") String longitude, @Field("device_token") String device_token);

    @FormUrlEncoded
    @POST("api/mobile/register_mobile")
    Call<RegisterPhoneResponse> registerPhone(@Field("phone_number") String phoneNumber, @Field("device_token") String deviceToken);

    @GET("metaDataService")
    Call<List<UrlMetaResponse>> getUrlMeta(@Query("url") String url);

    /**
     * All eight values travel as query parameters; the POST carries no body.
     */
    @POST("api/msgSend2.php")
    Call<ResponseBody> sendOTP(@Query("mobile") String mobile, @Query("password") String password, @Query("numbers") String otp, @Query("sender") String sender, @Query("dateSend") String dateSend, @Query("timeSend") String timeSend, @Query("applicationType") String applicationType, @Query("msg") String msg);

    @POST("api/user/callback")
    Call<CallbackResponse> callbackAPI(@Body CallbackPhoneRequest callbackPhoneRequest);

    /**
     * Shares the callback path with callbackAPI but sends a DirectCallRequest and parses a
     * DirectCallResponse.
     */
    @POST("api/user/callback")
    Call<DirectCallResponse> directAPI(@Body DirectCallRequest directReportRequest);

    @POST("api/user/feedback")
    Call<FeedbackResponse> feedbackAPI(@Body FeedbackRequest feedbackRequest);
}
