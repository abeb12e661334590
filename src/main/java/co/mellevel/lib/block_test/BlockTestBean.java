package co.mellevel.lib.block_test;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/**
 * The remote "block_test_config": a named test window (epoch seconds) and the groups users are
 * rolled into, each with its share in percent and the Firebase feature types it allows or blocks.
 */
public class BlockTestBean {

    @SerializedName("name")
    private String name;

    @SerializedName("start_timestamp_s")
    private long startTimestampS;

    @SerializedName("end_timestamp_s")
    private long endTimestampS;

    @SerializedName("block_types")
    private List<BlockTypeBean> blockTypes;

    public String getName() {
        return name;
    }

    public long getStartTimestampS() {
        return startTimestampS;
    }

    public long getEndTimestampS() {
        return endTimestampS;
    }

    public List<BlockTypeBean> getBlockTypes() {
        return blockTypes != null ? blockTypes : new ArrayList<>();
    }

    public static class BlockTypeBean {

        @SerializedName("test_type_name")
        private String testTypeName;

        @SerializedName("percent")
        private int percent;

        /** True: the listed types stay on and every other type is blocked. False: the listed types are blocked. */
        @SerializedName("allow")
        private boolean allow;

        @SerializedName("types")
        private List<Integer> types;

        public String getTestTypeName() {
            return testTypeName;
        }

        public int getPercent() {
            return percent;
        }

        public boolean isAllow() {
            return allow;
        }

        public List<Integer> getTypes() {
            return types != null ? types : new ArrayList<>();
        }

        @Override
        public String toString() {
            return "BlockTypeBean{testTypeName=" + testTypeName + ", percent=" + percent
                    + ", allow=" + allow + ", types=" + types + "}";
        }
    }
}
