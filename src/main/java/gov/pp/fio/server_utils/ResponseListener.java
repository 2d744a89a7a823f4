/*
 * Callback that reports a single result as a string key with an untyped value.
 */
package gov.pp.fio.server_utils;

public interface ResponseListener {
    void responseListener(String key, Object value);
}
