/* Stand-in for the agent platform's CASAProcess: starts agents in this process and finds them by
 * port. At shutdown (Ctrl-C) every started agent gets pendingFinishRun(). */
package casa;

import casa.abcl.ParamsMap;
import casa.ui.AgentUI;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class CASAProcess {
  private static final Map<Integer,Agent> agents = new ConcurrentHashMap<Integer,Agent>();

  static {
    Runtime.getRuntime().addShutdownHook(new Thread(() -> {
      for (Agent agent : agents()) agent.pendingFinishRun();
    }));
  }

  /** Constructs cls with the parameters NAME, PORT and the key-value pairs given, registers it
    * under its port and hands it to ui; prints why and returns null when construction fails. */
  public static Agent startAgent(AgentUI ui, Class<? extends Agent> cls, String name, int port,
                                 String... keyValues) {
    ParamsMap params = new ParamsMap();
    params.put("NAME", name);
    params.put("PORT", port);
    for (int i = 0; i + 1 < keyValues.length; i += 2) params.put(keyValues[i], keyValues[i + 1]);
    Agent agent;
    try {
      agent = cls.getConstructor(ParamsMap.class, AgentUI.class).newInstance(params, ui);
    } catch (InvocationTargetException e) {
      System.out.println("CASAProcess.startAgent: cannot start " + name + ": " + e.getCause());
      return null;
    } catch (ReflectiveOperationException e) {
      System.out.println("CASAProcess.startAgent: cannot start " + name + ": " + e);
      return null;
    }
    agents.put(port, agent);
    agent.initializeAfterRegistered(true);
    ui.agentStarted(agent);
    return agent;
  }

  static Agent agentAt(int port) {
    return agents.get(port);
  }

  static Collection<Agent> agents() {
    return new ArrayList<Agent>(agents.values());
  }

  static void finished(Agent agent) {
    agents.remove(agent.port, agent);
  }
}
