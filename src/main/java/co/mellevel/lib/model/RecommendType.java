package co.mellevel.lib.model;

/**
 * Whether the backend recommends a server: LEVEL_1 for "is_recommend": 1, else LEVEL_0.
 */
public enum RecommendType {
    LEVEL_0,
    LEVEL_1
}
