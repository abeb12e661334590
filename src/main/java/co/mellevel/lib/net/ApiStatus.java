package co.mellevel.lib.net;

/**
 * Ban state of a user as the API reports it (the free_banned / vip_banned fields of the server
 * list), and the block type the server gives with it.
 */
public enum ApiStatus {
    NORMAL(0),
    WARNING(1),
    BANNED(2),
    TYPE_POLICY_BLOCK(3);

    private final int value;

    ApiStatus(int value) {
        this.value = value;
    }

    public int value() {
        return value;
    }

    /** The status with the given value; NORMAL for a value it does not know. */
    public static ApiStatus fromValue(int value) {
        for (ApiStatus status : values()) {
            if (status.value == value) {
                return status;
            }
        }
        return NORMAL;
    }
}
