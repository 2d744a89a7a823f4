/*
 * Marks the answer to a URL report; its status comes from StatusResponse.
 */
package gov.pp.fio.response_models;

public class UploadURLResponse extends StatusResponse {
}
