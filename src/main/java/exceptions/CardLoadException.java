package exceptions;

/**
 * The stored credit cards could not be read back, with the reason as its message.
 */
public class CardLoadException extends Exception {

    public CardLoadException(String message) {
        super(message);
    }
}
