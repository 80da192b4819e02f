package unnamed;

import java.util.Vector;

/** Small in-memory key/value store. */
final public class PropertyStore {

  private Vector entries;

    private Object lock;
    
    public PropertyStore() {
      entries = new Vector();
        lock = new Object();
    }

    /**
     * Add a property item. An existing property item with the same key is left unchanged.
     * @param key
     * @param value
     */
    public final void put(String key, String value) {
        // The first value wins: a later put with an existing key is ignored. A null key throws.
        synchronized(lock) {
          boolean exists = false;
          for (int ix = 0; ix < entries.size(); ++ix) {
            if (key.equals(((KeyValue)entries.elementAt(ix)).key)) {
              exists = true;
              break;
            }
          }
          
          if (!exists) entries.addElement(new KeyValue(this, key, value));
        }
    }
    
    /**
     * @param key
     * @return the property value that corresponds to key. Returns null if non existent.
     */
    public final String get(String key) {
      String ret = null;
      synchronized(lock) {
        for (int ix = 0; ix < entries.size(); ++ix) {
          KeyValue nv = (KeyValue)entries.elementAt(ix);
          // put keeps keys unique, so at most one entry matches.
          if (key.equals(nv.key)) ret = nv.value;
        }
      }
      return ret;
    }    
}
