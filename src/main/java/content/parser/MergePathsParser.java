/*
 * Builds a MergePaths from the fields of the JSON object the reader is already inside, matching
 * keys by their position in NAMES. It neither opens nor closes that object.
 */
package content.parser;

import com.airbnb.lottie.model.content.MergePaths;
import com.airbnb.lottie.parser.moshi.JsonReader;

import java.io.EOFException;

abstract class MergePathsParser {
    private static final JsonReader.Options NAMES = JsonReader.Options.of("nm", "mm", "hd");

    static MergePaths parseMergePaths(JsonReader reader) throws EOFException {
        String name = null;
        MergePaths.MergePathsMode mode = null;
        boolean hidden = false;

        while (reader.hasNext()) {
            // selectName returns the key's index in NAMES, or -1 for any other key. That case has
            // to skip both the name and its value before the next hasNext.
            switch (reader.selectName(NAMES)) {
                case 0:
                    name = reader.nextString();
                    break;
                case 1:
                    mode = MergePaths.MergePathsMode.forId(reader.nextInt());
                    break;
                case 2:
                    hidden = reader.nextBoolean();
                    break;
                default:
                    reader.skipName();
                    reader.skipValue();
                    break;
            }
        }

        return new MergePaths(name, mode, hidden);
    }
}
