/* Stand-in for Lottie (not served here): only the members the app calls. */
package com.airbnb.lottie.model.animatable;

public class AnimatablePointValue {
}
