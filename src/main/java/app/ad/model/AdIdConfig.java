/*
 * Ad ID setup for one placement: its name, a serialInGroup flag that defaults to false, and ad IDs
 * in nested groups.
 */
package app.ad.model;

import java.util.List;

public class AdIdConfig {

    public String placement;
    public boolean serialInGroup = false;
    public List<List<String>> idGroups;

    @Override
    public String toString() {
        if (idGroups != null) {
            return placement + "/ idGroups " + idGroups.toString();
        } else {
            return placement;
        }
    }
}
