/*
 * Groups int drawable resource ids as static final fields.
 */
package app.res;

public abstract class DrawableIds {
    /**
     * Assigned in the static block rather than inline, so unlike the other fields it is not a
     * constant expression and cannot serve as a switch case label.
     */
    public static final int abc_vector_test;
    public static final int notification_action_background = 2131231075;
    public static final int notification_bg = 2131231076;
    public static final int notification_bg_low = 2131231077;
    public static final int notification_bg_low_normal = 2131231078;
    public static final int notification_bg_low_pressed = 2131231079;
    public static final int notification_bg_normal = 2131231080;
    public static final int notification_bg_normal_pressed = 2131231081;
    public static final int notification_icon_background = 2131231082;
    public static final int notification_template_icon_bg = 2131231083;
    public static final int notification_template_icon_low_bg = 2131231084;
    public static final int notification_tile_bg = 2131231085;
    public static final int notify_panel_notification_icon_bg = 2131231086;

    static {
        abc_vector_test = 2131230819;
    }
}
