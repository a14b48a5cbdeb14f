/*
 * Checks the pooled int-keyed maps: missing keys give null or NaN, iteration follows insertion
 * order and ends with null or NaN, and a disposed map or iterator is the very object the next
 * getInstance or iterator call returns.
 */
package cyvobex.simulation.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The pooled int-keyed maps: absent values, insertion order, the iterators' end and the pool.
 */
public class PooledMapsTest
{
    @Test
    public void objectMapGivesNullForAbsentKeysAndIteratesInInsertionOrder()
    {
        LinkedHashMapIntegerObject<String> map = LinkedHashMapIntegerObject.getInstance();
        map.putUniqueKey(7, "a");
        map.putUniqueKey(-2, "b");
        map.putUniqueKey(3, "c");
        assertNull(map.get(4));
        assertNull(map.remove(4));
        // Removing -2 and putting it again moves it to the end, so the iteration order becomes 7,
        // 3, -2.
        assertEquals("b", map.remove(-2));
        map.putUniqueKey(-2, "d");

        LinkedHashMapIntegerObject.LinkedHashMapIntegerObjectIterator<String> iter = map.iterator();
        String seen = "";
        // next returns null after the last entry, which ends the loop; getKey gives the key of the
        // entry just returned.
        for (String value; (value = iter.next()) != null;)
        {
            seen += iter.getKey() + value;
        }
        assertEquals("7a3c-2d", seen);

        map.dispose();
        assertSame(map, LinkedHashMapIntegerObject.getInstance());
        assertEquals(0, map.size());
    }

    @Test
    public void doubleMapGivesNanForAbsentKeysAndIteratesInInsertionOrder()
    {
        LinkedHashMapIntegerDouble map = LinkedHashMapIntegerDouble.getInstance();
        map.putUniqueKey(1, 10.0);
        map.putUniqueKey(2, 20.0);
        // putNonUniqueKey replaces the value of key 1 in place, keeping it first, and adds key 5
        // at the end.
        map.putNonUniqueKey(1, 15.0);
        map.putNonUniqueKey(5, 0.0);
        assertTrue(Double.isNaN(map.get(3)));
        assertTrue(Double.isNaN(map.remove(3)));
        assertEquals(20.0, map.remove(2), 0.0);

        LinkedHashMapIntegerDouble.LinkedHashMapIntegerDoubleIterator iter = map.iterator();
        assertEquals(15.0, iter.next(), 0.0);
        assertEquals(1, iter.getKey());
        assertEquals(0.0, iter.next(), 0.0);
        assertEquals(5, iter.getKey());
        // A stored 0.0 is told apart from the end of iteration, which gives NaN.
        assertTrue(Double.isNaN(iter.next()));
        iter.dispose();
        assertSame(iter, map.iterator());

        map.dispose();
        assertSame(map, LinkedHashMapIntegerDouble.getInstance());
        assertTrue(Double.isNaN(map.get(1)));
    }
}
