/* Stand-in for JavaCV's CanvasFrame: a window that shows the last image given to showImage, an
 * 8-bit BGR or grey IplImage, as it is (no gamma correction). */
package com.googlecode.javacv;

import com.googlecode.javacv.cpp.opencv_core.IplImage;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.nio.ByteBuffer;

import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JLabel;

public class CanvasFrame extends JFrame {
  private final JLabel canvas = new JLabel();

  /**
   * The gamma is ignored here; JavaCV's CanvasFrame corrects shown images by it.
   */
  public CanvasFrame(String title, double gamma) {
    super(title);
    getContentPane().add(canvas);
  }

  public static double getDefaultGamma() {
    return 1.0;
  }

  public void showImage(IplImage image) {
    int rowBytes = image.width() * image.nChannels();
    BufferedImage shown = new BufferedImage(image.width(), image.height(), image.nChannels() == 1 ?
                                            BufferedImage.TYPE_BYTE_GRAY : BufferedImage.TYPE_3BYTE_BGR);
    byte[] pixels = ((DataBufferByte) shown.getRaster().getDataBuffer()).getData();
    ByteBuffer data = image.getByteBuffer();
    for (int y = 0; y < image.height(); y++) data.get(y * image.widthStep(), pixels, y * rowBytes, rowBytes);
    canvas.setIcon(new ImageIcon(shown));
  }
}
