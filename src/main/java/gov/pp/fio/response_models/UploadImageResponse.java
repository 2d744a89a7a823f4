/*
 * Marks the answer to an image upload; its status comes from StatusResponse.
 */
package gov.pp.fio.response_models;

public class UploadImageResponse extends StatusResponse {
}
