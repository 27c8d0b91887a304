package TelmeTec;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * A mapping of property type keys to be associated with properties.
 */
public class PropertyMap {
    /**
     * Table of the property values, indexed by the property type.
     */
    private Hashtable<PropertyType, Object> values = new
            Hashtable<PropertyType, Object>();

    /**
     * Sets the property value, if it wasn't already set.
     * The property should be considered immutable once it is
     * associated with a given PropertyMap.
     */
    public PropertyMap setValue(PropertyType key, Object value) {
        // The first value set for a key wins; later sets are ignored.
        putIfAbsent(key, value);

        return this;
    }

    /**
     * Gets a string value for a specified property type.
     * Returns an empty string if the property type isn't set or not set as a string.
     */
    public String getString(PropertyType key) {
        return getString(key, "");
    }

    /**
     * Gets a string value for a specified property type.
     * Returns defaultValue if the property type isn't set or not set as a string.
     */
    public String getString(PropertyType key, String defaultValue) {
        Object value = lookup(key);
        // A value of the wrong type falls back to the default, as if unset.
        return
                (value instanceof String)
                        ? (String) value
                        : defaultValue;
    }

    /**
     * Gets a string array for a specified property type.
     * Returns empty string array if the property type isn't set or not set as a string array.
     */
    public String[] getStringArray(PropertyType key) {
        return getStringArray(key, new String[0]);
    }

    /**
     * Gets a string array for a specified property type.
     * Returns defaultValue if the property type isn't set or not set as a string array.
     */
    public String[] getStringArray(PropertyType key, String[] defaultValue) {
        Object value = lookup(key);
        return
                (value instanceof String[])
                        ? (String[]) value
                        : defaultValue;
    }

    /**
     * Gets a boolean value for a specified property type.
     * Returns false if the property type isn't set or not set as a boolean.
     */
    public boolean getBoolean(PropertyType key) {
        return getBoolean(key, false);
    }

    /**
     * Gets a boolean value for a specified property type.
     * Returns defaultValue if the property type isn't set or not set as a boolean.
     */
    public boolean getBoolean(PropertyType key, boolean defaultValue) {
        Object value = lookup(key);
        return
                (value instanceof Boolean)
                        ? (Boolean) value
                        : defaultValue;
    }

    /**
     * Gets a int value for a specified property type.
     * Returns -1 if the property type isn't set or not set as a int type.
     */
    public int getInt(PropertyType key) {
        // -1 is also returned for a stored -1, so it cannot show that a key is missing.
        return getInt(key, -1);
    }

    /**
     * Gets an int value for a specified property type.
     * Returns defaultValue if the property type isn't set or not set as an int type.
     */
    public int getInt(PropertyType key, int defaultValue) {
        Object value = lookup(key);
        return
                (value instanceof Integer)
                        ? (Integer) value
                        : defaultValue;
    }

    public PropertyView createView() {
        return new PropertyView(this);
    }

    /**
     * Removes all property values from this map.
     */
    public void clear() {
        values.clear();
    }

    /**
     * Unlike setValue, putAll overwrites existing keys.
     */
    public void putAll(PropertyMap map) {
        Enumeration keys = map.values.keys();
        while (keys.hasMoreElements()) {
            PropertyType key = (PropertyType) keys.nextElement();
            this.values.put(key, map.values.get(key));
        }
    }

    private void putIfAbsent(PropertyType key, Object value) {
        // Not thread safe.
        if (!this.values.containsKey(key))
            this.values.put(key, value);
    }

    /**
     * Null means missing; Hashtable cannot hold null values.
     */
    private Object lookup(PropertyType key) {
        // Not thread safe.
        return
                this.values.containsKey(key)
                        ? this.values.get(key)
                        : null;
    }

}
