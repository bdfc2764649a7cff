// Stand-in for the Bukkit API (not the real server): base class of plug-ins, instantiable without a plug-in loader.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.bukkit.Server;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;

/** A plug-in; the host calls {@link #init} before enabling it. */
public abstract class JavaPlugin implements Plugin {
    private Server server;
    private PluginDescriptionFile description;
    private File dataFolder;
    private File configFile;
    private FileConfiguration newConfig;
    private Logger logger;
    private volatile boolean enabled;
    private final Map<String, PluginCommand> commands = new LinkedHashMap<>();

    /**
     * Constructs with no checks in this stub, unlike Bukkit, which throws unless the class was
     * loaded by its plug-in class loader.
     */
    public JavaPlugin() {
    }

    /** Gives the plug-in its server, plugin.yml and data folder, and creates its commands. */
    @SuppressWarnings("unchecked")
    public final void init(Server server, PluginDescriptionFile description, File dataFolder) {
        this.server = server;
        this.description = description;
        this.dataFolder = dataFolder;
        this.configFile = new File(dataFolder, "config.yml");
        // A plain anonymous logger under the server's logger, unlike Bukkit's plug-in logger,
        // which prefixes each message with the plug-in's name.
        this.logger = Logger.getAnonymousLogger();
        this.logger.setParent(server.getLogger());
        for (Map.Entry<String, Map<String, Object>> e : description.getCommands().entrySet()) {
            PluginCommand cmd = new PluginCommand(e.getKey(), this);
            Object usage = e.getValue().get("usage");
            if (usage != null) {
                cmd.setUsage(usage.toString());
            }
            Object aliases = e.getValue().get("aliases");
            if (aliases instanceof List) {
                cmd.setAliases(((List<Object>) aliases).stream().map(String::valueOf).toList());
            } else if (aliases != null) {
                cmd.setAliases(List.of(aliases.toString()));
            }
            commands.put(e.getKey().toLowerCase(Locale.ROOT), cmd);
        }
    }

    public void onLoad() {
    }

    @Override
    public void onEnable() {
    }

    @Override
    public void onDisable() {
    }

    @Override
    public final boolean isEnabled() {
        return enabled;
    }

    /** Flips the state and runs onEnable/onDisable (called by the plug-in manager). */
    public final void setEnabled(boolean enabled) {
        if (this.enabled != enabled) {
            this.enabled = enabled;
            if (enabled) {
                onEnable();
            } else {
                onDisable();
            }
        }
    }

    @Override
    public final String getName() {
        return description.getName();
    }

    @Override
    public final PluginDescriptionFile getDescription() {
        return description;
    }

    @Override
    public final File getDataFolder() {
        return dataFolder;
    }

    @Override
    public final Server getServer() {
        return server;
    }

    @Override
    public final Logger getLogger() {
        return logger;
    }

    /** The command named (or aliased) so in this plug-in's plugin.yml, or null. */
    public PluginCommand getCommand(String name) {
        // Looks only in this plug-in's own commands and their aliases, unlike Bukkit, which asks
        // the server's command map and also accepts the plug-in-name-prefixed form.
        String alias = name.toLowerCase(Locale.ROOT);
        PluginCommand cmd = commands.get(alias);
        if (cmd == null) {
            for (PluginCommand c : commands.values()) {
                for (String a : c.getAliases()) {
                    if (a.equalsIgnoreCase(alias)) {
                        return c;
                    }
                }
            }
        }
        return cmd;
    }

    @Override
    public FileConfiguration getConfig() {
        if (newConfig == null) {
            reloadConfig();
        }
        return newConfig;
    }

    /** Re-reads config.yml from the data folder into a new object, with the jar's config.yml as defaults. */
    public void reloadConfig() {
        FileConfiguration config = YamlConfiguration.loadConfiguration(configFile);
        InputStream defaults = getResource("config.yml");
        if (defaults != null) {
            try (InputStreamReader reader = new InputStreamReader(defaults, StandardCharsets.UTF_8)) {
                config.setDefaults(YamlConfiguration.loadConfiguration(reader));
            } catch (IOException ignored) {
                // closing a class-path stream
            }
        }
        newConfig = config;
    }

    public void saveConfig() {
        try {
            getConfig().save(configFile);
        } catch (IOException ex) {
            logger.log(Level.SEVERE, "Could not save config to " + configFile, ex);
        }
    }

    public void saveDefaultConfig() {
        if (!configFile.exists()) {
            saveResource("config.yml", false);
        }
    }

    /** Copies a class-path resource into the data folder (not over an existing file unless replace). */
    public void saveResource(String resourcePath, boolean replace) {
        if (resourcePath == null || resourcePath.isEmpty()) {
            throw new IllegalArgumentException("ResourcePath cannot be null or empty");
        }
        resourcePath = resourcePath.replace('\\', '/');
        InputStream in = getResource(resourcePath);
        if (in == null) {
            throw new IllegalArgumentException("The embedded resource '" + resourcePath + "' cannot be found");
        }
        File outFile = new File(dataFolder, resourcePath);
        try (InputStream input = in) {
            outFile.getParentFile().mkdirs();
            if (!outFile.exists() || replace) {
                Files.copy(input, outFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
            } else {
                logger.log(Level.WARNING, "Could not save " + outFile.getName() + " to " + outFile + " because "
                        + outFile.getName() + " already exists.");
            }
        } catch (IOException ex) {
            logger.log(Level.SEVERE, "Could not save " + outFile.getName() + " to " + outFile, ex);
        }
    }

    /** A class-path resource (the plug-in jar's file), or null. */
    public InputStream getResource(String filename) {
        ClassLoader loader = getClass().getClassLoader();
        return loader == null ? null : loader.getResourceAsStream(filename);
    }
}
