// Stand-in for the Paper API: configuration values read by dotted path.
package org.bukkit.configuration.file;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class FileConfiguration {
    protected Map<?, ?> root = Map.of();

    /** The value at a path such as "storage.mysql.host", or null. */
    public Object get(String path) {
        // No defaults are consulted here, unlike Bukkit, which falls back to the defaults set on
        // the configuration when a path has no value.
        Object node = root;
        for (String key : path.split("\\.")) {
            if (!(node instanceof Map<?, ?> map)) return null;
            node = map.get(key);
        }
        return node;
    }

    public String getString(String path, String def) { Object value = get(path); return value == null || value instanceof Map ? def : value.toString(); }
    public int getInt(String path, int def) { return get(path) instanceof Number number ? number.intValue() : def; }
    public double getDouble(String path, double def) { return get(path) instanceof Number number ? number.doubleValue() : def; }
    public boolean getBoolean(String path, boolean def) { return get(path) instanceof Boolean value ? value : def; }

    public List<String> getStringList(String path) {
        List<String> list = new ArrayList<>();
        if (get(path) instanceof List<?> values) for (Object value : values) if (value != null && !(value instanceof Map)) list.add(value.toString());
        return list;
    }
}
