/*
 * Reads one mask JSON object into a Mask, taking its mode, path, opacity and inversion flag by key
 * and skipping every other key. A field missing from the JSON stays null (mode, path, opacity) or
 * false (inverted).
 */
package content.parser;

import com.airbnb.lottie.model.animatable.AnimatableIntegerValue;
import com.airbnb.lottie.model.animatable.AnimatableShapeValue;

import com.airbnb.lottie.model.content.Mask;
import com.airbnb.lottie.parser.moshi.JsonReader;

import java.io.EOFException;

import com.airbnb.lottie.LottieComposition;

import app.util.Logger;

abstract class MaskParser {
    static Mask parseMask(JsonReader reader, LottieComposition composition) throws EOFException {
        // Expects the reader at the mask object's opening brace; endObject at the end leaves it
        // past the closing brace, so the caller can go on to the next value.
        reader.beginObject();
        Mask.MaskMode maskMode = null;
        AnimatableShapeValue maskPath = null;
        AnimatableIntegerValue opacity = null;
        boolean inverted = false;

        while (reader.hasNext()) {
            String name = reader.nextName();
            switch (name) {
                // The mode is a one-letter code. "i" gives the intersect mode and also records a
                // warning on the composition. Any other unknown code is logged and mapped to add.
                case "mode":
                    String mode = reader.nextString();
                    switch (mode) {
                        case "a":
                            maskMode = Mask.MaskMode.MASK_MODE_ADD;
                            break;
                        case "s":
                            maskMode = Mask.MaskMode.MASK_MODE_SUBTRACT;
                            break;
                        case "i":
                            composition.addWarning("Animation contains intersect masks. They are not supported but will be treated like add masks.");
                            maskMode = Mask.MaskMode.MASK_MODE_INTERSECT;
                            break;
                        case "n":
                            maskMode = Mask.MaskMode.MASK_MODE_NONE;
                            break;
                        default:
                            Logger.warn("Unknown mask mode " + mode + ". Defaulting to Add.");
                            maskMode = Mask.MaskMode.MASK_MODE_ADD;
                            break;
                    }
                    break;
                case "pt":
                    maskPath = AnimatableValueParser.parseShape(reader, composition);
                    break;
                case "o":
                    opacity = AnimatableValueParser.parseInteger(reader, composition);
                    break;
                case "inv":
                    inverted = reader.nextBoolean();
                    break;
                // An unknown key has its value skipped, so the reader is left on the next name and
                // the loop stays in step.
                default:
                    reader.skipValue();
                    break;
            }
        }

        reader.endObject();

        return new Mask(maskMode, maskPath, opacity, inverted);
    }
}
