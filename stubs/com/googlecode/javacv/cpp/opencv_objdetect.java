/* Stand-in for the old JavaCV opencv_objdetect: only named to Loader.load, which loads the
 * natives of org.bytedeco's opencv_objdetect. */
package com.googlecode.javacv.cpp;

public class opencv_objdetect {
}
