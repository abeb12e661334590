/*
 * Lookups scan the list from head with equals, so they take time proportional to size. Every
 * iterator handed out is registered in a weak map, and remove() calls back each live iterator
 * before unlinking the node. Iterators that are no longer referenced drop out of the registry by
 * themselves. The ascending and descending iterators stop at ends captured at creation, while
 * iteratorWithRemoval follows the live list. Entries cannot be changed, so a key gets a new value
 * only by removal and re-adding.
 */
package util.collections;

import java.util.Iterator;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Insertion-ordered map backed by a linked list whose iterators stay valid
 * while entries are removed.
 */
public class SafeIterableMap implements Iterable {

    /**
     * head and tail are both null exactly when the map is empty.
     */
    Node head;
    private Node tail;
    /**
     * Serves as a weak set of open iterators; the values are always false, and an entry vanishes
     * once its iterator is garbage collected.
     */
    private WeakHashMap iterators = new WeakHashMap();
    /**
     * Updated by appendEntry and remove, so size() needs no traversal.
     */
    private int count = 0;

    protected Node findEntry(Object key) {
        Node entry = head;
        while (entry != null && !entry.key.equals(key)) {
            entry = entry.next;
        }
        return entry;
    }

    /**
     * If the specified key is not already in the map, adds it with the given
     * value and returns {@code null}. If a value is present, returns the old
     * value and doesn't modify the map.
     */
    public Object putIfAbsent(Object key, Object v) {
        Node entry = findEntry(key);
        if (entry != null) {
            return entry.value;
        }
        appendEntry(key, v);
        return null;
    }

    /**
     * Makes the node both head and tail on an empty map, else links it after tail. It does no
     * duplicate check and returns the node so a subclass can keep it.
     */
    protected Node appendEntry(Object key, Object v) {
        Node newEntry = new Node(key, v);
        count++;
        if (tail == null) {
            head = newEntry;
            tail = newEntry;
        } else {
            tail.next = newEntry;
            newEntry.prev = tail;
            tail = newEntry;
        }
        return newEntry;
    }

    /**
     * Removes value with specified key and lets the open iterators skip
     * the removed node.
     */
    public Object remove(Object key) {
        Node entry = findEntry(key);
        if (entry == null) {
            return null;
        }
        count--;
        // Iterators are told while the node still holds its prev and next links, because their
        // callbacks step along those links; the links are cleared only after the splice.
        if (!iterators.isEmpty()) {
            for (Object iter : iterators.keySet()) {
                ((RemoveCallback) iter).onNodeRemoved(entry);
            }
        }

        if (entry.prev != null) {
            entry.prev.next = entry.next;
        } else {
            head = entry.next;
        }

        if (entry.next != null) {
            entry.next.prev = entry.prev;
        } else {
            tail = entry.prev;
        }

        entry.next = null;
        entry.prev = null;
        return entry.value;
    }

    /**
     * List entry whose equality and hash use both key and value, as Map.Entry requires.
     */
    static class Node implements Map.Entry {
        final Object key;
        final Object value;
        Node next;
        Node prev;

        Node(Object key, Object value) {
            this.key = key;
            this.value = value;
        }

        public Object getKey() {
            return key;
        }

        public Object getValue() {
            return value;
        }

        public Object setValue(Object newValue) {
            throw new UnsupportedOperationException("An entry modification is not supported");
        }

        public boolean equals(Object obj) {
            if (obj == this) {
                return true;
            }
            if (!(obj instanceof Node)) {
                return false;
            }
            Node entry = (Node) obj;
            return key.equals(entry.key) && value.equals(entry.value);
        }

        public int hashCode() {
            return key.hashCode() ^ value.hashCode();
        }

        public String toString() {
            return key + "=" + value;
        }
    }

    /**
     * Walks from nextNode to endNode inclusive, with advance and retreat fixing the direction;
     * both ends are moved when the node they point at is removed.
     */
    private abstract static class BoundedIterator implements Iterator, RemoveCallback {
        Node nextNode;
        Node endNode;

        BoundedIterator(Node nextNode, Node endNode) {
            this.endNode = endNode;
            this.nextNode = nextNode;
        }

        private Node computeNext() {
            // Returns null after the end node has been returned, or when no end is left.
            if (nextNode == endNode || endNode == null) {
                return null;
            }
            return advance(nextNode);
        }

        @Override
        public void onNodeRemoved(Node node) {
            // Removing the one remaining node clears both ends. A removed end moves one step back,
            // and a removed next node is replaced by its successor against the updated end.
            // Example: ascending over A,B,C with nextNode B, removing B sets nextNode to C;
            // removing C instead moves endNode to B, so iteration stops after B.
            if (endNode == node && node == nextNode) {
                nextNode = null;
                endNode = null;
            }

            if (endNode == node) {
                endNode = retreat(endNode);
            }

            if (nextNode == node) {
                nextNode = computeNext();
            }
        }

