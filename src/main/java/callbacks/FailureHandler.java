package callbacks;

/**
 * Told when a call fails.
 */
public interface FailureHandler {

  void onFailure(Exception e);
}
