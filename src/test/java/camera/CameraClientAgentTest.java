package camera;

import static org.junit.jupiter.api.Assertions.*;

import java.util.concurrent.TimeUnit;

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
    Scene.Robot.commands.clear();
    Scene.start(ConcreteCameraAgent.class, "camera", 8888);
    Scene.start(Scene.Robot.class, "robot", 8887);
    Scene.start(CameraClientAgent.class, "cameraClient", 8889, "CAMERA", ":8888");
    assertEquals("drive 100 32768", Scene.Robot.commands.poll(10, TimeUnit.SECONDS));
    new Scene().circle(Scene.RED, 220, 225).show();
    assertEquals("drive 0 32768", Scene.Robot.commands.poll(10, TimeUnit.SECONDS));
  }

  @Test
  void getAngleGivesTheBearingInEachQuadrant() {
    assertEquals(45, CameraClientAgent.getAngle(1, 1, 0, 0));
    assertEquals(135, CameraClientAgent.getAngle(-1, 1, 0, 0));
    assertEquals(225, CameraClientAgent.getAngle(-1, -1, 0, 0));
    assertEquals(315, CameraClientAgent.getAngle(1, -1, 0, 0));
    assertEquals(180, CameraClientAgent.getAngle(-1, 0, 0, 0));
    assertEquals(270, CameraClientAgent.getAngle(0, 0, 0, 0));
  }
}
