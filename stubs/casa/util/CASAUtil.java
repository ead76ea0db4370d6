/* Stand-in for the agent platform's CASAUtil: the two helpers the camera agents call. */
package casa.util;

public class CASAUtil {
  /** Pads s on the left with c up to width characters; a longer s is left as it is. */
  public static String padLeftTo(String s, char c, int width) {
    StringBuilder b = new StringBuilder();
    while (b.length() + s.length() < width) b.append(c);
    return b.append(s).toString();
  }

  /** Sleeps millis ms in all, going back to sleep when interrupted. The stand-in has no use for
   * the second argument. */
  public static void sleepIgnoringInterrupts(long millis, Object unused) {
    long end = System.currentTimeMillis() + millis;
    for (long left = millis; left > 0; left = end - System.currentTimeMillis()) {
      try {
        Thread.sleep(left);
      } catch (InterruptedException e) { }
    }
  }
}
