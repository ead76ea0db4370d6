/* Stand-in for the old JavaCV opencv_imgproc: the calls the camera agent makes, in its forms,
 * over org.bytedeco's OpenCV. */
package com.googlecode.javacv.cpp;

import com.googlecode.javacv.cpp.opencv_core.CvSeq;

import org.bytedeco.javacpp.Pointer;
import org.bytedeco.opencv.opencv_core.CvArr;
import org.bytedeco.opencv.opencv_core.IplConvKernel;

public class opencv_imgproc {
  public static final int CV_HOUGH_PROBABILISTIC = org.bytedeco.opencv.global.opencv_imgproc.CV_HOUGH_PROBABILISTIC;

  public static void cvCanny(CvArr image, CvArr edges, double threshold1, double threshold2, int apertureSize) {
    org.bytedeco.opencv.global.opencv_imgproc.cvCanny(image, edges, threshold1, threshold2, apertureSize);
  }

  public static void cvDilate(CvArr src, CvArr dst, IplConvKernel element, int iterations) {
    org.bytedeco.opencv.global.opencv_imgproc.cvDilate(src, dst, element, iterations);
  }

  public static void cvErode(CvArr src, CvArr dst, IplConvKernel element, int iterations) {
    org.bytedeco.opencv.global.opencv_imgproc.cvErode(src, dst, element, iterations);
  }

  /** Lines of any angle: min_theta 0, max_theta pi. */
  public static CvSeq cvHoughLines2(CvArr image, Pointer storage, int method, double rho, double theta,
                                    int threshold, double param1, double param2) {
    return new CvSeq(org.bytedeco.opencv.global.opencv_imgproc.cvHoughLines2(
        image, storage, method, rho, theta, threshold, param1, param2, 0, Math.PI));
  }
}
