/* Stand-in for Lottie (not served here): only the members the app calls. */
package com.airbnb.lottie.value;

public class Keyframe<T> {
}
