/*
 * Adapts FailureHandler to a task future: each exception passed to onFailure is forwarded to
 * FutureUtils.fail together with the stored future and result holder.
 */
package callbacks;

import tasks.TaskFuture;

import callbacks.FailureHandler;

import results.ResultHolder;

final class FailureListener implements FailureHandler {

  private final TaskFuture future;
  private final ResultHolder resultHolder;

  private FailureListener(TaskFuture future, ResultHolder resultHolder) {
    this.future = future;
    this.resultHolder = resultHolder;
  }

  public static FailureHandler create(TaskFuture future, ResultHolder resultHolder) {
    return new FailureListener(future, resultHolder);
  }

  @Override public void onFailure(Exception e) {
    FutureUtils.fail(future, resultHolder, e);
  }
}
