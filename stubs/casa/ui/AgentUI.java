/* Stand-in for the agent platform's AgentUI: the user interface that started agents are handed
 * to. */
package casa.ui;

import casa.Agent;

public interface AgentUI {
  /** Called by CASAProcess.startAgent once the agent is registered. */
  void agentStarted(Agent agent);
}
