/*
 * Keeps a fixed key and value; the store argument is not kept.
 */
package unnamed;

/** One PropertyStore entry. */
final class KeyValue {

    final String key, value;

    KeyValue(PropertyStore store, String key, String value) {
        this.key = key;
        this.value = value;
    }
}
