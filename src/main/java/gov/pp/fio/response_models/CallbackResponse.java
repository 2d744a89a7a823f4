/*
 * Marks the answer to a callback request; its status comes from StatusResponse.
 */
package gov.pp.fio.response_models;

public class CallbackResponse extends StatusResponse {
}
