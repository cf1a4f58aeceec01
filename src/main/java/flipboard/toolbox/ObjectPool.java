package flipboard.toolbox;

import java.util.ArrayDeque;
import java.util.HashMap;

/**
 * Keeps released objects per key for reuse: at most maxPerKey for each key, the rest dropped.
 * expectedKeys sizes the key table.
 */
public class ObjectPool<K> {
    private final HashMap<K, ArrayDeque<Object>> pools;
    private final int maxPerKey;

    public ObjectPool(int expectedKeys, int maxPerKey) {
        pools = new HashMap<>(expectedKeys);
        this.maxPerKey = maxPerKey;
    }

    /** A released object of the type kept under the key, or null when none is left. */
    public <T> T obtain(K key, Class<T> type) {
        ArrayDeque<Object> pool = pools.get(key);
        return pool == null || pool.isEmpty() ? null : type.cast(pool.pollLast());
    }

    public void release(K key, Object obj) {
        ArrayDeque<Object> pool = pools.computeIfAbsent(key, k -> new ArrayDeque<>());
        if (pool.size() < maxPerKey && !pool.contains(obj)) pool.addLast(obj);
    }
}
