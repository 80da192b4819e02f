/*
 * Links cells into chains through static tables: a cell's next is registry[indices[index]] when
 * depth is at least 1, otherwise null, and getPrevious scans registry for the first cell whose
 * next is this one.
 */
package unnamed;

public final class LevelCell
{   
  static LevelCell[] all;
  
  static int count;
   
  static short capacity;
  
  public static LevelCell[] registry;
  
  public short column;
  public short row;
  
  static short[] indices;

  short index;
  
  byte depth;
  public boolean visible;
  
  public final LevelCell getNext()
  {
    return depth < 1 ? null : registry[indices[index]];
  }
  
  // Finds the cell whose next cell is this one
  public final LevelCell getPrevious()
  {
    for (int i = 0; i < registry.length; i++)
    {
      if (registry[i].getNext() == this)
          return registry[i];
    }
    return null;
  }
}
