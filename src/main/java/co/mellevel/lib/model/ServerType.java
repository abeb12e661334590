package co.mellevel.lib.model;

/**
 * Tier of a server. {@link #type} is the marker that the tier's area keys contain (see
 * AppUtils.getAreaKey): free keys carry no marker, VIP keys end with ":vip".
 */
public enum ServerType {
    FREE(""),
    VIP("vip"),
    CUSTOM("custom");

    public final String type;

    ServerType(String type) {
        this.type = type;
    }
}
