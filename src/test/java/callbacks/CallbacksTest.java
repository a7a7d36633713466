/*
 * Plain JUnit tests of two callbacks. FailureListener must complete a TaskFuture exceptionally and
 * keep that same exception in a ResultHolder. ResultUnwrapper must return the object held inside a
 * WrappedResponse.
 */
package callbacks;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.ExecutionException;

import org.junit.Test;

import responses.WrappedResponse;
import results.ResultHolder;
import tasks.TaskFuture;

public class CallbacksTest {

  @Test
  public void failureEndsTheFutureAndKeepsTheException() throws InterruptedException {
    TaskFuture future = new TaskFuture();
    ResultHolder holder = new ResultHolder();
    Exception cause = new IllegalStateException("offline");

    FailureListener.create(future, holder).onFailure(cause);

    assertTrue(future.isCompletedExceptionally());
    assertSame(cause, holder.getError());
    try {
      // get rethrows the failure wrapped in an ExecutionException, whose cause must be the very
      // exception passed to onFailure.
      future.get();
      throw new AssertionError("future completed normally");
    } catch (ExecutionException e) {
      assertSame(cause, e.getCause());
    }
  }

  @Test
  public void unwrapperHandsOnTheWrappedResult() {
    Object result = new Object();
    assertSame(result, ResultUnwrapper.getInstance().apply(new WrappedResponse(result)));
  }
}
