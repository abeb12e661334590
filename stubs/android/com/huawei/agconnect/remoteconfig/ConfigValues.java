/* Stand-in for AppGallery Connect Remote Config (not served here): the fetched values, handed to apply(). */
package com.huawei.agconnect.remoteconfig;

import java.util.Map;

public class ConfigValues {
    final Map<String, String> values;

    ConfigValues(Map<String, String> values) {
        this.values = values;
    }
}
