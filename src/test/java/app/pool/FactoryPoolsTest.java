/*
 * Checks the pools that FactoryPools builds. A list pool of size 1 hands back a released list
 * empty and still returns a non-null list when the pool is empty. A sized pool of Poolable items
 * marks each item recycled on release and not recycled on acquire.
 */
package app.pool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import androidx.core.util.Pools;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FactoryPoolsTest {
    @Test
    public void acquireNeverYieldsNullAndListsComeBackEmpty() {
        Pools.Pool pool = FactoryPools.newListPool(1);
        List first = (List) pool.acquire();
        assertNotNull(first);
        first.add("x");
        assertTrue(pool.release(first));
        List again = (List) pool.acquire();
        // The same instance comes back, with its "x" gone, as the size check shows.
        assertSame(first, again);
        assertEquals(0, again.size());
        // The pool is empty again here, so this list comes from the factory.
        assertNotNull(pool.acquire());
    }

    @Test
    public void poolableObjectsAreMarkedRecycledWhileInThePool() {
        final boolean[] recycled = {true};
        // The item returns a state object whose setter writes to recycled[0]. The flag starts
        // true, so the first check proves that acquire set it to false.
        final FactoryPools.Poolable item = () -> isRecycled -> recycled[0] = isRecycled;
        Pools.Pool pool = FactoryPools.newSizedPool(2, () -> item);
        assertSame(item, pool.acquire());
        assertEquals(false, recycled[0]);
        pool.release(item);
        assertEquals(true, recycled[0]);
    }
}
