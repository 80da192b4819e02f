/*
 * Declares a block transform: handler setup, name, size, transform step and reset.
 */
package unnamed;

public interface BlockTransform
{
  public void setHandler(boolean motor, ByteSource source);
  
  public String getName();
  
  public int getSize();
  
  public int transform(byte[] block, int size, byte[] temp, int size2);
  
  public void reset();
}
