/*
 * Checks that the Controller, started with no parameters, turns and drives the robot on 6903. It
 * steers by where the camera on 6904 sees the green triangle and the blue ball, and it reacts to
 * each redrawn picture.
 */
package camera;

import static org.junit.jupiter.api.Assertions.*;

import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class ControllerTest {
  @AfterEach
  void finish() {
    Scene.finishAll();
  }

  @Test
  void controllerTurnsTheRobotThenDrivesItTowardTheGoalAsThePictureChanges() throws Exception {
    new Scene().triangle(Scene.GREEN, 100, 100, 180).circle(Scene.BLUE, 60, 225).show();
    Scene.Robot.commands.clear();
    Scene.start(ConcreteCameraAgent.class, "camera", 6904);
    Scene.start(Scene.Robot.class, "robot", 6903);
    Scene.start(Controller.class, "controller", 6905);
    String turn = Scene.Robot.commands.poll(10, TimeUnit.SECONDS);
    assertTrue(turn.startsWith("rotate-deg "), turn);
    // The ball is at dx -40, dy 125, a bearing near 108°, so the expected turn is 180 - 108 = 72.
    assertEquals(180 - 108, Integer.parseInt(turn.substring(11)), 8);
    new Scene().triangle(Scene.GREEN, 60, 100, 90).circle(Scene.BLUE, 60, 225).show();
    // Drops the commands given for the previous picture.
    Scene.Robot.commands.clear();
    assertEquals("drive 100 32768", Scene.Robot.commands.poll(10, TimeUnit.SECONDS));
    new Scene().triangle(Scene.GREEN, 100, 100, 0).circle(Scene.BLUE, 235, 136).show();
    Scene.Robot.commands.clear();
    // In the last picture the ball is about 15° off heading 0 (dx 135, dy 36), yet a drive is
    // still expected.
    assertEquals("drive 100 32768", Scene.Robot.commands.poll(10, TimeUnit.SECONDS));
  }
}
