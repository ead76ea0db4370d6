/* Stand-in for the agent platform's ParamsMap: the named parameters an agent is started with. */
package casa.abcl;

import java.util.TreeMap;

public class ParamsMap extends TreeMap<String,Object> {
  public Object getJavaObject(String name) {
    return get(name);
  }
}
