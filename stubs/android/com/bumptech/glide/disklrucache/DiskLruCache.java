/* Stand-in for Glide's DiskLruCache (not served here): only the members the app calls. Entry KEY's
 * file number N is the file "KEY.N" in the cache folder, where the Glide stand-in writes it. */
package com.bumptech.glide.disklrucache;

import java.io.File;
import java.io.IOException;

public final class DiskLruCache {
    private final File directory;

    private DiskLruCache(File directory) {
        this.directory = directory;
    }

    public static DiskLruCache open(File directory, int appVersion, int valueCount, long maxSize) throws IOException {
        if (!directory.isDirectory() && !directory.mkdirs()) {
            throw new IOException("Cannot create " + directory);
        }
        return new DiskLruCache(directory);
    }

    /** Null when the entry is not stored. */
    public Value get(String key) {
        return new File(directory, key + ".0").exists() ? new Value(key) : null;
    }

    /** Nothing is held open here. */
    public void close() throws IOException {
    }

    public final class Value {
        private final String key;

        private Value(String key) {
            this.key = key;
        }

        public File getFile(int index) {
            return new File(directory, key + "." + index);
        }
    }
}
