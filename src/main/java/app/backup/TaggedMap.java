package app.backup;

import java.util.LinkedHashMap;

/**
 * A map in insertion order that also carries a tag: the id it was last loaded for.
 */
public class TaggedMap<K, V> extends LinkedHashMap<K, V> {
    /**
     * Stays 0 until setTimestamp is called.
     */
    private long timestamp;

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }
}
