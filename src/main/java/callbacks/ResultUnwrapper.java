/*
 * Stateless singleton ValueFunction that casts each result to WrappedResponse and returns whatever
 * FutureUtils.unwrap gives back for it.
 */
package callbacks;

import callbacks.ValueFunction;

import responses.WrappedResponse;

final class ResultUnwrapper implements ValueFunction {

  private static final ResultUnwrapper instance = new ResultUnwrapper();

  private ResultUnwrapper() {}

  public static ValueFunction getInstance() {
    return instance;
  }

  @Override public Object apply(Object result) {
    // A result of any other type fails the cast with a ClassCastException.
    return FutureUtils.unwrap((WrappedResponse) result);
  }
}
