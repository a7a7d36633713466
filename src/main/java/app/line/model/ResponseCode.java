/*
 * Lists the outcome kinds a LineApiResponse can carry; isSuccess tests against SUCCESS and
 * isNetworkError against NETWORK_ERROR.
 */
package app.line.model;

public enum ResponseCode {
    @SuppressWarnings("unused") SUCCESS, @SuppressWarnings("unused") CANCEL,
    @SuppressWarnings("unused") NETWORK_ERROR,
    @SuppressWarnings("unused") SERVER_ERROR,
    @SuppressWarnings("unused") AUTHENTICATION_AGENT_ERROR,
    @SuppressWarnings("unused") INTERNAL_ERROR
}
