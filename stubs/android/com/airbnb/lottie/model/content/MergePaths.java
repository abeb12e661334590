/* Stand-in for Lottie (not served here): only the members the app calls. */
package com.airbnb.lottie.model.content;

public class MergePaths {

    public enum MergePathsMode {
        MERGE, ADD, SUBTRACT, INTERSECT, EXCLUDE_INTERSECTIONS;

        /** Ids 1 to 5 in the order above; any other id is MERGE. */
        public static MergePathsMode forId(int id) {
            return id >= 1 && id <= 5 ? values()[id - 1] : MERGE;
        }
    }

    private final String name;
    private final MergePathsMode mode;
    private final boolean hidden;

    public MergePaths(String name, MergePathsMode mode, boolean hidden) {
        this.name = name;
        this.mode = mode;
        this.hidden = hidden;
    }
}
