/*
 * Keeps a name-to-RGB map and a per-color cache of camera readings, and answers position queries
 * from agent messages or Lisp calls. Colors are packed as 0xRRGGBB ints. The constructor preloads
 * every Colors constant, and register-color messages or Lisp calls add or replace entries.
 * getColorData is the single path to readings: it rejects unregistered names and creates a
 * placeholder reading on first use. When a reading reports itself stale, it asks the subclass's
 * updateColorData to refresh it and then re-reads the cache.
 */
package camera;

import casa.Agent;
import casa.CASAProcess;
import casa.CasaPersistent;
import casa.LispAccessible;
import casa.MLMessage;
import casa.PerformDescriptor;
import casa.abcl.ParamsMap;
import casa.ui.AgentUI;
import casa.ui.StandardOutAgentUI;
import casa.util.CASAUtil;

import java.text.ParseException;
import java.util.TreeMap;

/**
 * Base class for camera agents: keeps a map of named colors and, for each color,
 * the last position data read from the camera. Subclasses supply the actual
 * camera reading through {@link #updateColorData(String, String)}.
 */
public abstract class AbstractCameraAgent extends Agent {

  public static final int STALE_TIME = 1000;

  class ColorMap extends TreeMap<String,Integer> {
    /**
     * Packs the components as red<<16 + green<<8 + blue, so (245, 184, 0) becomes 0xF5B800; with
     * assertions enabled each component must be below 256.
     */
    public void put(String color, int red, int green, int blue) {
      assert(red < 256); assert(green < 256); assert(blue < 256);
      put(color, (red << 16) + (green << 8) + blue);
    }
  }

  @CasaPersistent
  protected ColorMap colorMap = new ColorMap();

  /**
   * An unregistered name yields a null Integer, and unboxing it throws NullPointerException.
   */
  public int getColor(String color) {
    return colorMap.get(color);
  }

  public void putColor(String color, int red, int green, int blue) {
    colorMap.put(color, red, green, blue);
  }

  public void putColor(String color, int val) {
    colorMap.put(color, val);
  }

  /**
   * Filled lazily by getColorData, which adds an entry only for a name already present in
   * colorMap.
   */
  @CasaPersistent
  protected TreeMap<String,ColorData> colorData = new TreeMap<String,ColorData>();

  // 
  // Constructors //
  //

  public AbstractCameraAgent(ParamsMap params, AgentUI ui) throws Exception {
    super(params, ui);
    // Register the predefined colors.
    for (Colors c : Colors.values()) {
      // Each preset is stored under its name from Colors, so a later registration under the same
      // name replaces it.
      registerColor(c.getName(), c.getValue());
    }
  }

  static {
    createCasaLispOperators(AbstractCameraAgent.class);
  }

  /** Register a color. 
    * @param msg.getContent() must be in this format: [color name, R, G, B] */
  public PerformDescriptor performRegisterColor(MLMessage msg) {
    try {
      String content = msg.getContent();
      if (content == null) throw new ParseException("Empty content in message", 0);
      // Expects "name,R,G,B"; only the numeric parts are trimmed, so a name with surrounding
      // spaces is stored with them.
      String[] cParts = content.split(",");
      if (cParts.length != 4) throw new ParseException("Expected a comma-separated "+
                                                       "list of 4 elements "+
                                                       "(String, int, int, int)", 0);
      String name = null;
      int color = 0;
      // The first part becomes the name and each later part is shifted into the low byte:
      // "teal,0,128,128" gives ((0<<8)+128)<<8)+128 = 0x008080.
      for (String part : cParts) {
        if (name == null) {
          name = part;
        } else {
          color = (color << 8) + Integer.parseInt(part.trim());
        }
      }
      colorMap.put(name, color);
      // Returns null on success; any parse or format failure lands in the catch and comes back as
      // a status -1 descriptor carrying the exception text.
      return null;
    } catch (Throwable e) {
      println("error", "CameraAgent.performRegisterColor", e);
      return new PerformDescriptor(-1, "CameraAgent.performRegisterColor: "+
                                   e.toString());
    }
  }

  /**
   * getColorData calls this only when the cached reading is stale and then re-reads colorData, so
   * a new reading takes effect only if it is stored under the same color key.
   */
  protected abstract void updateColorData(String shape, String color);

