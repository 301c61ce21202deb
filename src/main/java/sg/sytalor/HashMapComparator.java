/*
 * Comparator that sorts lists of string maps by the value under one chosen key.
 */
package sg.sytalor;

import java.util.Comparator;
import java.util.HashMap;

/**
 * Orders rows by the value under one key.
 */
public class HashMapComparator implements Comparator<HashMap<String, String>> {
    private final String key;

    public HashMapComparator(String key) {
        this.key = key;
    }

    @Override
    public int compare(HashMap<String, String> first, HashMap<String, String> second) {
        // Uses String.compareTo, so the order is case-sensitive and capitals sort before
        // lowercase. A row without the key makes compare throw NullPointerException.
        return first.get(key).compareTo(second.get(key));
    }
}
