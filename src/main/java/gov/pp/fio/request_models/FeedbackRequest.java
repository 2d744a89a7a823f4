/*
 * Carries the user's feedback text with the phone number, app version and device token; its field
 * names are the JSON keys.
 */
package gov.pp.fio.request_models;

/**
 * JSON body of api/user/feedback.
 */
public class FeedbackRequest {

    private String phone_number;
    private String feedback_text;
    private String app_version_text;
    private String fcm_token;

    public FeedbackRequest(String phone_number, String feedback_text, String app_version_text, String fcm_token) {
        this.phone_number = phone_number;
        this.feedback_text = feedback_text;
        this.app_version_text = app_version_text;
        this.fcm_token = fcm_token;
    }
}
