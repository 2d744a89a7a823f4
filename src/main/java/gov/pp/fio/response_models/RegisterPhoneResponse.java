/*
 * Marks the phone registration answer; OTPActivity treats receiving this type as success.
 */
package gov.pp.fio.response_models;

public class RegisterPhoneResponse extends StatusResponse {
}
