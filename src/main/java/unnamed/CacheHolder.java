package unnamed;

/**
 * Holds a single lazily created HashRandom instance.
 */
public final class CacheHolder implements ByteSource
	{
	private HashRandom random;
	
	/**
	 * Created on the first call; later calls return the same instance.
	 */
	public final HashRandom getRandom()
		{
		if (random==null) 
			random=new HashRandom();
		
		return random;
		}
	}
