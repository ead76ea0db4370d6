/* Stand-in for JavaCV's FrameGrabber, the camera: it serves the picture in the file named by the
 * system property camera.image (default stubs/scene.png), read anew at every grab(), so the
 * scene can be changed while the program runs. No readable picture is no camera. */
package com.googlecode.javacv;

import com.googlecode.javacv.cpp.opencv_core.IplImage;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;

import javax.imageio.ImageIO;

public class FrameGrabber {
  public static class Exception extends java.lang.Exception {
    public Exception(String message) {
      super(message);
    }
  }

  private final int deviceNumber;
  private IplImage image;

  private FrameGrabber(int deviceNumber) {
    this.deviceNumber = deviceNumber;
  }

  public static FrameGrabber createDefault(int deviceNumber) {
    return new FrameGrabber(deviceNumber);
  }

  public void start() throws Exception {
    try {
      grab();
    } catch (Exception e) {
      throw new Exception("Failed to initialize camera " + deviceNumber + ": " + e.getMessage());
    }
  }

  /**
   * This stub does nothing here, where a real grabber closes its camera.
   */
  public void stop() throws Exception {
  }

  public void release() {
    image = null;
  }

  /** The picture as an 8-bit BGR image; the same image is filled again while the size stays. */
  public IplImage grab() throws Exception {
    String file = System.getProperty("camera.image", "stubs/scene.png");
    BufferedImage picture;
    try {
      picture = ImageIO.read(new File(file));
    } catch (IOException e) {
      picture = null;
    }
    if (picture == null) throw new Exception("cannot read a picture from " + file);
    int width = picture.getWidth(), height = picture.getHeight();
    BufferedImage bgr = new BufferedImage(width, height, BufferedImage.TYPE_3BYTE_BGR);
    bgr.getGraphics().drawImage(picture, 0, 0, null);
    byte[] pixels = ((DataBufferByte) bgr.getRaster().getDataBuffer()).getData();
    if (image == null || image.width() != width || image.height() != height)
      image = new IplImage(org.bytedeco.opencv.opencv_core.IplImage.create(width, height, 8, 3));
    ByteBuffer data = image.getByteBuffer();
    for (int y = 0; y < height; y++) data.put(y * image.widthStep(), pixels, y * width * 3, width * 3);
    return image;
  }

  public int getImageWidth() {
    return image == null ? 0 : image.width();
  }

  public int getImageHeight() {
    return image == null ? 0 : image.height();
  }

  /** The pictures are stored as they are to be shown. */
  public double getGamma() {
    return 1.0;
  }
}
