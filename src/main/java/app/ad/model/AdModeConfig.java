/*
 * Mode settings for one timing key: serial timeout, continue-pull and auto-load flags, a delay and
 * AdIdConfig entries; toString drops the list when it is null.
 */
package app.ad.model;

import java.util.List;

public class AdModeConfig {

        public String timing;
        public int serialTimeout;
        public boolean serialContinuePull;
        public boolean autoLoad;
        public long delay;
        public List<AdIdConfig> adIdConfigs;

        @Override
        public String toString() {
            if (adIdConfigs == null) {
                return timing;
            } else {
                return timing + " / adIdConfigs " + adIdConfigs.toString();
            }
        }
    }
