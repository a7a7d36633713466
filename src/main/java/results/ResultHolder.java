package results;

/**
 * Keeps the exception a call ended with, for whoever reads it later.
 */
public class ResultHolder {

  private volatile Exception error;

  public void setError(Exception error) {
    this.error = error;
  }

  public Exception getError() {
    return error;
  }
}
