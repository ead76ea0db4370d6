/* Stand-in for the agent platform's StatusObject: a status (negative for a failure) with an
 * explanation and the object it is about. */
package casa;

public class StatusObject<T> {
  private final int status;
  private final String explanation;
  private final T object;

  public StatusObject(int status, String explanation, T object) {
    this.status = status;
    this.explanation = explanation;
    this.object = object;
  }

  public int getStatusValue() {
    return status;
  }

  public T getObject() {
    return object;
  }

  public String toString() {
    return "status " + status + ": " + explanation;
  }
}
