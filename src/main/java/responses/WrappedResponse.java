package responses;

/**
 * A response that carries the call's result inside it.
 */
public class WrappedResponse {

  private final Object result;

  public WrappedResponse(Object result) {
    this.result = result;
  }

  public Object getResult() {
    return result;
  }
}
