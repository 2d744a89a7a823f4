/*
 * Marks the answer to submitted feedback; its status comes from StatusResponse.
 */
package gov.pp.fio.response_models;

public class FeedbackResponse extends StatusResponse {
}
