package app.ad.model;

import java.util.List;

public class AdIdConfig {

    public String name;
    /**
     * Starts disabled until it is set to true explicitly.
     */
    public boolean enabled = false;
    public List placementAdIdList;

    @Override
    public String toString() {
        if (placementAdIdList != null) {
            return name + "/ placementAdIdList " + placementAdIdList.toString();
        } else {
            return name;
        }
    }
}