  /** Get the position of a color's "center" in the camera's 
    * field of vision. */
  public PerformDescriptor performGetColorPosition(MLMessage msg) {
    //input: [shape, color]
    String[] content = null;
    try {
      // The content parameter is "shape,color"; with fewer than two parts, indexing throws
      // ArrayIndexOutOfBoundsException, which is reported as a status -1 descriptor.
      content = msg.getParameter("content").split(",");
      if (content == null) throw new ParseException("Empty content in message", 0);
      content[0] = content[0].trim();
      content[1] = content[1].trim();
      ColorData data = getColorData(content[0], content[1]);
      if (data == null) 
        throw new ParseException("Don't know color " + content[1], 0);
      PerformDescriptor ret = new PerformDescriptor();
      // The reply starts with the shape, and CameraClientAgent branches on that first field.
      ret.put("content", content[0] + "," + data.toString());
      return ret;
    } catch (Throwable e) {
      println("error", "CameraAgent.performGetColorTriangle", e);
      return new PerformDescriptor(-1, "CameraAgent.performGetColorTriangle: "+
                                   e.toString());
    }
  }

  @LispAccessible(name = "camera-agent.get-color-data")
  public ColorData getColorData(String shape, String color) {
    // Returns null for a name absent from colorMap. A registered name with no earlier reading gets
    // a (-1, -1, -1) placeholder, which goes through updateColorData if it reports stale. The
    // result may still be that placeholder when no fresh reading was stored.
    ColorData data = colorData.get(color);
    if (data == null) {
      // If the color isn't registered, it is unknown
      if (colorMap.get(color) == null) return null;
      // Otherwise, make new color data
      colorData.put(color, data = new ColorData(-1, -1, -1));
    }
    if (data.stale()) {
      updateColorData(shape, color);
      data = colorData.get(color);
    }
    return data;
  }

  @LispAccessible(name = "CAMERA-AGENT.SHOW-COLORS")
  public String showColors() {
    StringBuilder b = new StringBuilder();
    for (String color : colorMap.keySet()) {
      // Each line pads the name to 12 characters and prints the value in unpadded hex, so blue
      // prints 0xff and pink 0xed7dc4; a cached reading, if any, follows as (x y d) @ time read.
      b.append(CASAUtil.padLeftTo(color, ' ', 12)).
        append(" 0x").append(Integer.toHexString(colorMap.get(color)));
      ColorData data = colorData.get(color);
      if (data != null) {
        b.append(": (").append(data.x).append(' ').append(data.y).append(' ').append(data.d).append(')').
          append(" @ ").append(data.timeRead);
      }
      b.append('\n');
    }
    return b.toString();
  }

  @LispAccessible(name = "CAMERA-AGENT.REGISTER-COLOR",
                  help = "sets the color to specific RGB values")
  public void registerColor(String name, int red, int green, int blue) {
    colorMap.put(name, red, green, blue);
  }

  @LispAccessible(name = "CAMERA-AGENT.REGISTER-COLOR-VAL",
                  help = "sets the color to a specific RGB")
  public void registerColor(String name, int val) {
    colorMap.put(name, val);
  }

  /** Allows the camera's viewer to pick what view they'd like to see. */
  @LispAccessible(name = "CAMERA-AGENT.SET-DISPLAY",
                  help = "sets the color to display",
                  arguments = { @LispAccessible.Argument(name = "color",
                                                         help = "the color we want to see") })
  public void performSetImageToDisplay(String color) {
    return;
  }

  /** Calibrates the color. */
  @LispAccessible(name = "CAMERA-AGENT.CALIBRATE-COLOR",
                  help = "prints out the average of the pixels on camera")
  public abstract PerformDescriptor performColorCalibration(String color);

  //////    MAIN

  public static void main(String[] args) {
    AgentUI ui = new StandardOutAgentUI();

    // Starts the concrete subclass as agent "camera" on port 8888, the port CameraClientAgent uses
    // by default.
    CASAProcess.startAgent(ui, ConcreteCameraAgent.class, "camera", 8888);
  }

  /**
   * Each of these extracts one byte of a packed color; for 0xF5B800, red gives 245, green 184 and
   * blue 0.
   */
  public static int red(int color) {
    return (color & 0xff0000) >> 16;
  }

  public static int green(int color) {
    return (color &   0xff00) >>  8;
  }

  public static int blue(int color) {
    return (color &     0xff);
  }
}
