/* Stand-in for the old JavaCPP Pointer: the same native address as an org.bytedeco Pointer. */
package com.googlecode.javacpp;

public class Pointer extends org.bytedeco.javacpp.Pointer {
  public Pointer(org.bytedeco.javacpp.Pointer p) {
    super(p);
  }
}
