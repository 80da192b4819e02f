/*
 * Wraps a private copy of a byte array as a ByteSource; getBytes returns that copy itself, not a
 * fresh one.
 */
package unnamed;

public final class ByteArrayData implements ByteSource {

    private byte[] data;


    public ByteArrayData(byte[] data){
    	this(data, 0, data.length);
    }

	private ByteArrayData(byte[] src, int srcPos, int length){
		this.data = new byte[length];
		System.arraycopy(src, 0, data, 0, length);
	}

	public final byte[] getBytes(){
		return data;
	}
}
