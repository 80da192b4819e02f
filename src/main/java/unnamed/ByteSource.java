package unnamed;

/**
 * Marker type: NoOpListener, ByteArrayData and CacheHolder implement it, BlockTransform takes it.
 */
public interface ByteSource
{
}
