/* Stand-in for the old JavaCV opencv_core: its types and the calls the camera agent makes, in its
 * forms, over org.bytedeco's OpenCV. */
package com.googlecode.javacv.cpp;

import org.bytedeco.javacpp.BytePointer;
import org.bytedeco.javacpp.Pointer;
import org.bytedeco.opencv.opencv_core.CvArr;

public class opencv_core {
  public static class IplImage extends org.bytedeco.opencv.opencv_core.IplImage {
    public IplImage(Pointer p) {
      super(p);
    }

    @Override
    public IplImage clone() {
      return new IplImage(super.clone());
    }
  }

  public static class CvSize extends org.bytedeco.opencv.opencv_core.CvSize {
    public CvSize(Pointer p) {
      super(p);
    }
  }

  public static class CvScalar extends org.bytedeco.opencv.opencv_core.CvScalar {
    public CvScalar(Pointer p) {
      super(p);
    }
  }

  public static class CvPoint extends org.bytedeco.opencv.opencv_core.CvPoint {
    public CvPoint(Pointer p) {
      super(p);
    }

    /**
     * Only the first x,y pair is used in this stub, and it fills a single point; JavaCV's varargs
     * constructor allocates one point for each pair given.
     */
    public CvPoint(int... xy) {
      x(xy[0]).y(xy[1]);
    }

    @Override
    public CvPoint position(long position) {
      return (CvPoint) super.position(position);
    }
  }

  public static class CvMemStorage extends org.bytedeco.opencv.opencv_core.CvMemStorage {
    public CvMemStorage(Pointer p) {
      super(p);
    }

    public static CvMemStorage create() {
      return new CvMemStorage(org.bytedeco.opencv.opencv_core.CvMemStorage.create());
    }
  }

  public static class CvSeq extends org.bytedeco.opencv.opencv_core.CvSeq {
    public CvSeq(Pointer p) {
      super(p);
    }
  }

  public static CvSize cvGetSize(CvArr arr) {
    return new CvSize(org.bytedeco.opencv.global.opencv_core.cvGetSize(arr));
  }

  public static IplImage cvCreateImage(CvSize size, int depth, int channels) {
    return new IplImage(org.bytedeco.opencv.opencv_core.IplImage.create(size, depth, channels));
  }

  public static CvScalar CV_RGB(double r, double g, double b) {
    return new CvScalar(org.bytedeco.opencv.helper.opencv_core.CV_RGB(r, g, b));
  }

  public static BytePointer cvGetSeqElem(CvSeq seq, int index) {
    return org.bytedeco.opencv.global.opencv_core.cvGetSeqElem(seq, index);
  }

  public static void cvClearMemStorage(CvMemStorage storage) {
    org.bytedeco.opencv.global.opencv_core.cvClearMemStorage(storage);
  }

  public static void cvDrawRect(CvArr img, CvPoint pt1, CvPoint pt2, CvScalar color, int thickness,
                                int lineType, int shift) {
    org.bytedeco.opencv.global.opencv_imgproc.cvRectangle(img, pt1, pt2, color, thickness, lineType, shift);
  }

  public static void cvDrawLine(CvArr img, CvPoint pt1, CvPoint pt2, CvScalar color, int thickness,
                                int lineType, int shift) {
    org.bytedeco.opencv.global.opencv_imgproc.cvLine(img, pt1, pt2, color, thickness, lineType, shift);
  }

  public static void cvDrawCircle(CvArr img, CvPoint center, int radius, CvScalar color, int thickness,
                                  int lineType, int shift) {
    org.bytedeco.opencv.global.opencv_imgproc.cvCircle(img, center, radius, color, thickness, lineType, shift);
  }
}
