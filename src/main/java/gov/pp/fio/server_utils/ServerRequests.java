/*
 * Sends the app's requests to three remote hosts through Retrofit and reports each outcome back
 * through a ResponseListener. Every public method builds its own OkHttpClient from
 * SelfSigningClientBuilder and a fresh Retrofit with a Gson converter, so the static URL and
 * account constants are the only shared state. Most methods also read the "FCMToken" preference,
 * send it with the request, and hand the call to APIHelper.enqueueWithRetry. In the callbacks a
 * fixed tag per request goes to the listener, together with either the parsed response or one of
 * the strings "failed", "wrong", "ERROR" or "empty"; the four upload methods also log a "Failed
 * Upload" event to Answers on each non-success path.
 */
package gov.pp.fio.server_utils;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;

import gov.pp.fio.R;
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
import gov.pp.fio.utils.SelfSigningClientBuilder;

import java.io.File;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Has only static members, and every method returns void: a result reaches the caller only through
 * the callback given to APIHelper.enqueueWithRetry, never as a return value.
 */
public class ServerRequests {

    // Each host can be pointed elsewhere by a JVM system property (README: the stand-in servers).
    private static final String BASE_URL = System.getProperty("fio.base.url", "https://fio.example");
    /**
     * Read only by getUrlMeta. Retrofit rejects a base URL whose path does not end in a slash, so
     * an override needs the trailing slash like the default.
     */
    private static final String BASE_URL_META = System.getProperty("fio.meta.url", "http://tools.buzzstream.com/");
    /**
     * Read only by sendOtpAPI, which pairs it with the two account constants below.
     */
    private static final String BASE_URL_OTP = System.getProperty("fio.otp.url", "http://doo.ae/");
    /**
     * Sent by sendOtpAPI as the first argument of every OTP request, with PASSWORD as the second.
     */
    private static final String USERNAME = "SMS_USERNAME_PLACEHOLDER";
    private static final String PASSWORD = "SMS_PASSWORD_PLACEHOLDER";


    /**
     * Registers phoneNumber with the stored token and reports under the tag "register": the
     * RegisterPhoneResponse on status "success", "failed" on status "failed", "wrong" for any
     * other status, a null body or an exception, and "ERROR" when the call itself fails. Unlike
     * the uploads it logs no analytics event.
     */
    public static void registerPhoneAPI(Activity activity, String phoneNumber, final ResponseListener listener) {


        OkHttpClient client = SelfSigningClientBuilder.createClient(activity);
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(BASE_URL)
                .addConverterFactory(GsonConverterFactory.create())
                .client(client)
                .build();

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(activity);
        // A missing preference gives an empty string rather than null, so the token argument is
        // never null.
        String fcmToken = preferences.getString("FCMToken", "");
        APIservice apiService = retrofit.create(APIservice.class);
        Call<RegisterPhoneResponse> call = apiService.registerPhone(phoneNumber,fcmToken);

        // The second argument here is 30; the image upload, callback and direct-call requests pass
        // 3 instead.
        APIHelper.enqueueWithRetry(call, 30, new Callback<RegisterPhoneResponse>() {
            @Override
            public void onResponse(@NonNull Call<RegisterPhoneResponse> call, Response<RegisterPhoneResponse> response) {

                try {


                    // Retrofit's body() is null for a non-2xx HTTP reply, so such a reply lands in
                    // the "wrong" branch below rather than in onFailure.
                    RegisterPhoneResponse registerPhoneResponse = response.body();
                    // The body and status are null-checked first so equals is never called on
                    // null; a status such as "pending" matches neither test and is reported as
                    // "wrong".
                    if (registerPhoneResponse != null && registerPhoneResponse.getStatus() != null
                            && registerPhoneResponse.getStatus().equals("success")) {

                        listener.responseListener("register", registerPhoneResponse);

                    } else if (registerPhoneResponse != null && registerPhoneResponse.getStatus() != null
                            && registerPhoneResponse.getStatus().equals("failed")) {
                        listener.responseListener("register", "failed");

                    } else {
                        listener.responseListener("register", "wrong");

                    }
                } catch (Exception e) {

                    // The try also wraps the listener call above, so if the listener throws while
                    // handling the success object it is called a second time, now with "wrong".
                    e.printStackTrace();
                    listener.responseListener("register", "wrong");

                }

            }

            @Override
            public void onFailure(Call<RegisterPhoneResponse> call, Throwable t) {
                // Reached when no usable reply arrives, for example a network error or a body Gson
                // cannot parse; "ERROR" keeps this apart from replies the server did send.
                listener.responseListener("register", "ERROR");

            }
        });
    }


