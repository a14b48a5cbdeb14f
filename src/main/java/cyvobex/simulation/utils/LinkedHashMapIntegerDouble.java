package cyvobex.simulation.utils;

import java.util.ArrayDeque;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Map from int keys to double values, keeping the insertion order. Instances are pooled: take one by
 * {@link #getInstance()} and return it by {@link #dispose()}. Absent keys give NaN, so NaN is never stored.
 */
public final class LinkedHashMapIntegerDouble
{
    /** Disposed maps ready for reuse. */
    private static final ArrayDeque<LinkedHashMapIntegerDouble> pool = new ArrayDeque<LinkedHashMapIntegerDouble>();

    /**
     * Keys and values are boxed on every put, get and remove.
     */
    private final LinkedHashMap<Integer, Double> map = new LinkedHashMap<Integer, Double>();

    private LinkedHashMapIntegerDouble()
    {
    }

    /**
     * Gets an empty map from the pool, or a new one if the pool is empty.
     * @return empty map
     */
    public static LinkedHashMapIntegerDouble getInstance()
    {
        synchronized (pool)
        {
            // ArrayDeque push and poll both work at the head, so the most recently disposed map is
            // reused first. Poll gives null when the pool is empty.
            LinkedHashMapIntegerDouble m = pool.poll();
            if (m != null)
            {
                return m;
            }
        }
        // Created outside the lock. The pool has no bound and keeps every map ever disposed.
        return new LinkedHashMapIntegerDouble();
    }

    /**
     * Puts the value of a key that is not in the map.
     * @param key key not present in the map
     * @param value value, not NaN
     */
    public void putUniqueKey(int key, double value)
    {
        // Uniqueness is not checked. A duplicate key replaces the value and keeps its first
        // insertion position.
        map.put(key, value);
    }

    /**
     * Puts the value of a key, replacing the value the key may have.
     * @param key key
     * @param value value, not NaN
     */
    public void putNonUniqueKey(int key, double value)
    {
        // Replacing the value of an existing key keeps the key's original position in the order.
        map.put(key, value);
    }

    /**
     * Gets the value of the key.
     * @param key key
     * @return the value, or NaN if the key is absent
     */
    public double get(int key)
    {
        Double value = map.get(key);
        // A stored NaN could not be told apart from an absent key, which is why NaN must not be
        // put.
        return value == null ? Double.NaN : value;
    }

    /**
     * Removes the key.
     * @param key key
     * @return the removed value, or NaN if the key was absent
     */
    public double remove(int key)
    {
        Double value = map.remove(key);
        return value == null ? Double.NaN : value;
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
        // Cleared before pooling so getInstance always hands out an empty map. A reference kept
        // after dispose would share the map with its next taker.
        map.clear();
        synchronized (pool)
        {
            pool.push(this);
        }
    }

    /**
     * @return iterator over the values in insertion order; dispose it after use
     */
    public LinkedHashMapIntegerDoubleIterator iterator()
    {
        // The iterator walks the live entries. Adding or removing keys while iterating makes the
        // next call throw ConcurrentModificationException.
        return LinkedHashMapIntegerDoubleIterator.getInstance(map.entrySet().iterator());
    }

    /**
     * Iterator over the values of the map; {@link #next()} gives NaN at the end and {@link #getKey()} the key
     * of the value returned last. Iterators are pooled, {@link #dispose()} returns one to the pool.
     */
    public static final class LinkedHashMapIntegerDoubleIterator
    {
        /** Disposed iterators ready for reuse. */
        private static final ArrayDeque<LinkedHashMapIntegerDoubleIterator> iteratorPool =
            new ArrayDeque<LinkedHashMapIntegerDoubleIterator>();

        private Iterator<Map.Entry<Integer, Double>> iter;
        private int key;

        private LinkedHashMapIntegerDoubleIterator()
        {
        }

        private static LinkedHashMapIntegerDoubleIterator getInstance(Iterator<Map.Entry<Integer, Double>> iter)
        {
            LinkedHashMapIntegerDoubleIterator i;
            synchronized (iteratorPool)
            {
                // Only the poll needs the lock; once taken out of the pool, the instance belongs
                // to this caller alone.
                i = iteratorPool.poll();
            }
            if (i == null)
            {
                i = new LinkedHashMapIntegerDoubleIterator();
            }
            // The key field still holds the value from the previous use until next is called.
            i.iter = iter;
            return i;
        }

        /**
         * @return the next value, or NaN at the end
         */
        public double next()
        {
            if (!iter.hasNext())
            {
                // NaN works as the end mark only because NaN is never stored. The key of the last
                // value is left unchanged.
                return Double.NaN;
            }
            Map.Entry<Integer, Double> e = iter.next();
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

        /**
         * Returns the iterator to the pool. It must not be used afterwards.
         */
        public void dispose()
        {
            // Drops the reference so a pooled iterator does not keep the map's entries reachable.
            // Calling next after dispose throws NullPointerException.
            iter = null;
            synchronized (iteratorPool)
            {
                iteratorPool.push(this);
            }
        }
    }
}
