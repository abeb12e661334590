package app.item;

import android.graphics.drawable.Drawable;

/**
 * One row of a checkable list: an id (for apps, the package name), its title and icon.
 */
public class SelectableItem {

    private final String id;
    private final CharSequence title;
    private final Drawable icon;

    public SelectableItem(String id, CharSequence title, Drawable icon) {
        this.id = id;
        this.title = title;
        this.icon = icon;
    }

    public String getId() {
        return id;
    }

    public CharSequence getTitle() {
        return title;
    }

    public Drawable getIcon() {
        return icon;
    }
}
