/*
 * Marks the answer to an audio upload; its status comes from StatusResponse.
 */
package gov.pp.fio.response_models;

public class UploadAudioResponse extends StatusResponse {
}
