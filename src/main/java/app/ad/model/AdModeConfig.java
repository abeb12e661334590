package app.ad.model;

import java.util.List;

public class AdModeConfig {

        public String name;
        public boolean autoLoad;
        public long delay;
        public List placementAdModeList;

        @Override
        public String toString() {
            // Without a placement list only the name is printed, so a null list never reaches
            // toString.
            if (placementAdModeList == null) {
                return name;
            } else {
                return name + " / placementAdModeList " + placementAdModeList.toString();
            }
        }
    }
