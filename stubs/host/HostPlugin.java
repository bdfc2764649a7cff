// Stand-in for other plug-ins (not the real Vault or PlaceholderAPI): an empty plug-in that is only present.
package host;

import org.bukkit.plugin.java.JavaPlugin;

/** A plug-in with no behaviour of its own (Vault, PlaceholderAPI). */
public class HostPlugin extends JavaPlugin {
}
