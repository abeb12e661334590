/*
 * Converts JSON into a PointF scaled by a factor, accepting an array, an object, or a bare run of
 * numbers.
 */
package content.parser;

import android.graphics.PointF;

import com.airbnb.lottie.parser.moshi.JsonReader;

import java.io.EOFException;

public class PointParser implements ValueParser {

    public static final PointParser INSTANCE = new PointParser();

    private PointParser() {
    }

    @Override
    public PointF parse(JsonReader reader, float scale) throws EOFException {
        JsonReader.Token token = reader.peek();
        if (token == JsonReader.Token.BEGIN_ARRAY) {
            return JsonPointUtils.jsonToPoint(reader, scale);
        } else if (token == JsonReader.Token.BEGIN_OBJECT) {
            return JsonPointUtils.jsonToPoint(reader, scale);
        } else if (token == JsonReader.Token.NUMBER) {
            // With bare numbers, the first two are x and y, each multiplied by scale; for example,
            // 10 and 20 with scale 2 give (20, 40). Any values after them, up to the end of the
            // container, are skipped.
            PointF point = new PointF((float) reader.nextDouble() * scale, (float) reader.nextDouble() * scale);
            while (reader.hasNext()) {
                reader.skipValue();
            }
            return point;
        } else {
            throw new IllegalArgumentException("Cannot convert json to point. Next token is " + token);
        }
    }
}
