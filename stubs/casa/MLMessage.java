/* Stand-in for the agent platform's MLMessage: a message as named parameters (performative, act,
 * sender, receiver, content, reply-with, in-reply-to, ...), kept in the order they were set. */
package casa;

import java.util.LinkedHashMap;
import java.util.Map;

public class MLMessage extends LinkedHashMap<String,String> {
  public static MLMessage getNewMLMessage(String... keyValues) {
    MLMessage m = new MLMessage();
    for (int i = 0; i + 1 < keyValues.length; i += 2) m.put(keyValues[i], keyValues[i + 1]);
    return m;
  }

  public String getParameter(String key) {
    return get(key);
  }

  public String getContent() {
    return get("content");
  }

  /** One line, or with pretty one parameter a line. */
  public String toString(boolean pretty) {
    StringBuilder b = new StringBuilder("(").append(get("performative"));
    for (Map.Entry<String,String> e : entrySet())
      if (!e.getKey().equals("performative"))
        b.append(pretty ? "\n  :" : " :").append(e.getKey()).append(' ').append(e.getValue());
    return b.append(')').toString();
  }
}
