package app.ad.model;

import java.util.List;

public class AdPlacement {

        public String placement;
        public int priority;
        public String adName;
        public int showCount;
        /**
         * Both level bounds default to -2 when they are not set.
         */
        public int minLevel = -2;
        public int maxLevel = -2;
        public List beforeShowList;
        public List afterShowList;

        @Override
        public String toString() {
            // The before and after lists are appended only when non-null; priority, showCount and
            // the levels are never printed.
            String result = placement + " / " + adName;
            if (beforeShowList != null) {
                result += " beforeShow " + beforeShowList.toString();
            }
            if (afterShowList != null) {
                result += " afterShow " + afterShowList.toString();
            }
            return result;
        }
    }
