/* Stand-in for the agent platform's window UI. The camera agent only tests for it and adds its
 * picture as a tab; the stand-in never creates one. */
package casa.ui;

import java.awt.Component;

public abstract class AbstractInternalFrame implements AgentUI {
  public abstract void addTab(String title, Component component, boolean select);

  public abstract void setSize(int width, int height);
}
