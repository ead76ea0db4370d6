/*
 * Tests the camera client against a live camera and a recording Robot. Scene draws the picture,
 * and the client is started with CAMERA set to port 8888. Each command the client gives the robot
 * is taken from Robot.commands, waiting up to 10 s. Redrawing the scene in mid-test changes what
 * the camera sees, so each later poll checks the client's reaction to the new picture. Two tests
 * send client commands and then read the outcome from the camera or from its display.
 */
package camera;

import static org.junit.jupiter.api.Assertions.*;

import com.googlecode.javacv.CanvasFrame;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.lang.reflect.Field;
import java.util.concurrent.TimeUnit;

import javax.swing.ImageIcon;
import javax.swing.JLabel;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class CameraClientAgentTest {
  @AfterEach
  void finish() {
    Scene.finishAll();
  }

  @Test
  void loopDrivesTheRobotTowardTheBallAndStopsItWhenTheRobotIsNotSeen() throws Exception {
    new Scene().triangle(Scene.PINK, 100, 120, 41).circle(Scene.RED, 220, 225).show();
    // commands is static and shared by every test, so leftovers from earlier tests are dropped
    // first.
    Scene.Robot.commands.clear();
    Scene.start(ConcreteCameraAgent.class, "camera", 8888);
    Scene.start(Scene.Robot.class, "robot", 8887);
    Scene.start(CameraClientAgent.class, "cameraClient", 8889, "CAMERA", ":8888");
    // The ball lies at dx 120, dy 105 from the triangle, a bearing of about 41°, which is the
    // triangle's heading, so a drive is expected rather than a turn.
    assertEquals("drive 100 32768", Scene.Robot.commands.poll(10, TimeUnit.SECONDS));
    new Scene().circle(Scene.RED, 220, 225).show();
    // With no triangle in view, the robot must be stopped.
    assertEquals("drive 0 32768", Scene.Robot.commands.poll(10, TimeUnit.SECONDS));
    // The ball is at dx -17, dy -98, a bearing of about 260°, so the expected turn is heading
    // minus bearing: 350 - 260 = 90, within 8.
    new Scene().triangle(Scene.PINK, 100, 120, 350).circle(Scene.RED, 83, 22).show();
    String turn = Scene.Robot.commands.poll(10, TimeUnit.SECONDS);
    assertTrue(turn.startsWith("rotate-deg "), turn);
    assertEquals(350 - 260, Integer.parseInt(turn.substring(11)), 8);
  }

  @Test
  void loopStopsTheRobotWhenTheCameraDoesNotAnswer() throws Exception {
    Scene.Robot.commands.clear();
    Scene.start(Scene.Robot.class, "robot", 8887);
    // No agent is on 8888, so each request to the camera fails at once; the client must still stop
    // the robot.
    Scene.start(CameraClientAgent.class, "cameraClient", 8889, "CAMERA", ":8888");
    assertEquals("drive 0 32768", Scene.Robot.commands.poll(10, TimeUnit.SECONDS));
  }

  @Test
  void calibrateColorThroughTheClientStoresTheAverageOfTheCentre() throws Exception {
    // The 40x40 rectangle covers the picture's centre at (160,120).
    new Scene().rect(new Color(10, 200, 30), 140, 100, 40, 40).show();
    ConcreteCameraAgent camera = Scene.start(ConcreteCameraAgent.class, "camera", 8888);
    CameraClientAgent client = Scene.start(CameraClientAgent.class, "cameraClient", 8889, "CAMERA", ":8888");
    client.abclEval("(camera-client-agent.calibrate-color \"pink\")", null);
    // 10,200,30 packs to 0x0AC81E, listed as 0xac81e: a uniform patch averages to its own color,
    // stored under the name given.
    assertTrue(camera.abclEval("(camera-agent.show-colors)", null).toString().contains("pink 0xac81e"));
  }

  @Test
  void setDisplayThroughTheClientShowsTheColorMask() throws Exception {
    new Scene().circle(Scene.RED, 260, 75).show();
    ConcreteCameraAgent camera = Scene.start(ConcreteCameraAgent.class, "camera", 8888);
    CameraClientAgent client = Scene.start(CameraClientAgent.class, "cameraClient", 8889, "CAMERA", ":8888");
    client.abclEval("(camera-client-agent.set-display \"red\")", null);
    // Asks for a reading so that the frame is drawn with the red mask.
    camera.abclEval("(camera-agent.get-color-data \"circle\" \"red\")", null);
    // Relies on the private field name frame and on CanvasFrame showing its image in a JLabel at
    // index 0; renaming either breaks this test.
    Field frame = ConcreteCameraAgent.class.getDeclaredField("frame");
    frame.setAccessible(true);
    JLabel canvas = (JLabel) ((CanvasFrame) frame.get(camera)).getContentPane().getComponent(0);
    BufferedImage shown = (BufferedImage) ((ImageIcon) canvas.getIcon()).getImage();
    // The mask is white where the color matched and black elsewhere, with the alpha byte masked
    // off; (30,200) is white background in the picture yet black in the mask.
    assertEquals(0xFFFFFF, shown.getRGB(260, 75) & 0xFFFFFF);
    assertEquals(0, shown.getRGB(30, 200) & 0xFFFFFF);
  }

  @Test
  void getAngleGivesTheBearingInEachQuadrant() {
    // The expected results make getAngle(x1, y1, x2, y2) the bearing in degrees from the second
    // point to the first.
    assertEquals(45, CameraClientAgent.getAngle(1, 1, 0, 0));
    assertEquals(135, CameraClientAgent.getAngle(-1, 1, 0, 0));
    assertEquals(225, CameraClientAgent.getAngle(-1, -1, 0, 0));
    assertEquals(315, CameraClientAgent.getAngle(1, -1, 0, 0));
    assertEquals(180, CameraClientAgent.getAngle(-1, 0, 0, 0));
    // Coincident points are expected to give 270.
    assertEquals(270, CameraClientAgent.getAngle(0, 0, 0, 0));
  }
}
