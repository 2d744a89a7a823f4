/*
 * Callback that hands back up to three typed results plus a url string.
 */
package gov.pp.fio.server_utils;

public interface IRetrofitResponse<T,S,U> {
    void processFinish(T output,S output2,U output3,String url);
}
