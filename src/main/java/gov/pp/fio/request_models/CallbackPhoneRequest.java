package gov.pp.fio.request_models;

/**
 * JSON body of api/user/callback when the user asks to be called back on a number.
 */
public class CallbackPhoneRequest {

    private String phone_number;
    private String callback_phone_number;
    private String app_version_text;
    private String fcm_token;

    public CallbackPhoneRequest(String phone_number, String callback_phone_number, String app_version_text, String fcm_token) {
        this.phone_number = phone_number;
        this.callback_phone_number = callback_phone_number;
        this.app_version_text = app_version_text;
        this.fcm_token = fcm_token;
    }
}
