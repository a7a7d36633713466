package callbacks;

import responses.WrappedResponse;
import results.ResultHolder;
import tasks.TaskFuture;

final class FutureUtils {

  /**
   * Keeps the exception in the holder, then completes the future with it.
   */
  static void fail(TaskFuture future, ResultHolder resultHolder, Exception e) {
    resultHolder.setError(e);
    future.completeExceptionally(e);
  }

  static Object unwrap(WrappedResponse response) {
    return response.getResult();
  }
}
