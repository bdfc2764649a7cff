package MPP.marketPlacePlus.lang;

import MPP.marketPlacePlus.MarketPlacePlus;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;

/**
 * Resolves message keys to coloured text in the default language or in a player's language, with
 * {name} placeholders filled in. Messages come from lang/&lt;code&gt;.yml in the data folder, with
 * the jar's copy filling any key missing there.
 */
public class LanguageManager {

    /** Languages whose file ships in the jar, in the order shown by /market lang. */
    public static final List<String> SUPPORTED = List.of("en");

    /** Config path of the server's default language code. */
    private static final String DEFAULT_LANG_PATH = "language";
    private static final String FALLBACK_LANG = "en";
    private static final String COLOR_CODES = "0123456789AaBbCcDdEeFfKkLlMmNnOoRrXx";
    private static final Pattern PLACEHOLDER = Pattern.compile("\\{([A-Za-z0-9_-]+)}");

    private final MarketPlacePlus plugin;
    /** A player's own choice from /market lang. No entry means auto (client locale). Kept in memory only. */
    private final Map<UUID, String> playerLocales = new ConcurrentHashMap<>();
    /** Language code to (key to raw text). Replaced as a whole by reload, so readers on other threads see one version. */
    private volatile Map<String, Map<String, String>> messages = Collections.emptyMap();
    private volatile String defaultLang = FALLBACK_LANG;

    public LanguageManager(MarketPlacePlus plugin) {
        this.plugin = plugin;
        reload();
    }

    /**
     * Reads the default language from the config and every supported language file again. Files
     * missing from the data folder are copied from the jar first. Player choices are kept.
     */
    public void reload() {
        String configured = normalize(plugin.getConfig().getString(DEFAULT_LANG_PATH, FALLBACK_LANG));
        String resolved = matchSupported(configured);
        if (resolved == null) {
            plugin.getLogger().warning("Language '" + configured + "' is not supported (supported: "
                    + String.join(", ", SUPPORTED) + "); using " + FALLBACK_LANG + ".");
            resolved = FALLBACK_LANG;
        }

        Map<String, Map<String, String>> loaded = new HashMap<>();
        for (String code : SUPPORTED) {
            loaded.put(code, Collections.unmodifiableMap(loadLanguage(code)));
        }
        messages = Collections.unmodifiableMap(loaded);
        defaultLang = resolved;
    }

    /** The server's default language code, taken from the config at the last load. */
    public String getDefaultLang() {
        return defaultLang;
    }

    /** The language the player chose with /market lang, or null when it follows their client (auto). */
    public String getPlayerLocaleOverride(UUID playerId) {
        return playerLocales.get(playerId);
    }

    /** Sets the player's language; null returns them to auto. */
    public void setPlayerLocale(UUID playerId, String code) {
        if (code == null) {
            playerLocales.remove(playerId);
        } else {
            playerLocales.put(playerId, normalize(code));
        }
    }

    /** The message in the default language, with placeholders given as "name", value pairs. */
    public String get(String key, Object... placeholders) {
        return format(lookup(defaultLang, key), placeholders);
    }

    /** The message in the player's language, with placeholders given as "name", value pairs. */
    public String get(Player player, String key, Object... placeholders) {
        return format(lookup(resolveLang(player), key), placeholders);
    }

    /** Sends the message to the player in their language. */
    public void send(Player player, String key, Object... placeholders) {
        if (player == null) {
            return;
        }
        player.sendMessage(get(player, key, placeholders));
    }

    /** Translates {@code &} colour codes to {@code §}, as Bukkit's ChatColor does. */
    public static String color(String text) {
        if (text == null) {
            return "";
        }
        char[] chars = text.toCharArray();
        for (int i = 0; i < chars.length - 1; i++) {
            if (chars[i] == '&' && COLOR_CODES.indexOf(chars[i + 1]) > -1) {
                chars[i] = '\u00A7';
                chars[i + 1] = Character.toLowerCase(chars[i + 1]);
            }
        }
        return new String(chars);
    }

