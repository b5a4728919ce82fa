/*
 * Builds androidx object pools whose acquire falls back to a Factory when the inner pool has
 * nothing to hand out. On release, a Resetter prepares the object before it goes back into the
 * inner pool. Objects implementing Poolable have their StateVerifier flagged recycled on release
 * and not recycled on acquire. newSizedPool uses a resetter that does nothing, while newListPool
 * and newDefaultPool hand out ArrayLists that are cleared on release.
 */
package app.pool;

import android.util.Log;

import androidx.core.util.Pools;

import java.util.ArrayList;
import java.util.List;

/**
 * Pools whose acquire never yields null: when the inner pool gives nothing back, the Factory
 * creates a new object.
 */
public abstract class FactoryPools {
  /**
   * A single stateless resetter shared by every pool whose objects need no clearing.
   */
  private static final Resetter NO_OP_RESETTER =
          new Resetter() {
            @Override
            public void reset(Object object) {
              // Do nothing.
            }
          };

  private static Pools.Pool newPool(Pools.Pool pool, Factory factory) {
    return newFactoryPool(pool, factory, getNoOpResetter());
  }

  private static Pools.Pool newFactoryPool(
          Pools.Pool pool, Factory factory, Resetter resetter) {
    return new FactoryPool(pool, factory, resetter);
  }

  private static Resetter getNoOpResetter() {
    return NO_OP_RESETTER;
  }

  /**
   * Backed by a SynchronizedPool, so acquire and release may come from several threads; at most
   * maxPoolSize released objects are kept, and a release beyond that returns false.
   */
  public static Pools.Pool newSizedPool(final int maxPoolSize, Factory factory) {
    return newPool(new Pools.SynchronizedPool(maxPoolSize), factory);
  }

  public static Pools.Pool newDefaultPool() {
    // The default pool keeps up to 20 idle lists.
    return newListPool(20);
  }

  public static Pools.Pool newListPool(final int maxPoolSize) {
    return newFactoryPool(
            new Pools.SynchronizedPool(maxPoolSize),
            new Factory() {
              @Override
              public List create() {
                return new ArrayList();
              }
            },
            new Resetter() {
              @Override
              public void reset(Object object) {
                // Clearing on release means the next caller always gets an empty list, whether
                // reused or new.
                clearList((List) object);
              }

              public void clearList(List list) {
                list.clear();
              }
            });
  }

  public interface Poolable {
    /**
     * Returns the state verifier that is told whether this object is currently in the pool.
     */
    StateVerifier getStateVerifier();
  }

  public interface Factory {
    Object create();
  }

  public interface Resetter {
    void reset(Object object);
  }

  private static final class FactoryPool implements Pools.Pool {

    private final Factory factory;

    private final Resetter resetter;

    private final Pools.Pool pool;

    FactoryPool(Pools.Pool pool, Factory factory, Resetter resetter) {
      this.pool = pool;
      this.factory = factory;
      this.resetter = resetter;
    }

    @Override
    public Object acquire() {
      Object result = pool.acquire();
      if (result == null) {
        result = factory.create();
        // The check avoids building the message when verbose logging is off.
        if (Log.isLoggable("FactoryPools", Log.VERBOSE)) {

          Log.v("FactoryPools", "Created new " + result.getClass());
        }
      }
      // The flag is set for reused and freshly created objects alike, so a new object is also
      // marked as in use.
      if (result instanceof Poolable) {

        ((Poolable) result).getStateVerifier().setRecycled(false /*isRecycled*/);
      }
      return result;
    }

    @Override
    public boolean release(Object instance) {
      if (instance instanceof Poolable) {

        ((Poolable) instance).getStateVerifier().setRecycled(true /*isRecycled*/);
      }
      // The reset runs before the inner release, so the object is cleared even when a full pool
      // refuses to keep it.
      resetter.reset(instance);
      return pool.release(instance);
    }
  }

}
