package gov.pp.fio.response_models;

/**
 * The backend's answer to a request: its status is "success" or "failed".
 */
public class StatusResponse {

    private String status;

    public String getStatus() {
        return status;
    }
}
