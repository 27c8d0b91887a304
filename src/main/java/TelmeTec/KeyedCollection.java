/*
 * Base for lists of items that can be found by a string key, with each subclass giving an item's
 * key through getKey and the sort order through compare. Items live in a list. A table from key
 * (ignoring case) to position is built on the first key lookup and dropped by each method here
 * that adds, filters or sorts items, so the next lookup rebuilds it from the current list. The
 * value getters only throw CollectionException at this level.
 */
package TelmeTec;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.List;

public abstract class KeyedCollection<T>
implements Comparator<T> {
    public final static int MATCH_ANY = 0;
    public final static int MATCH_EQUALS = 1;
    public final static int MATCH_STARTS_WITH = 2;
    public final static int MATCH_ENDS_WITH = 3;
    public final static int MATCH_CONTAINS = 4;
    /**
     * Backing list in insertion or sorted order; the positions stored in keyIndex point into it.
     */
    protected List<T> items = new ArrayList<>();
    /**
     * Maps the upper-cased key to the item's position; null means it must be rebuilt before use.
     */
    private Hashtable<String, Integer> keyIndex;

    protected KeyedCollection(T[] objects) {
        for (Object o : objects) {
            items.add((T) o);
        }
    }
    protected KeyedCollection(T object) {
        items.add(object);
    }
    public int size() {
        return items.size();
    }
    /**
     * Sorting moves items, so the stored positions no longer hold and the index is dropped.
     */
    public void sort() throws CollectionException {
        Collections.sort(items, this);
        invalidateIndex();
    }

    // Keeps only the items whose normalized key matches according to the given mode.
    public void filter(int how, String key) {
        // Only the search key is lower-cased; each item key goes through StringUtil.normalize, and
        // only MATCH_EQUALS ignores case.
        key = key.toLowerCase();
        List<T> l = new ArrayList<>();

        for (Object o : items) {
            String name = getKey((T) o);

            // Items without a key are removed in every mode, MATCH_ANY included; an unknown mode
            // keeps each item that has a key.
            if (name == null) continue;
            name = StringUtil.normalize(name);
            boolean matches = true;

            switch (how) {
                case MATCH_ANY:
                    break;
                case MATCH_EQUALS:
                    matches = name.equalsIgnoreCase(key);
                    break;
                case MATCH_STARTS_WITH:
                    matches = name.startsWith(key);
                    break;
                case MATCH_ENDS_WITH:
                    matches = name.endsWith(key);
                    break;
                case MATCH_CONTAINS:
                    matches = name.contains(key);
                    break;
                default:
                    break;
            }
            if (matches) l.add((T) o);
        }
        // The filtered list replaces items, so the index built from the old positions is dropped.
        this.items = l;
        invalidateIndex();
    }

    @Override
    public abstract int compare(T o1, T o2);

    public void addAll(KeyedCollection<T> v) throws CollectionException {
        addByKey(v, null);
    }

    // With a key, the item is looked up in v; without one, all items of v are added.
    public void addByKey(KeyedCollection<T> v, String key) throws CollectionException {
        // A key that v does not contain adds nothing and raises no error.
        if (key != null) {
            if (v.containsKey(key)) {
                // The found item is appended from v.
                items.add(v.getByKey(key));
                this.keyIndex = null;
            }
        } else {
            items.addAll(v.items);
            this.keyIndex = null;
        }
    }

    public void addByIndex(KeyedCollection<T> v, int index) throws CollectionException {
        // The item is taken from v at index.
        items.add(v.get(index));
        this.keyIndex = null;
    }

    public void add(T o) {
        // The index is reset here, so a new item can be found by key.
        items.add(o);
        this.keyIndex = null;
    }

    public String getValue(int index, String col) throws CollectionException {
        throw new CollectionException("ColumnCollection", "Not Implemented.");
    }

    public String getValue(String key, String col) throws CollectionException {
        throw new CollectionException("ColumnCollection", "Not Implemented.");
    }

    public String[] getValues(int row, String col) throws CollectionException {
        throw new CollectionException("ColumnCollection", "Not Implemented.");
    }
    public String[] getValues(String col) throws CollectionException {
        throw new CollectionException("ColumnCollection", "Not Implemented.");
    }
    public boolean containsKey(String key) {
        try {
            buildIndex();
            // The key is upper-cased to match how buildIndex stores it, so abc and ABC find the
            // same item; a null key is looked up as the empty string.
            String upperKey = key == null ? "" : key.toUpperCase();
            return keyIndex.containsKey(upperKey);
        } catch (Exception e) {}
        return false;
    }
    public void invalidateIndex() {
        this.keyIndex = null;
    }
    public int indexOf(String key) throws CollectionException {
        buildIndex();
        String upperKey = key == null ? "" : key.toUpperCase();
        if (keyIndex.containsKey(upperKey)) {
            return keyIndex.get(upperKey);
        }
        throw new CollectionException("Collection", "The key '" + key + "' can't be found in the collection");
    }
    public boolean isEmpty() {
        return items == null || items.size() <= 0;
    }
    public T get(int index) throws CollectionException {
        // Valid indexes run from 0 to size minus one; anything else, -1 included, throws
        // CollectionException.
        if (index > -1 && index < items.size()) {
            return items.get(index);
        }
        throw new CollectionException("Collection", "The index '" + index + "' is out of range.");
    }
    List<T> getItems() {
        return items;
    }
    protected abstract String getKey(T o);
    protected T getByKey(String key) throws CollectionException {
        buildIndex();
        String upperKey = key == null ? "" : key.toUpperCase();
        if (keyIndex.containsKey(upperKey)) {
            Integer index = keyIndex.get(upperKey);
            return items.get(index);
        }
        throw new CollectionException("Collection", "The key '" + key + "' can't be found in the collection");
    }
    private void buildIndex() throws CollectionException {
        if (keyIndex == null) {
            this.keyIndex = new Hashtable<String, Integer>();
            int index = -1;
            // When two items share a key ignoring case, the later one overwrites the earlier, so
            // with keys a, B, A the key A maps to position 2.
            for (Object o : items) {
                index++;
                String key = getKey((T) o);
                // Items whose key StringUtil.isEmpty rejects get no entry and can only be reached
                // by position.
                if (!StringUtil.isEmpty(key)) {
                    String upperKey = key.toUpperCase();
                    keyIndex.put(upperKey, index);
                }
            }
        }
    }
}
