package util.collections;

import java.util.HashMap;
import java.util.Map;

/**
 * {@link SafeIterableMap} that keeps a hash index of its nodes, so that
 * lookups by key take constant time.
 */
public class HashIterableMap extends SafeIterableMap {

    private HashMap map = new HashMap();

    @Override
    protected Node findEntry(Object key) {
        return (Node) map.get(key);
    }

    public boolean contains(Object key) {
        return map.containsKey(key);
    }

    @Override
    public Object putIfAbsent(Object key, Object v) {
        Node current = findEntry(key);
        if (current != null) {
            return current.value;
        }
        map.put(key, appendEntry(key, v));
        return null;
    }

    @Override
    public Object remove(Object key) {
        Object ret = super.remove(key);
        map.remove(key);
        return ret;
    }

    /**
     * Returns {@link Map.Entry} that was added to the map before given key or
     * {@code null} if there isn't one.
     */
    public Map.Entry entryFor(Object key) {
        if (contains(key)) {
            return ((Node) map.get(key)).prev;
        }
        return null;
    }
}