    /**
     * Uploads every image path in selectedImageList as one multipart request together with phone,
     * description, coordinates and token, reporting under the tag "image" with the same outcome
     * strings as registerPhoneAPI. Each non-success path first logs a "Failed Upload" event whose
     * "cause" attribute separates the four cases: "status:failed", "something went wrong",
     * "exception" or "connection failed".
     */
    public static void uploadImageReport(Activity activity, ArrayList<String> selectedImageList, String phoneNumber,
                                         String description, Double latitude, Double longitude, final ResponseListener listener) {

        // Final copy read by the anonymous callback when it builds its analytics events.
        final String phone = phoneNumber;

        OkHttpClient client = SelfSigningClientBuilder.createClient(activity);

        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(BASE_URL)
                .addConverterFactory(GsonConverterFactory.create())
                .client(client)
                .build();
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(activity);
        String fcmToken = preferences.getString("FCMToken", "");
        List<MultipartBody.Part> parts = new ArrayList<>();

        // Each path becomes its own part under the same form name "file", so several images arrive
        // as a repeated field; an empty list sends only the text parts. The part's file name is
        // the last path segment, e.g. "/sdcard/DCIM/a.jpg" is sent as "a.jpg".
        for (int i = 0; i < selectedImageList.size(); i++) {
            File file = new File(selectedImageList.get(i));
            RequestBody mFile = RequestBody.create(MediaType.parse("image/*"), file);
            MultipartBody.Part fileToUpload = MultipartBody.Part.createFormData("file", file.getName(), mFile);
            parts.add(fileToUpload);

        }

        // Each text field is its own text/plain part. String.valueOf on a null Double gives the
        // text "null", so a missing coordinate is sent as that word rather than left out.
        RequestBody mDescription = RequestBody.create(MediaType.parse("text/plain"), description);
        RequestBody mLatitude = RequestBody.create(MediaType.parse("text/plain"), String.valueOf(latitude));
        RequestBody mLongitude = RequestBody.create(MediaType.parse("text/plain"), String.valueOf(longitude));
        RequestBody mPhone_number = RequestBody.create(MediaType.parse("text/plain"), phoneNumber);


        APIservice apiService = retrofit.create(APIservice.class);
        Call<UploadImageResponse> call = apiService.uploadImageReport(mPhone_number, mDescription,
                mLatitude, mLongitude, parts, fcmToken);
        // Passes 3, unlike the 30 used by the video, audio and URL uploads.
        APIHelper.enqueueWithRetry(call, 3, new Callback<UploadImageResponse>() {

            @Override
            public void onResponse(Call<UploadImageResponse> call, Response<UploadImageResponse> response) {
                try {


                    UploadImageResponse imageResponse = response.body();
                    if (imageResponse != null && imageResponse.getStatus() != null
                            && imageResponse.getStatus().equals("success")) {

                        listener.responseListener("image", imageResponse);

                    } else if (imageResponse != null && imageResponse.getStatus() != null
                            && imageResponse.getStatus().equals("failed")) {
                        // The event carries the phone, the incident type "image" and the cause,
                        // and is logged before the listener runs.
                        Answers.getInstance().logCustom(new CustomEvent("Failed Upload")
                                .putCustomAttribute("phoneNumber", phone)
                                .putCustomAttribute("incident_type", "image")
                                .putCustomAttribute("cause", "status:failed"));
                        listener.responseListener("image", "failed");

                    } else {
                        // Covers a null body, a null status or any status other than "success" and
                        // "failed".
                        Answers.getInstance().logCustom(new CustomEvent("Failed Upload")
                                .putCustomAttribute("phoneNumber", phone)
                                .putCustomAttribute("incident_type", "image")
                                .putCustomAttribute("cause", "something went wrong"));
                        listener.responseListener("image", "wrong");

                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Answers.getInstance().logCustom(new CustomEvent("Failed Upload")
                            .putCustomAttribute("phoneNumber", phone)
                            .putCustomAttribute("incident_type", "image")
                            .putCustomAttribute("cause", "exception"));
                    listener.responseListener("image", "wrong");

                }
            }

            @Override
            public void onFailure(Call<UploadImageResponse> call, Throwable t) {
                // Logged before the listener call, so the event is recorded even if the listener
                // throws; onFailure has no try around it.
                Answers.getInstance().logCustom(new CustomEvent("Failed Upload")
                        .putCustomAttribute("phoneNumber", phone)
                        .putCustomAttribute("incident_type", "image")
                        .putCustomAttribute("cause", "connection failed"));
                listener.responseListener("image", "ERROR");


            }
        });

    }


    public static void uploadVideoReport(Activity activity, ArrayList<String> selectedVideoList, String phoneNumber,
                                         String description, Double latitude, Double longitude, final ResponseListener listener, boolean showSms) {

        final String phone = phoneNumber;

        OkHttpClient client = SelfSigningClientBuilder.createClient(activity);

        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(BASE_URL)
                .addConverterFactory(GsonConverterFactory.create())
                .client(client)
                .build();
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(activity);
        String fcmToken = preferences.getString("FCMToken", "");
        List<MultipartBody.Part> parts = new ArrayList<>();

        for (int i = 0; i < selectedVideoList.size(); i++) {
            File file = new File(selectedVideoList.get(i));
            RequestBody mFile = RequestBody.create(MediaType.parse("video/*"), file);
            MultipartBody.Part fileToUpload = MultipartBody.Part.createFormData("file", file.getName(), mFile);
            parts.add(fileToUpload);


        }


        RequestBody mDescription = RequestBody.create(MediaType.parse("text/plain"), description);
        RequestBody mLatitude = RequestBody.create(MediaType.parse("text/plain"), String.valueOf(latitude));
        RequestBody mLongitude = RequestBody.create(MediaType.parse("text/plain"), String.valueOf(longitude));
        RequestBody mPhone_number = RequestBody.create(MediaType.parse("text/plain"), phoneNumber);


        APIservice apiService = retrofit.create(APIservice.class);
        Call<UploadVideoResponse> call = apiService.uploadVideoReport(mPhone_number, mDescription,
                mLatitude, mLongitude, parts, fcmToken, showSms);

        // Passes 30 here, where the image upload passes 3.
        APIHelper.enqueueWithRetry(call, 30, new Callback<UploadVideoResponse>() {



            @Override
            public void onResponse(Call<UploadVideoResponse> call, Response<UploadVideoResponse> response) {
                try {


                    UploadVideoResponse videoResponse = response.body();
                    if (videoResponse != null && videoResponse.getStatus() != null
                            && videoResponse.getStatus().equals("success")) {


                        listener.responseListener("video", videoResponse);


                    } else if (videoResponse != null && videoResponse.getStatus() != null
                            && videoResponse.getStatus().equals("failed")) {
                        Answers.getInstance().logCustom(new CustomEvent("Failed Upload")
                                .putCustomAttribute("phoneNumber", phone)
                                .putCustomAttribute("incident_type", "video")
                                .putCustomAttribute("cause", "status:failed"));
                        listener.responseListener("video", "failed");

                    } else {
                        // The cause here is "wrong", not the "something went wrong" written by the
                        // image, audio and URL uploads, which matters when filtering these events
                        // by cause.
                        Answers.getInstance().logCustom(new CustomEvent("Failed Upload")
                                .putCustomAttribute("phoneNumber", phone)
                                .putCustomAttribute("incident_type", "video")
                                .putCustomAttribute("cause", "wrong"));
                        listener.responseListener("video", "wrong");


                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Answers.getInstance().logCustom(new CustomEvent("Failed Upload")
                            .putCustomAttribute("phoneNumber", phone)
                            .putCustomAttribute("incident_type", "video")
                            .putCustomAttribute("cause", "exception"));
                    listener.responseListener("video", "wrong");


                }
            }

            @Override
            public void onFailure(Call<UploadVideoResponse> call, Throwable t) {
                Answers.getInstance().logCustom(new CustomEvent("Failed Upload")
                        .putCustomAttribute("phoneNumber", phone)
                        .putCustomAttribute("incident_type", "video")
                        .putCustomAttribute("cause", "connection failed"));
                listener.responseListener("video", "ERROR");


            }
        });

    }


    /**
     * Sends exactly one audio file, so it builds a single part rather than a list; the text
     * fields, outcome strings and "Failed Upload" logging match the other uploads, under the tag
     * "audio".
     */
    public static void uploadAudioReport(Activity activity, String selectedAudio, String phoneNumber,
                                         String description, Double latitude, Double longitude, final ResponseListener listener) {
        final String phone = phoneNumber;

        OkHttpClient client = SelfSigningClientBuilder.createClient(activity);

        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(BASE_URL)
                .addConverterFactory(GsonConverterFactory.create())
                .client(client)
                .build();
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(activity);
        String fcmToken = preferences.getString("FCMToken", "");
        // selectedAudio must be non-null: new File(null) throws NullPointerException before any
        // request is built, and no listener call follows.
        File file = new File(selectedAudio);

        RequestBody mFile = RequestBody.create(MediaType.parse("audio/*"), file);
        MultipartBody.Part fileToUpload = MultipartBody.Part.createFormData("file", file.getName(), mFile);


        RequestBody mDescription = RequestBody.create(MediaType.parse("text/plain"), description);
        RequestBody mLatitude = RequestBody.create(MediaType.parse("text/plain"), String.valueOf(latitude));
        RequestBody mLongitude = RequestBody.create(MediaType.parse("text/plain"), String.valueOf(longitude));
        RequestBody mPhone_number = RequestBody.create(MediaType.parse("text/plain"), phoneNumber);


        APIservice apiService = retrofit.create(APIservice.class);
        Call<UploadAudioResponse> call = apiService.uploadAudioReport(mPhone_number, mDescription,
                mLatitude, mLongitude, fileToUpload, fcmToken);

        APIHelper.enqueueWithRetry(call, 30, new Callback<UploadAudioResponse>() {

            @Override
            public void onResponse(Call<UploadAudioResponse> call, Response<UploadAudioResponse> response) {
                try {


                    UploadAudioResponse audioResponse = response.body();
                    if (audioResponse != null && audioResponse.getStatus() != null
                            && audioResponse.getStatus().equals("success")) {


                        listener.responseListener("audio", audioResponse);


                    } else if (audioResponse != null && audioResponse.getStatus() != null
                            && audioResponse.getStatus().equals("failed")) {
                        // Logged with incident type "audio" before the listener gets "failed".
                        Answers.getInstance().logCustom(new CustomEvent("Failed Upload")
                                .putCustomAttribute("phoneNumber", phone)
                                .putCustomAttribute("incident_type", "audio")
                                .putCustomAttribute("cause", "status:failed"));
                        listener.responseListener("audio", "failed");

                    } else {
                        Answers.getInstance().logCustom(new CustomEvent("Failed Upload")
                                .putCustomAttribute("phoneNumber", phone)
                                .putCustomAttribute("incident_type", "audio")
                                .putCustomAttribute("cause", "something went wrong"));
                        listener.responseListener("audio", "wrong");


                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Answers.getInstance().logCustom(new CustomEvent("Failed Upload")
                            .putCustomAttribute("phoneNumber", phone)
                            .putCustomAttribute("incident_type", "audio")
                            .putCustomAttribute("cause", "exception"));
                    listener.responseListener("audio", "wrong");


                }
            }

            @Override
            public void onFailure(Call<UploadAudioResponse> call, Throwable t) {

                // Logged before the listener call so the event survives a throwing listener.
                Answers.getInstance().logCustom(new CustomEvent("Failed Upload")
                        .putCustomAttribute("phoneNumber", phone)
                        .putCustomAttribute("incident_type", "audio")
                        .putCustomAttribute("cause", "connection failed"));
                listener.responseListener("audio", "ERROR");


            }
        });

    }


    /**
     * Reports a web address instead of a file: every field, the coordinates included, goes as a
     * plain string argument rather than a multipart body, and outcomes come back under the tag
     * "web_url" with the same logging as the file uploads.
     */
    public static void uploadURLAPI(Activity activity, String url, String phoneNumber,
                                    String description, Double latitude, Double longitude, final ResponseListener listener) {

        final String phone = phoneNumber;


        OkHttpClient client = SelfSigningClientBuilder.createClient(activity);
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(BASE_URL)
                .addConverterFactory(GsonConverterFactory.create())
                .client(client)
                .build();

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(activity);
        String fcmToken = preferences.getString("FCMToken", "");

        APIservice apiService = retrofit.create(APIservice.class);
        // String.valueOf turns a null Double into "null" here too, so a missing longitude is sent
        // as the four letters null.
        Call<UploadURLResponse> call = apiService.uploadUrl(phoneNumber, url,
                description, String.valueOf(latitude), String.valueOf(longitude),fcmToken);

        APIHelper.enqueueWithRetry(call, 30, new Callback<UploadURLResponse>() {
            @Override
            public void onResponse(@NonNull Call<UploadURLResponse> call, Response<UploadURLResponse> response) {

                try {


                    UploadURLResponse urlResponse = response.body();
                    if (urlResponse != null && urlResponse.getStatus() != null
                            && urlResponse.getStatus().equals("success")) {

                        listener.responseListener("web_url", urlResponse);

                    } else if (urlResponse != null && urlResponse.getStatus() != null
                            && urlResponse.getStatus().equals("failed")) {
                        // Same event shape as the file uploads, with incident type "web_url".
                        Answers.getInstance().logCustom(new CustomEvent("Failed Upload")
                                .putCustomAttribute("phoneNumber", phone)
                                .putCustomAttribute("incident_type", "web_url")
                                .putCustomAttribute("cause", "status:failed"));

                        listener.responseListener("web_url", "failed");

                    } else {
                        Answers.getInstance().logCustom(new CustomEvent("Failed Upload")
                                .putCustomAttribute("phoneNumber", phone)
                                .putCustomAttribute("incident_type", "web_url")
                                .putCustomAttribute("cause", "something went wrong"));

                        listener.responseListener("web_url", "wrong");

                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Answers.getInstance().logCustom(new CustomEvent("Failed Upload")
                            .putCustomAttribute("phoneNumber", phone)
                            .putCustomAttribute("incident_type", "web_url")
                            .putCustomAttribute("cause", "exception"));

                    listener.responseListener("web_url", "wrong");

                }
            }

            @Override
            public void onFailure(Call<UploadURLResponse> call, Throwable t) {
                Answers.getInstance().logCustom(new CustomEvent("Failed Upload")
                        .putCustomAttribute("phoneNumber", phone)
                        .putCustomAttribute("incident_type", "web_url")
                        .putCustomAttribute("cause", "connection failed"));

                listener.responseListener("web_url", "ERROR");


            }


        });

    }


    /**
     * Sends the feedback text, phone number, version and token as one FeedbackRequest object. It
     * takes no listener and shows no progress, so the caller gets no report of the outcome; the
     * callbacks only read the status and print any exception.
     */
    public static void sendFeedbackAPI(Activity activity, String feedbackText,
                                       String phoneNumberFeedback, String version) {

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(activity);
        String fcmToken = preferences.getString("FCMToken", "");

        OkHttpClient client = SelfSigningClientBuilder.createClient(activity);
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(BASE_URL)
                .addConverterFactory(GsonConverterFactory.create())
                .client(client)
                .build();


        APIservice apiService = retrofit.create(APIservice.class);
        // The constructor receives phone, text, version, token in that order, which differs from
        // this method's own parameter order.
        Call<FeedbackResponse> call = apiService.feedbackAPI(new FeedbackRequest(phoneNumberFeedback, feedbackText,
                version, fcmToken));

        APIHelper.enqueueWithRetry(call, 30, new Callback<FeedbackResponse>() {
            @Override
            public void onResponse(@NonNull Call<FeedbackResponse> call, Response<FeedbackResponse> response) {
                try {
                    FeedbackResponse feedBackResponse = response.body();
                    if (feedBackResponse != null && feedBackResponse.getStatus() != null) {
                        if (feedBackResponse.getStatus().equals("success")) {


                        }
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }

            }

            @Override
            public void onFailure(Call<FeedbackResponse> call, Throwable t) {


            }
        });

    }


    /**
     * Asks the metadata host about url and passes back only the first element of the returned
     * list, under the tag "url_meta". It neither reads nor sends the token.
     */
    public static void getUrlMeta(Activity activity, String url, final ResponseListener listener) {
        OkHttpClient client = SelfSigningClientBuilder.createClient(activity);
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(BASE_URL_META)
                .addConverterFactory(GsonConverterFactory.create())
                .client(client)
                .build();


        APIservice apiService = retrofit.create(APIservice.class);
        Call<List<UrlMetaResponse>> call = apiService.getUrlMeta(url);

        APIHelper.enqueueWithRetry(call, 30, new Callback<List<UrlMetaResponse>>() {
            @Override
            public void onResponse(@NonNull Call<List<UrlMetaResponse>> call1, Response<List<UrlMetaResponse>> response) {
                try {
                    List<UrlMetaResponse> urlMetaResponseList = response.body();
                    // Three outcomes: a non-empty list whose first entry has a URL yields that
                    // entry, so a reply of two entries passes only the first; an empty list yields
                    // "empty"; a null body or a first entry with a null URL yields "wrong".
                    if (urlMetaResponseList != null && urlMetaResponseList.size() > 0 && urlMetaResponseList.get(0).getUrl() != null) {

                        listener.responseListener("url_meta", urlMetaResponseList.get(0));


                    } else if (urlMetaResponseList != null && urlMetaResponseList.size() == 0) {

                        listener.responseListener("url_meta", "empty");


                    } else {


                        listener.responseListener("url_meta", "wrong");
                    }

                } catch (Exception e) {

                    e.printStackTrace();
                    listener.responseListener("url_meta", "wrong");
                }
            }

            @Override
            public void onFailure(Call<List<UrlMetaResponse>> call1, Throwable t) {

                // Failures with no reply are reported as "ERROR", as in the other methods that
                // take a listener.
                listener.responseListener("url_meta", "ERROR");


            }
        });
    }


    /**
     * Texts a one-time code to mobilenumber through the OTP host and, once the host answers with
     * any body, passes the code itself to the listener under the tag "otp". A blank randomOtp
     * makes it create a fresh code, while a non-blank one is sent as given; randomOtp must not be
     * null, since equals is called on it first.
     */
    public static void sendOtpAPI(Activity activity, String mobilenumber, final ResponseListener listener, String randomOtp) {
        OkHttpClient client = SelfSigningClientBuilder.createClient(activity);
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(BASE_URL_OTP)
                .addConverterFactory(GsonConverterFactory.create())
                .client(client)
                .build();

        String random = "";
        // Only the empty string and a single space count as blank, so a value of two spaces is
        // sent as the code.
        if (randomOtp.equals("") || randomOtp.equals(" ") || randomOtp.length() < 1) {
            random = generateOTP();

        } else {
            random = randomOtp;
        }


        APIservice apiService = retrofit.create(APIservice.class);
        // The message is the code followed by a fixed sentence, e.g. "4821 is your OTP for MSS".
        String otpmessage = random + " is your OTP for MSS";
        // Arguments follow the order sendOTP declares: the two account constants, the number, four
        // fixed string values, then the message.
        Call<ResponseBody> call = apiService.sendOTP(USERNAME, PASSWORD, mobilenumber,
                "2131", "0", "0",  "3", otpmessage);

        // Needed because random is assigned more than once, so it is not effectively final and the
        // anonymous callback cannot capture it directly.
        final String finalRandom = random;
        APIHelper.enqueueWithRetry(call, 30, new Callback<ResponseBody>() {
            @Override
            public void onResponse(@NonNull Call<ResponseBody> call1, @NonNull Response<ResponseBody> response) {
                try {
                    ResponseBody otpResponse = response.body();
                    // Any non-null body counts as sent; its content is not inspected, so any 2xx
                    // reply with a body returns the code.
                    if (otpResponse != null) {

                        listener.responseListener("otp", finalRandom);
                    } else {


                        listener.responseListener("otp", "wrong");
                    }

                } catch (Exception e) {

                    e.printStackTrace();
                    listener.responseListener("otp", "wrong");
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                // The code is not passed back on failure; the listener gets "ERROR" instead, so a
                // caller that needs the code must wait for a success.
                listener.responseListener("otp", "ERROR");
            }
        });

    }


    // Four-digit code in the range 1000..9999.
    private static String generateOTP() {
        // nextInt(9000) yields 0 to 8999, so adding 1000 keeps four digits with no leading zero; a
        // draw of 42 becomes "1042".
        int otp = new SecureRandom().nextInt(9000) + 1000;
        return String.valueOf(otp);
    }


    /**
     * Requests a callback to callBackPhoneNumber, sending the stored number, version and token in
     * a CallbackPhoneRequest. A non-cancelable progress dialog covers the screen while the call is
     * out, and no listener is taken, so the dialog closing is the only effect the caller sees.
     */
    public static void sendCallbackPhoneAPI(Activity activity, final String callBackPhoneNumber, String version) {

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(activity);
        String fcmToken = preferences.getString("FCMToken", "");
        // Shown before the request is built, so the activity must be able to show a dialog at call
        // time; both callbacks dismiss it.
        final ProgressDialog progress = new ProgressDialog(activity);
        progress.setMessage(activity.getString(R.string.please_wait));
        progress.setCancelable(false);
        progress.show();


        // Reads the stored number under the key "0000000000", giving an empty string when nothing
        // is saved.
        String mobileNumberRead = preferences.getString("0000000000", "");
        OkHttpClient client = SelfSigningClientBuilder.createClient(activity);
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(BASE_URL)
                .addConverterFactory(GsonConverterFactory.create())
                .client(client)
                .build();


        APIservice apiService = retrofit.create(APIservice.class);
        Call<CallbackResponse> call = apiService.callbackAPI(new CallbackPhoneRequest(mobileNumberRead, callBackPhoneNumber,
                version, fcmToken));

        // Passes 3, like the image upload and the direct call.
        APIHelper.enqueueWithRetry(call, 3, new Callback<CallbackResponse>() {
            @Override
            public void onResponse(@NonNull Call<CallbackResponse> call1, Response<CallbackResponse> response) {
                try {
                    CallbackResponse callBackResponse = response.body();
                    if (callBackResponse != null && callBackResponse.getStatus() != null) {
                        if (callBackResponse.getStatus().equals("success")) {


                        }
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Placed after the try/catch so the dialog closes even when reading the body
                // throws.
                progress.dismiss();

            }

            @Override
            public void onFailure(Call<CallbackResponse> call1, Throwable t) {

                // Without this a failed call would leave the non-cancelable dialog on screen.
                progress.dismiss();

            }
        });

    }


    /**
     * Sends a direct-call request with the stored number, description, version and token,
     * reporting under the tag "directcall". Its mapping differs from the uploads: a non-"success"
     * status gives "failed", a null body or status gives "wrong", an exception while handling the
     * reply gives "ERROR", and a failed call gives "failed". It logs no analytics event.
     */
    public static void directCallAPI(Activity activity, String description, String version, final ResponseListener listener) {

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(activity);
        String fcmToken = preferences.getString("FCMToken", "");


        String mobileNumberRead = preferences.getString("0000000000", "");
        OkHttpClient client = SelfSigningClientBuilder.createClient(activity);
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(BASE_URL)
                .addConverterFactory(GsonConverterFactory.create())
                .client(client)
                .build();


        APIservice apiService = retrofit.create(APIservice.class);
        // The same mobileNumberRead fills both of the first two constructor arguments.
        Call<DirectCallResponse> call = apiService.directAPI(new DirectCallRequest(mobileNumberRead,
                mobileNumberRead, description, version, fcmToken));

        APIHelper.enqueueWithRetry(call, 3, new Callback<DirectCallResponse>() {
            @Override
            public void onResponse(@NonNull Call<DirectCallResponse> call1, Response<DirectCallResponse> response) {

                try {
                    DirectCallResponse directCallResponse = response.body();
                    if (directCallResponse != null && directCallResponse.getStatus() != null) {
                        if (directCallResponse.getStatus().equals("success")) {

                            listener.responseListener("directcall", directCallResponse);

                        } else {
                            listener.responseListener("directcall", "failed");
                        }
                    } else {
                        listener.responseListener("directcall", "wrong");
                    }

                } catch (Exception e) {

                    // Comes before printStackTrace, so if the listener throws here the exception
                    // leaves the callback and no trace is printed.
                    listener.responseListener("directcall", "ERROR");


                    e.printStackTrace();
                }

            }

            @Override
            public void onFailure(Call<DirectCallResponse> call1, Throwable t) {

                // Reports "failed", the same string a non-success status produces above, rather
                // than the "ERROR" the other methods use for this case.
                listener.responseListener("directcall", "failed");

            }
        });

    }

}
