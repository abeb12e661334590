/*
 * Parses a path value from JSON into a PathKeyframe bound to the composition, handing the keyframe
 * reading to KeyframeParser with PathParser and the device dp scale.
 */
package content.parser;

import com.airbnb.lottie.animation.keyframe.PathKeyframe;

import com.airbnb.lottie.parser.moshi.JsonReader;

import java.io.EOFException;
import java.io.IOException;

import com.airbnb.lottie.value.Keyframe;

import com.airbnb.lottie.LottieComposition;

import utils.ScreenUtils;

abstract class AnimatablePathParser {
    static PathKeyframe parseAnimatablePath(JsonReader reader, LottieComposition composition)
            throws EOFException {
        Keyframe pathAnimation;

        try {
            // The animated flag passed on is true only when the next token opens an object.
            boolean animated = reader.peek() == JsonReader.Token.BEGIN_OBJECT;
            pathAnimation = KeyframeParser.parse(reader, composition, ScreenUtils.dpScale(), PathParser.INSTANCE, animated, false);
        } catch (EOFException e) {
            throw e;
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }

        return new PathKeyframe(composition, pathAnimation);
    }
}
