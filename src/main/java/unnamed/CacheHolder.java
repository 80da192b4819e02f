package unnamed;

/**
 * Holds a single lazily created HashRandom instance.
 */
public final class CacheHolder implements ByteSource
	{
	private HashRandom cache;
	
	/**
	 * Created on the first call; later calls return the same instance.
	 */
	public final HashRandom getCache()
		{
		if (cache==null) 
			cache=new HashRandom();
		
		return cache;
		}
	}
