/* Stand-in for Lottie (not served here): only the members the app calls. */
package com.airbnb.lottie;

import android.content.Context;

import com.airbnb.lottie.parser.moshi.JsonReader;

import java.io.InputStream;

import okio.Okio;

public class LottieCompositionFactory {

    public static LottieResult<LottieComposition> fromRawResSync(Context context, int rawRes) {
        try {
            // Parses afresh on each call, whereas Lottie caches compositions per raw resource.
            return fromJsonInputStreamSync(context.getResources().openRawResource(rawRes));
        } catch (RuntimeException e) {
            return new LottieResult<>(null);
        }
    }

    /** Reads the top-level "ip", "op" and "fr" of the animation JSON; closes the stream. */
    static LottieResult<LottieComposition> fromJsonInputStreamSync(InputStream stream) {
        try (InputStream in = stream) {
            JsonReader reader = JsonReader.of(Okio.buffer(Okio.source(in)));
            LottieComposition composition = new LottieComposition();
            reader.beginObject();
            while (reader.hasNext()) {
                switch (reader.nextName()) {
                    case "ip":
                        composition.startFrame = (float) reader.nextDouble();
                        break;
                    case "op":
                        composition.endFrame = (float) reader.nextDouble();
                        break;
                    case "fr":
                        composition.frameRate = (float) reader.nextDouble();
                        break;
                    default:
                        reader.skipValue();
                }
            }
            reader.endObject();
            return new LottieResult<>(composition);
        } catch (Exception e) {
            // Any failure leaves only a null value, whereas Lottie's LottieResult also keeps the
            // exception.
            return new LottieResult<>(null);
        }
    }
}
