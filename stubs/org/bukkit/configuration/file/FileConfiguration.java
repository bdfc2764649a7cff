// Stand-in for the Bukkit API (not the real server): a tree of configuration values with a defaults tree.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * Values live in nested ordered maps addressed by dotted paths. Getters without a default fall back to
 * the defaults tree (the jar's config.yml for a plug-in), then to false/0/0.0/null.
 */
public abstract class FileConfiguration {
    protected final Map<String, Object> root = new LinkedHashMap<>();
    private FileConfiguration defaults;

    public synchronized void setDefaults(FileConfiguration defaults) {
        this.defaults = defaults;
    }

    public synchronized FileConfiguration getDefaults() {
        return defaults;
    }

    private Object getDefault(String path) {
        FileConfiguration d;
        synchronized (this) {
            d = defaults;
        }
        return d == null ? null : d.get(path);
    }

    @SuppressWarnings("unchecked")
    private Object raw(String path) {
        // An empty path here looks up the empty key under root and usually gives null, unlike
        // Bukkit, where an empty path gives the section itself.
        Object node = root;
        for (String part : path.split("\\.", -1)) {
            if (!(node instanceof Map)) {
                return null;
            }
            node = ((Map<String, Object>) node).get(part);
        }
        return node;
    }

    /** The value at path, else the default's value, else null. */
    public Object get(String path) {
        Object v;
        synchronized (this) {
            v = raw(path);
        }
        return v != null ? copy(v) : getDefault(path);
    }

    /** The value at path, else def (the defaults tree is not consulted). */
    public synchronized Object get(String path, Object def) {
        Object v = raw(path);
        return v != null ? copy(v) : def;
    }

    @SuppressWarnings("unchecked")
    private static Object copy(Object v) {
        // A section comes back as a shallow copy of its LinkedHashMap in this stub, unlike Bukkit,
        // which returns a live ConfigurationSection; writing to the returned map leaves this
        // configuration unchanged, and nested maps inside it are still shared.
        return v instanceof Map ? new LinkedHashMap<>((Map<String, Object>) v) : v;
    }

    public boolean contains(String path) {
        return get(path) != null;
    }

    public boolean isString(String path) {
        return get(path) instanceof String;
    }

    public String getString(String path) {
        Object def = getDefault(path);
        return getString(path, def != null ? def.toString() : null);
    }

    public String getString(String path, String def) {
        Object val = get(path, def);
        return val != null ? val.toString() : def;
    }

    public boolean getBoolean(String path) {
        Object def = getDefault(path);
        return getBoolean(path, def instanceof Boolean ? (Boolean) def : false);
    }

    public boolean getBoolean(String path, boolean def) {
        Object val = get(path, def);
        return val instanceof Boolean ? (Boolean) val : def;
    }

    public int getInt(String path) {
        Object def = getDefault(path);
        return getInt(path, def instanceof Number ? ((Number) def).intValue() : 0);
    }

    public int getInt(String path, int def) {
        Object val = get(path, def);
        return val instanceof Number ? ((Number) val).intValue() : def;
    }

    public double getDouble(String path) {
        Object def = getDefault(path);
        return getDouble(path, def instanceof Number ? ((Number) def).doubleValue() : 0.0);
    }

    public double getDouble(String path, double def) {
        Object val = get(path, def);
        return val instanceof Number ? ((Number) val).doubleValue() : def;
    }

    public long getLong(String path, long def) {
        Object val = get(path, def);
        return val instanceof Number ? ((Number) val).longValue() : def;
    }

    /** Sets a value (null removes it), creating the sections on the way. */
    @SuppressWarnings("unchecked")
    public synchronized void set(String path, Object value) {
        String[] parts = path.split("\\.", -1);
        Map<String, Object> node = root;
        for (int i = 0; i < parts.length - 1; i++) {
            Object next = node.get(parts[i]);
            if (!(next instanceof Map)) {
                if (value == null) {
                    return;
                }
                next = new LinkedHashMap<String, Object>();
                node.put(parts[i], next);
            }
            node = (Map<String, Object>) next;
        }
        if (value == null) {
            node.remove(parts[parts.length - 1]);
        } else {
            node.put(parts[parts.length - 1], value);
        }
    }

    /** Keys of this configuration (not of its defaults); deep adds every nested path, sections included. */
    public synchronized Set<String> getKeys(boolean deep) {
        Set<String> keys = new LinkedHashSet<>();
        collect(root, "", deep, keys);
        return keys;
    }

    @SuppressWarnings("unchecked")
    private static void collect(Map<String, Object> map, String prefix, boolean deep, Set<String> out) {
        for (Map.Entry<String, Object> e : map.entrySet()) {
            String path = prefix + e.getKey();
            out.add(path);
            if (deep && e.getValue() instanceof Map) {
                collect((Map<String, Object>) e.getValue(), path + ".", true, out);
            }
        }
    }

    public abstract String saveToString();

    public abstract void loadFromString(String contents);

    public void save(File file) throws IOException {
        File parent = file.getAbsoluteFile().getParentFile();
        if (parent != null) {
            parent.mkdirs();
        }
        String data = saveToString();
        try (Writer w = Files.newBufferedWriter(file.toPath(), StandardCharsets.UTF_8)) {
            w.write(data);
        }
    }
}
