// Stand-in for the Bukkit API (not the real server): YAML configuration backed by snakeyaml.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.bukkit.Bukkit;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;

/** A configuration read from and written to YAML. */
public class YamlConfiguration extends FileConfiguration {

    private static Yaml yaml() {
        DumperOptions dump = new DumperOptions();
        dump.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        dump.setIndent(2);
        dump.setSplitLines(false);
        dump.setAllowUnicode(true);
        return new Yaml(new SafeConstructor(new LoaderOptions()), new org.yaml.snakeyaml.representer.Representer(dump), dump);
    }

    @Override
    public synchronized String saveToString() {
        if (root.isEmpty()) {
            return "";
        }
        return yaml().dump(root);
    }

    /** Replaces the contents with the parsed YAML (ints load as Integer, decimals as Double). */
    @Override
    public synchronized void loadFromString(String contents) {
        Object data = yaml().load(contents);
        root.clear();
        if (data == null) {
            return;
        }
        if (!(data instanceof Map)) {
            // This stub throws the unchecked IllegalArgumentException, where Bukkit throws the
            // checked InvalidConfigurationException.
            throw new IllegalArgumentException("Top level is not a map.");
        }
        root.putAll(convert((Map<?, ?>) data));
    }

    private static Map<String, Object> convert(Map<?, ?> in) {
        Map<String, Object> out = new LinkedHashMap<>();
        for (Map.Entry<?, ?> e : in.entrySet()) {
            Object v = e.getValue();
            out.put(String.valueOf(e.getKey()), v instanceof Map ? convert((Map<?, ?>) v) : v);
        }
        return out;
    }

    public static YamlConfiguration loadConfiguration(File file) {
        YamlConfiguration config = new YamlConfiguration();
        try {
            config.loadFromString(Files.readString(file.toPath(), StandardCharsets.UTF_8));
        } catch (NoSuchFileException ignored) {
            // a missing file is an empty configuration
        } catch (IOException | RuntimeException e) {
            log().log(Level.SEVERE, "Cannot load " + file + ": " + e);
        }
        return config;
    }

    public static YamlConfiguration loadConfiguration(Reader reader) {
        YamlConfiguration config = new YamlConfiguration();
        try {
            StringBuilder sb = new StringBuilder();
            char[] buf = new char[4096];
            int n;
            while ((n = reader.read(buf)) > 0) {
                sb.append(buf, 0, n);
            }
            config.loadFromString(sb.toString());
        } catch (IOException | RuntimeException e) {
            log().log(Level.SEVERE, "Cannot load configuration from stream: " + e);
        }
        return config;
    }

    private static Logger log() {
        return Bukkit.getServer() != null ? Bukkit.getServer().getLogger() : Logger.getLogger("YamlConfiguration");
    }
}
