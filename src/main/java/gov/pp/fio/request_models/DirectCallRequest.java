/*
 * Carries a direct call request; its field names are the JSON keys, and the assist test reads
 * phone_number, callback_phone_number and app_version_text back by name.
 */
package gov.pp.fio.request_models;

/**
 * JSON body of api/user/callback for a direct call request with the user's statement.
 */
public class DirectCallRequest {

    private String phone_number;
    private String callback_phone_number;
    /**
     * The statement the user typed before confirming the call.
     */
    private String description;
    private String app_version_text;
    private String fcm_token;

    public DirectCallRequest(String phone_number, String callback_phone_number, String description,
                             String app_version_text, String fcm_token) {
        this.phone_number = phone_number;
        this.callback_phone_number = callback_phone_number;
        this.description = description;
        this.app_version_text = app_version_text;
        this.fcm_token = fcm_token;
    }
}
