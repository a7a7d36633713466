package exceptions;

/**
 * A call to the server that did not succeed, with the reason as its message.
 */
public class ApiException extends Exception {

    public ApiException(String message) {
        super(message);
    }
}
