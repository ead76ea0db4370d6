/* Stand-in for the agent platform's PerformDescriptor: what a perform... method answers. Its
 * entries go into the reply; a negative status makes the reply a failure, and the explanation
 * is the reply's content. */
package casa;

import java.util.LinkedHashMap;

public class PerformDescriptor extends LinkedHashMap<String,String> {
  private final int status;

  public PerformDescriptor() {
    this(0);
  }

  public PerformDescriptor(int status) {
    this(status, null);
  }

  public PerformDescriptor(int status, String explanation) {
    this.status = status;
    if (explanation != null) put("content", explanation);
  }

  public int getStatusValue() {
    return status;
  }
}
