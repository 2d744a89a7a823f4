/*
 * Marks the answer to a direct call request; its status comes from StatusResponse.
 */
package gov.pp.fio.response_models;

public class DirectCallResponse extends StatusResponse {
}
