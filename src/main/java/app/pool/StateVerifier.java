package app.pool;

/**
 * Told by a pool whether a {@link FactoryPools.Poolable} object is currently held in the pool.
 */
public interface StateVerifier {
  void setRecycled(boolean isRecycled);
}
