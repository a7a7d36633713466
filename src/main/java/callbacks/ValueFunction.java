package callbacks;

/**
 * Maps a call's result to the value handed on.
 */
public interface ValueFunction {

  Object apply(Object result);
}
