/*
 * Plain data holder for how one placement shows an ad: its name, priority, show count, level
 * bounds, delays, timeouts, its own timing and the timings to run before and after showing.
 */
package app.ad.model;

import java.util.List;

public class AdPlacement {

        public String placement;
        public int priority;
        public String adName;
        public int showCount;
        /**
         * Both level bounds start at -2, not Java's default 0, when the field is left unset.
         */
        public int minLevel = -2;
        public int maxLevel = -2;
        public int homeDelayShow;
        public int delayShow;
        public int showTimeout;
        public int showTimeoutFirst;
        public String timing;
        public List<String> beforeShowTimings;
        public List<String> afterShowTimings;

        @Override
        public String toString() {
            String result = placement + " / " + adName;
            if (beforeShowTimings != null) {
                result += " beforeShow " + beforeShowTimings.toString();
            }
            if (afterShowTimings != null) {
                result += " afterShow " + afterShowTimings.toString();
            }
            return result;
        }
    }
