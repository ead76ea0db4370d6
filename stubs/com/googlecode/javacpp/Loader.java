/* Stand-in for the old JavaCPP Loader: loads the natives of the org.bytedeco OpenCV module that
 * bears the name of the class given, e.g. opencv_objdetect. */
package com.googlecode.javacpp;

public class Loader {
  public static void load(Class<?> cls) {
    try {
      org.bytedeco.javacpp.Loader.load(Class.forName("org.bytedeco.opencv.global." + cls.getSimpleName()));
    } catch (ClassNotFoundException e) {
      throw new UnsatisfiedLinkError("no OpenCV module " + cls.getSimpleName());
    }
  }
}
