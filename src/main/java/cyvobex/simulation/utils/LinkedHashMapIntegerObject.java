package cyvobex.simulation.utils;

import java.io.Serializable;
import java.util.ArrayDeque;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Map from int keys to objects, keeping the insertion order. Instances are pooled: take one by
 * {@link #getInstance()} and return it by {@link #dispose()}. Absent keys give null, so null values are
 * not stored.
 * @param <T> type of the values
 */
public final class LinkedHashMapIntegerObject<T> implements Serializable
{
    private static final long serialVersionUID = 1L;

    /** Disposed maps ready for reuse. */
    private static final ArrayDeque<LinkedHashMapIntegerObject<?>> pool =
        new ArrayDeque<LinkedHashMapIntegerObject<?>>();

    private final LinkedHashMap<Integer, T> map = new LinkedHashMap<Integer, T>();

    private LinkedHashMapIntegerObject()
    {
    }

    /**
     * Gets an empty map from the pool, or a new one if the pool is empty.
     * @return empty map
     */
    @SuppressWarnings("unchecked")
    public static <T> LinkedHashMapIntegerObject<T> getInstance()
    {
        synchronized (pool)
        {
            // Pooled maps are empty and the type parameter is erased, so a map disposed with one
            // value type can safely be reused with another.
            LinkedHashMapIntegerObject<?> m = pool.poll();
            if (m != null)
            {
                return (LinkedHashMapIntegerObject<T>)m;
            }
        }
        // Created outside the lock. The pool has no bound.
        return new LinkedHashMapIntegerObject<T>();
    }

    /**
     * Puts the value of a key that is not in the map.
     * @param key key not present in the map
     * @param value non-null value
     */
    public void putUniqueKey(int key, T value)
    {
        // Uniqueness is not checked. A duplicate key replaces the value and keeps its first
        // insertion position.
        map.put(key, value);
    }

    /**
     * Gets the value of the key.
     * @param key key
     * @return the value, or null if the key is absent
     */
    public T get(int key)
    {
        // Null means absent, which is why null values must not be put.
        return map.get(key);
    }

    /**
     * Removes the key.
     * @param key key
     * @return the removed value, or null if the key was absent
     */
    public T remove(int key)
    {
        return map.remove(key);
    }

    /**
     * @return number of the keys
     */
    public int size()
    {
        return map.size();
    }

    /**
     * Removes all the keys.
     */
    public void clear()
    {
        map.clear();
    }

    /**
     * Clears the map and returns it to the pool. It must not be used afterwards.
     */
    public void dispose()
    {
        // Cleared before pooling so no values stay reachable from the pool and getInstance always
        // hands out an empty map.
        map.clear();
        synchronized (pool)
        {
            pool.push(this);
        }
    }

    /**
     * @return iterator over the values in insertion order
     */
    public LinkedHashMapIntegerObjectIterator<T> iterator()
    {
        // Unlike the double map's iterator, this one is not pooled: each call creates a new
        // object. It walks the live entries, so adding or removing keys meanwhile makes the next
        // call throw ConcurrentModificationException.
        return new LinkedHashMapIntegerObjectIterator<T>(map.entrySet().iterator());
    }

    /**
     * Iterator over the values of the map; {@link #next()} gives null at the end and {@link #getKey()} the key
     * of the value returned last.
     * @param <T> type of the values
     */
    public static final class LinkedHashMapIntegerObjectIterator<T>
    {
        private final Iterator<Map.Entry<Integer, T>> iter;
        private int key;

        private LinkedHashMapIntegerObjectIterator(Iterator<Map.Entry<Integer, T>> iter)
        {
            this.iter = iter;
        }

        /**
         * @return the next value, or null at the end
         */
        public T next()
        {
            if (!iter.hasNext())
            {
                // Null works as the end mark only because null values are never stored. The key of
                // the last value is left unchanged.
                return null;
            }
            Map.Entry<Integer, T> e = iter.next();
            key = e.getKey();
            return e.getValue();
        }

        /**
         * @return key of the value returned last by {@link #next()}
         */
        public int getKey()
        {
            return key;
        }
    }
}