    /** The player's own choice, else their client language when supported, else the default. */
    private String resolveLang(Player player) {
        if (player == null) {
            return defaultLang;
        }
        String override = playerLocales.get(player.getUniqueId());
        if (override != null) {
            return override;
        }
        String client = matchSupported(normalize(player.getLocale()));
        return client != null ? client : defaultLang;
    }

    /** The text for the key in that language, else in the default language, else the key itself. */
    private String lookup(String lang, String key) {
        Map<String, Map<String, String>> all = messages;
        Map<String, String> texts = all.get(lang);
        String text = texts != null ? texts.get(key) : null;
        if (text == null && !defaultLang.equals(lang)) {
            texts = all.get(defaultLang);
            text = texts != null ? texts.get(key) : null;
        }
        return text != null ? text : key;
    }

    /**
     * Colours the text, then fills each {name} from the pairs in one pass, so values (player
     * input, shop names) are inserted as they are. Unknown placeholders stay as written.
     */
    private static String format(String text, Object... placeholders) {
        String result = color(text);
        if (placeholders == null || placeholders.length < 2) {
            return result;
        }
        Map<String, String> values = new HashMap<>();
        for (int i = 0; i + 1 < placeholders.length; i += 2) {
            values.put(String.valueOf(placeholders[i]), String.valueOf(placeholders[i + 1]));
        }
        Matcher matcher = PLACEHOLDER.matcher(result);
        StringBuilder out = new StringBuilder();
        while (matcher.find()) {
            String value = values.get(matcher.group(1));
            matcher.appendReplacement(out, Matcher.quoteReplacement(value != null ? value : matcher.group()));
        }
        matcher.appendTail(out);
        return out.toString();
    }

    /**
     * Loads lang/&lt;code&gt;.yml from the data folder, copying it from the jar when absent. Keys
     * missing on disk are taken from the jar's copy.
     */
    private Map<String, String> loadLanguage(String code) {
        String path = "lang/" + code + ".yml";
        File file = new File(plugin.getDataFolder(), path);
        Map<String, String> texts = new HashMap<>();

        try (InputStream bundled = plugin.getResource(path)) {
            if (bundled != null && !file.exists()) {
                try {
                    plugin.saveResource(path, false);
                } catch (IllegalArgumentException e) {
                    plugin.getLogger().warning("Could not save " + path + ": " + e.getMessage());
                }
            }
            if (file.exists()) {
                readStrings(YamlConfiguration.loadConfiguration(file), texts);
            }
            if (bundled != null) {
                try (Reader reader = new InputStreamReader(bundled, StandardCharsets.UTF_8)) {
                    Map<String, String> defaults = new HashMap<>();
                    readStrings(YamlConfiguration.loadConfiguration(reader), defaults);
                    defaults.forEach(texts::putIfAbsent);
                }
            }
        } catch (IOException e) {
            plugin.getLogger().warning("Could not read the bundled " + path + ": " + e.getMessage());
        }

        if (texts.isEmpty()) {
            plugin.getLogger().warning("No messages found for language '" + code + "' (" + path + ").");
        }
        return texts;
    }

    private static void readStrings(YamlConfiguration yaml, Map<String, String> into) {
        for (String key : yaml.getKeys(true)) {
            if (yaml.isString(key)) {
                into.put(key, yaml.getString(key));
            }
        }
    }

    /** Lower case, "-" as "_", surrounding spaces removed; null stays null. */
    private static String normalize(String code) {
        return code == null ? null : code.trim().toLowerCase(Locale.ROOT).replace('-', '_');
    }

    /** The supported code for a code or locale such as "en" or "en_us", or null. */
    private static String matchSupported(String code) {
        if (code == null || code.isEmpty()) {
            return null;
        }
        if (SUPPORTED.contains(code)) {
            return code;
        }
        int sep = code.indexOf('_');
        if (sep > 0 && SUPPORTED.contains(code.substring(0, sep))) {
            return code.substring(0, sep);
        }
        return null;
    }
}
