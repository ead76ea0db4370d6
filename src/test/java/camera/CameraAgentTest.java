/*
 * Tests the camera agent by asking it questions. Most tests draw a picture with Scene, start the
 * camera on port 8888 and an asking agent on 8890, then send requests whose act names the camera
 * command. A reply carries status 0 and content, or -1 when the camera refuses. Positions are
 * compared field by field with some slack. Ending the agents after each test frees the ports for
 * the next one.
 */
package camera;

import static org.junit.jupiter.api.Assertions.*;

import casa.Agent;
import casa.CASAProcess;
import casa.MLMessage;
import casa.StatusObject;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class CameraAgentTest {
  /**
   * Set by startCamera, so ask works only after startCamera has run.
   */
  private Agent asker;

  @AfterEach
  void finish() {
    // Ends every agent that Scene.start made, which unregisters their ports so the next test can
    // reuse 8888 and 8890.
    Scene.finishAll();
  }

  private StatusObject<MLMessage> ask(String act, String content) {
    // Waits up to 5 s. Status is 0 for a reply, -1 for a failure reply or no agent at 8888, and -2
    // when nothing comes back in time.
    return asker.sendRequestAndWait(MLMessage.getNewMLMessage("performative", "request", "act", act,
                                    "receiver", ":8888", "content", content), 5000);
  }

  private ConcreteCameraAgent startCamera() {
    ConcreteCameraAgent camera = Scene.start(ConcreteCameraAgent.class, "camera", 8888);
    asker = Scene.start(Agent.class, "asker", 8890);
    return camera;
  }

  /**
   * Checks a "shape,x,y,heading" answer: the shape must match exactly and each number must be
   * within 6, so 105 passes against 100 but 107 fails.
   */
  private static void assertPosition(String expected, String answer) {
    String[] want = expected.split(","), got = answer.split(",");
    assertEquals(want[0], got[0], answer);
    for (int i = 1; i < 4; i++) assertEquals(Integer.parseInt(want[i]), Integer.parseInt(got[i]), 6, answer);
  }

  @Test
  void getColorPositionAnswersTheTriangleWithHeadingAndTheCircleAndRefusesAnUnknownColor() throws Exception {
    new Scene().triangle(Scene.PINK, 100, 120, 90).circle(Scene.RED, 260, 75).show();
    startCamera();
    assertPosition("triangle,100,120,90", ask("get-color-position", "triangle,pink").getObject().getContent());
    assertPosition("circle,260,75,-1", ask("get-color-position", "circle, red").getObject().getContent());
    // teal is not a color the camera knows here, so a refusal is expected.
    assertEquals(-1, ask("get-color-position", "circle,teal").getStatusValue());
    // Two blue squares of the same color sit beside the blue circle, and the answer must still be
    // the circle's centre.
    new Scene().circle(Scene.BLUE, 60, 45).rect(Scene.BLUE, 90, 95, 18, 18).rect(Scene.BLUE, 170, 95, 18, 18).show();
    assertPosition("circle,60,45,-1", ask("get-color-position", "circle,blue").getObject().getContent());
  }

  @Test
  void registerColorTakesNameAndRGBAndRefusesBadContent() throws Exception {
    new Scene().show();
    ConcreteCameraAgent camera = startCamera();
    // Content is name,r,g,b; a missing field or a non-number is refused with -1.
    assertEquals(0, ask("register-color", "teal,0,128,128").getStatusValue());
    assertEquals(-1, ask("register-color", "teal,0,128").getStatusValue());
    assertEquals(-1, ask("register-color", "teal,0,x,128").getStatusValue());
    // 0,128,128 packs to 0x008080, which is listed without leading zeros as 0x8080.
    assertTrue(camera.abclEval("(camera-agent.show-colors)", null).toString().contains("teal 0x8080\n"));
  }

  @Test
  void cameraAgentDoesNotStartWithoutAPicture() {
    // Names a file that does not exist; startAgent returns null only when the constructor throws.
    System.setProperty("camera.image", "target/no-such-picture.png");
    assertNull(CASAProcess.startAgent(a -> { }, ConcreteCameraAgent.class, "camera", 8888));
  }

  @Test
  void colorMatchRefusesBlackAndWhiteAndMatchesHueAndBrightness() throws Exception {
    new Scene().show();
    ConcreteCameraAgent camera = startCamera();
    // A gray (equal r, g and b) is refused even against itself, whether dark or light.
    assertFalse(camera.colorMatch(new int[] {20, 20, 20}, .9, 20, 20, 20));
    assertFalse(camera.colorMatch(new int[] {200, 200, 200}, .9, 200, 200, 200));
    assertTrue(camera.colorMatch(new int[] {249, 88, 103}, .999, 249, 88, 103));
    // Scene.PINK is compared against Scene.RED: a different hue is refused.
    assertFalse(camera.colorMatch(new int[] {237, 125, 196}, .999, 249, 88, 103));
    // Each channel is about half of 249,88,103, so the hue is the same but the brightness is half,
    // and it is still refused.
    assertFalse(camera.colorMatch(new int[] {124, 44, 51}, .999, 249, 88, 103));
  }

  @Test
  void colorsAreFoundByNameAndPackedAs0xRRGGBB() {
    // find ignores case and gives null for a name it lacks.
    assertSame(Colors.ORANGE, Colors.find("Orange"));
    assertNull(Colors.find("teal"));
    assertEquals(0xF5B800, Colors.ORANGE.getValue());
    // Colors.RED holds the same 249,88,103 that Scene.RED draws, and red, green and blue unpack it
    // from 0xRRGGBB.
    int red = Colors.RED.getValue();
    assertArrayEquals(new int[] {249, 88, 103},
                      new int[] {AbstractCameraAgent.red(red), AbstractCameraAgent.green(red), AbstractCameraAgent.blue(red)});
  }
}