        abstract Node retreat(Node node);

        abstract Node advance(Node node);

        @Override
        public boolean hasNext() {
            return nextNode != null;
        }

        /**
         * Precomputes the following node, so hasNext is only a null check.
         */
        public Map.Entry next() {
            Node result = nextNode;
            nextNode = computeNext();
            return result;
        }
    }

    static class AscendingIterator extends BoundedIterator {

        AscendingIterator(Node start, Node expectedEnd) {
            super(start, expectedEnd);
        }

        @Override
        Node retreat(Node node) {
            return node.prev;
        }

        @Override
        Node advance(Node node) {
            return node.next;
        }
    }

    /**
     * Mirror of the ascending walk: advance follows prev and retreat follows next.
     */
    private static class DescendingIterator extends BoundedIterator {

        DescendingIterator(Node start, Node expectedEnd) {
            super(start, expectedEnd);
        }

        @Override
        Node retreat(Node node) {
            return node.next;
        }

        @Override
        Node advance(Node node) {
            return node.prev;
        }
    }

    /**
     * Returns an iterator from the newest entry to the eldest one.
     */
    @SuppressWarnings("unchecked")
    public Iterator descendingIterator() {
        // Starts at the current tail and stops at the current head, so entries appended later are
        // not visited.
        DescendingIterator iterator = new DescendingIterator(tail, head);
        iterators.put(iterator, false);
        return iterator;
    }

    /**
     * Returns an iterator that also reaches entries appended while iterating.
     */
    @SuppressWarnings("unchecked")
    public SafeIterator iteratorWithRemoval() {
        SafeIterator iterator = new SafeIterator();
        iterators.put(iterator, false);
        return iterator;
    }

    @SuppressWarnings("unchecked")
    @Override
    public Iterator iterator() {
        // Bounded by the current head and tail; entries appended after the captured tail are not
        // reached.
        AscendingIterator iterator = new AscendingIterator(head, tail);
        iterators.put(iterator, false);
        return iterator;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof SafeIterableMap)) {
            return false;
        }
        SafeIterableMap map = (SafeIterableMap) obj;
        // Equal only with the same entries in the same insertion order; equal sizes are checked
        // first.
        if (size() != map.size()) {
            return false;
        }
        Iterator iterator1 = iterator();
        Iterator iterator2 = map.iterator();
        while (iterator1.hasNext() && iterator2.hasNext()) {
            Map.Entry next1 = (Map.Entry) iterator1.next();
            Object next2 = iterator2.next();
            if ((next1 == null && next2 != null) || (next1 != null && !next1.equals(next2))) {
                return false;
            }
        }
        return !iterator1.hasNext() && !iterator2.hasNext();
    }

    public int hashCode() {
        // Sums entry hashes, so the result does not depend on order.
        int h = 0;
        Iterator i = iterator();
        while (i.hasNext()) {
            h += i.next().hashCode();
        }
        return h;
    }

    /**
     * Returns the number of elements in this iterable map.
     */
    public int size() {
        return count;
    }

    /**
     * @return eldest added entry or null
     */
    public Map.Entry eldest() {
        return head;
    }

    /**
     * @return newest added entry or null
     */
    public Map.Entry newest() {
        return tail;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("[");
        Iterator iterator = iterator();
        while (iterator.hasNext()) {
            builder.append(iterator.next().toString());
            if (iterator.hasNext()) {
                builder.append(", ");
            }
        }
        builder.append("]");
        return builder.toString();
    }

    /**
     * Holds the last returned node rather than the next one, and next() steps from it, which is
     * why entries appended later are still reached.
     */
    private class SafeIterator implements Iterator, RemoveCallback {
        private Node nextNode;
        private boolean atStart = true;

        SafeIterator() {
        }

        @Override
        public void onNodeRemoved(Node node) {
            // If the last returned node is removed, the iterator falls back to its predecessor, or
            // to the start state when there is none, so the following next() yields the removed
            // node's successor.
            if (node == nextNode) {
                nextNode = nextNode.prev;
                atStart = nextNode == null;
            }

        }

        @Override
        public boolean hasNext() {
            // Before the first next() this is true for any non-empty map; afterwards it needs a
            // successor of the last returned node.
            if (atStart) {
                return head != null;
            }
            return nextNode != null && nextNode.next != null;
        }

        @Override
        public Map.Entry next() {
            if (atStart) {
                atStart = false;
                nextNode = head;
            } else {
                nextNode = nextNode != null ? nextNode.next : null;
            }
            return nextNode;
        }
    }

    /**
     * Lets remove() warn an iterator about a node just before it is unlinked.
     */
    interface RemoveCallback {
        void onNodeRemoved(Node node);
    }

}
