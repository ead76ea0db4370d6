/*
 * Draws a test picture, publishes it as the file that the system property camera.image names, and
 * tracks the agents that tests start so finishAll can end them. triangle, circle and rect paint in
 * turn onto one 320x240 image that starts all white. show writes the image out, and it can be
 * called again to change the picture under a running camera. Robot puts each drive or turn command
 * it receives into a static queue that tests poll.
 */
package camera;

import casa.Agent;
import casa.CASAProcess;
import casa.LispAccessible;
import casa.abcl.ParamsMap;
import casa.ui.AgentUI;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import javax.imageio.ImageIO;

/** A picture for the stand-in camera to serve, drawn by the test, and the agents a test starts. */
public class Scene {
  static final Color PINK = new Color(237, 125, 196), RED = new Color(249, 88, 103),
                     GREEN = new Color(64, 155, 120), BLUE = new Color(0, 0, 255);
  /**
   * Shared by all tests and emptied by finishAll.
   */
  private static final List<Agent> started = new ArrayList<Agent>();

  private final BufferedImage picture = new BufferedImage(320, 240, BufferedImage.TYPE_INT_RGB);
  private final Graphics2D g = picture.createGraphics();

  Scene() {
    rect(Color.WHITE, 0, 0, 320, 240);
  }

  /** A narrow isosceles triangle (sides 100, base 50) around its centroid (x, y), its apex toward
    * heading degrees, y growing downward. */
  Scene triangle(Color color, double x, double y, double heading) {
    // height is about 96.8. At heading 0 with the centroid at (100,120), the apex is two thirds of
    // the height ahead at (165,120), and the base corners are a third behind, 25 to each side, at
    // (68,145) and (68,95).
    double height = Math.sqrt(100 * 100 - 25 * 25), dx = Math.cos(Math.toRadians(heading)),
           dy = Math.sin(Math.toRadians(heading)), baseX = x - height / 3 * dx, baseY = y - height / 3 * dy;
    g.setColor(color);
    g.fillPolygon(new int[] {(int) Math.round(x + 2 * height / 3 * dx), (int) Math.round(baseX - 25 * dy),
                             (int) Math.round(baseX + 25 * dy)},
                  new int[] {(int) Math.round(y + 2 * height / 3 * dy), (int) Math.round(baseY + 25 * dx),
                             (int) Math.round(baseY - 25 * dx)}, 3);
    return this;
  }

  Scene circle(Color color, int x, int y) {
    g.setColor(color);
    // The circle has a diameter of 26 and is centred on (x, y).
    g.fillOval(x - 13, y - 13, 26, 26);
    return this;
  }

  Scene rect(Color color, int x, int y, int width, int height) {
    g.setColor(color);
    g.fillRect(x, y, width, height);
    return this;
  }

  /** Makes this the picture the camera serves, replacing the last one at once. */
  void show() throws IOException {
    // Writes to a side file and then moves it over scene.png in one atomic step, so a reader of
    // scene.png never sees a half-written picture.
    File next = new File("target/scene-next.png"), shown = new File("target/scene.png");
    ImageIO.write(picture, "png", next);
    Files.move(next.toPath(), shown.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
    // Also points camera.image back at scene.png after a test has set it to another path.
    System.setProperty("camera.image", shown.getPath());
  }

  static <T extends Agent> T start(Class<T> cls, String name, int port, String... keyValues) {
    // startAgent builds the agent through its (ParamsMap, AgentUI) constructor and returns null
    // when that fails.
    T agent = cls.cast(CASAProcess.startAgent(a -> { }, cls, name, port, keyValues));
    started.add(agent);
    return agent;
  }

  static void finishAll() {
    // pendingFinishRun unregisters each agent's port and shuts down its task queue.
    for (Agent agent : started) agent.pendingFinishRun();
    started.clear();
  }

  /** The robot that the client and the Controller steer: keeps each command it is told. */
  public static class Robot extends Agent {
    /**
     * Static, so the commands of every Robot in every test land in one queue, which tests clear
     * before polling.
     */
    static final BlockingQueue<String> commands = new LinkedBlockingQueue<String>();

    static {
      // Registers drive and rotate under the names iRobot.drive and iRobot.rotate-deg, so typed
      // commands with those names reach them.
      createCasaLispOperators(Robot.class);
    }

    /**
     * startAgent looks this constructor up by its two parameter types.
     */
    public Robot(ParamsMap params, AgentUI ui) throws Exception {
      super(params, ui);
    }

    @LispAccessible(name = "iRobot.drive")
    public void drive(int velocity, int radius) {
      commands.add("drive " + velocity + " " + radius);
    }

    @LispAccessible(name = "iRobot.rotate-deg")
    public void rotate(int degrees) {
      commands.add("rotate-deg " + degrees);
    }
  }
}
