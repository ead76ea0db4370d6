/* Stand-in for the agent platform's StandardOutAgentUI: reads typed commands from standard
 * input, one a line, evaluates each and prints its result. End of input only stops the reading. */
package casa.ui;

import casa.Agent;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Arrays;

public class StandardOutAgentUI implements AgentUI {
  private Agent agent;

  /** The first agent handed in evaluates the commands; each runs on the agent that declares it. */
  public synchronized void agentStarted(Agent started) {
    if (agent != null) return;
    agent = started;
    Thread reader = new Thread(this::readCommands, "console");
    reader.setDaemon(true);
    reader.start();
  }

  private void readCommands() {
    BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
    try {
      for (String line; (line = in.readLine()) != null; ) {
        if (line.isBlank()) continue;
        Object result = agent.abclEval(line, null);
        System.out.println(result instanceof int[] ? Arrays.toString((int[]) result)
                           : result == null ? "nil" : result);
      }
    } catch (IOException e) {
      System.out.println("console: " + e);
    }
  }
}
