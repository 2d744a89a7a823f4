/*
 * Marks the answer to a video upload; its status comes from StatusResponse.
 */
package gov.pp.fio.response_models;

public class UploadVideoResponse extends StatusResponse {
}
