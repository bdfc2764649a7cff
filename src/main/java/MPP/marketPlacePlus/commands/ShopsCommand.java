/*
 * Handles the /shops command for players and routes its first argument to a sub-command. Before
 * any sub-command runs, it turns away non-players, banned players, players on a server with shops
 * disabled, and players without the use permission. The sub-commands open a shop GUI, start shop
 * creation, search, list nearby shops, teleport, or move one of the player's shops. Words after
 * the sub-command are joined with spaces, so shop names and queries may contain spaces. Creation
 * takes two steps: the name comes from the command and the description arrives later through the
 * chat input manager callback.
 */
package MPP.marketPlacePlus.commands;

import MPP.marketPlacePlus.MarketPlacePlus;
import MPP.marketPlacePlus.gui.MyShopsGUI;
import MPP.marketPlacePlus.gui.ShopBrowserGUI;
import MPP.marketPlacePlus.lang.LanguageManager;
import MPP.marketPlacePlus.models.PlayerShop;
import MPP.marketPlacePlus.utils.PlayerUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

public class ShopsCommand implements CommandExecutor, TabCompleter {

    private final MarketPlacePlus plugin;

    public ShopsCommand(MarketPlacePlus plugin) {
        this.plugin = plugin;
    }
    
    /**
     * Fetches the language manager from the plugin on every call instead of keeping it in a field.
     */
    private LanguageManager lm() { return plugin.getLanguageManager(); }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!(sender instanceof Player)) {
            sender.sendMessage(lm().get("general.player-only"));
            // Returning true tells Bukkit the command was handled, so it does not also print the
            // usage text from the plugin description.
            return true;
        }

        Player player = (Player) sender;

        // Check if player is banned
        if (PlayerUtils.checkBanned(player, plugin)) {
            // Banned players stop here, before the shop-enabled and permission checks are reached.
            return true;
        }

        if (!plugin.getConfigManager().arePlayerShopsEnabled()) {
            lm().send(player, "shop.shop-disabled");
            return true;
        }

        if (!player.hasPermission("marketplaceplus.shops.use")) {
            lm().send(player, "shop.no-permission-use");
            return true;
        }

        // A bare /shops behaves exactly like /shops browse.
        if (args.length == 0) {
            // No arguments - open shop browser
            new ShopBrowserGUI(player, plugin).open();
            return true;
        }

        // Only the sub-command is lowercased, so matching it ignores case while names and queries
        // keep the case the player typed.
        String subCommand = args[0].toLowerCase();

        switch (subCommand) {
            case "browse":
                new ShopBrowserGUI(player, plugin).open();
                break;

            case "my":
            case "mine":
                new MyShopsGUI(player, plugin).open();
                break;

            case "create":
                // Creating a shop needs this permission on top of the general use permission
                // checked above.
                if (!player.hasPermission("marketplaceplus.shop.create")) {
                    lm().send(player, "shop.no-permission-create");
                    return true;
                }

                if (args.length < 2) {
                    // This usage text is built inline rather than read from the language file,
                    // like the other usage messages here.
                    player.sendMessage(LanguageManager.color("&cUsage: /shops create <name>"));
                    return true;
                }
                
                // Get shop name (supports spaces)
                String shopName = String.join(" ", Arrays.copyOfRange(args, 1, args.length));
                
                // The limit applies to the joined name, spaces included; for example "/shops
                // create My Cool Shop" yields "My Cool Shop", which is 12 characters and passes.
                if (shopName.length() > 32) {
                    lm().send(player, "shop.shop-name-too-long");
                    return true;
                }
                
                // Ask for description
                lm().send(player, "shop.description-prompt");
                // The lambda runs later, when the player next types in chat, and captures shopName
                // from this call. Typing "none" stores an empty description. A description over
                // 128 characters only sends a message and returns, so the player must run /shops
                // create again.
                plugin.getChatInputManager().waitForInput(player, (description) -> {
                    // Handle description
                    if (description.equalsIgnoreCase("none")) {
                        description = "";
                    } else if (description.length() > 128) {
                        lm().send(player, "shop.description-too-long");
                        return;
                    }
                    
                    // Create shop
                    if (plugin.getShopManager().createShop(player, shopName, description)) {
                        // Open shop management GUI
                        new MyShopsGUI(player, plugin).open();
                    } else {
                        // Every false result from createShop is reported with the
                        // insufficient-funds message key.
                        lm().send(player, "shop.creation-failed-funds");
                    }
                });
                break;

            case "search":
                if (args.length < 2) {
                    player.sendMessage(LanguageManager.color("&cUsage: /shops search <query>"));
                    return true;
                }
                
                String query = String.join(" ", Arrays.copyOfRange(args, 1, args.length));
                ShopBrowserGUI browserGUI = new ShopBrowserGUI(player, plugin);
                // The open inventory is closed now and the browser is opened one tick later (1L),
                // so the close and the new GUI opening happen on separate ticks.
                player.closeInventory();
                lm().send(player, "search.searching", "query", query);
                
                // Open the browser one tick later
                plugin.getServer().getScheduler().runTaskLater(plugin, () -> {
                    browserGUI.setSearchAndOpen(query);
                }, 1L);
                break;

            case "help":
                sendHelpMessage(player);
                break;
                
            case "nearby":
                // This reads the same key as ConfigManager.getShopRadius directly from the plugin
                // config and doubles it, so the default of 10.0 gives a 20.0-block search radius.
                double radius = plugin.getConfig().getDouble("player-shops.interaction-radius", 10.0) * 2;
                java.util.List<PlayerShop> nearbyShops = plugin.getShopManager().getNearbyShops(
                    player.getLocation(), radius);
                
                if (nearbyShops.isEmpty()) {
                    lm().send(player, "shop.no-shops-nearby");
                } else {
                    lm().send(player, "search.nearby-header");
                    for (PlayerShop shop : nearbyShops) {
                        double distance = shop.getLocation().distance(player.getLocation());
                        lm().send(player, "search.nearby-entry", 
                            "shop", shop.getShopName(), 
                            "distance", String.format("%.1f", distance));
                    }
                    lm().send(player, "search.nearby-tip");
                }
                break;
                
            case "tp":
            case "teleport":
                if (!player.hasPermission("marketplaceplus.shop.teleport")) {
                    lm().send(player, "shop.no-permission-teleport");
                    return true;
                }
                
                if (args.length < 2) {
                    player.sendMessage(LanguageManager.color("&cUsage: /shops tp <shop-id or shop-name>"));
                    return true;
                }
                
                String shopIdentifier = String.join(" ", Arrays.copyOfRange(args, 1, args.length));
                
                // Try to find shop by ID prefix or name
                java.util.List<MPP.marketPlacePlus.models.PlayerShop> allShops = plugin.getShopManager().getAllShops();
                // A shop matches if its ID starts with the text, compared case-sensitively, or if
                // its full name equals the text, ignoring case. The first match in getAllShops
                // order wins, so a short prefix such as "a" picks whichever shop with a matching
                // ID comes first.
                PlayerShop targetShop = allShops.stream()
                    .filter(s -> s.getId().startsWith(shopIdentifier) || s.getShopName().equalsIgnoreCase(shopIdentifier))
                    .findFirst()
                    .orElse(null);
                
                if (targetShop == null) {
                    lm().send(player, "shop.shop-not-found");
                    return true;
                }
                
                plugin.getShopManager().teleportToShop(player, targetShop.getId());
                break;
                
            case "setlocation":
            case "setloc":
                if (args.length < 2) {
                    player.sendMessage(LanguageManager.color("&cUsage: /shops setlocation <shop-name>"));
                    return true;
                }
                
                String shopToUpdate = String.join(" ", Arrays.copyOfRange(args, 1, args.length));
                java.util.List<MPP.marketPlacePlus.models.PlayerShop> playerShops = 
                    plugin.getShopManager().getPlayerShops(player.getUniqueId());
                
                // Only the player's own shops are searched, and only by their full name ignoring
                // case; ID prefixes are not accepted here.
                MPP.marketPlacePlus.models.PlayerShop shopToSet = playerShops.stream()
                    .filter(s -> s.getShopName().equalsIgnoreCase(shopToUpdate))
                    .findFirst()
                    .orElse(null);
                
                if (shopToSet == null) {
                    lm().send(player, "shop.shop-not-found");
                    // When no name matches, the player's shop names are listed so they can retype
                    // one exactly.
                    playerShops.forEach(s -> 
                        player.sendMessage(LanguageManager.color("&7- &f" + s.getShopName())));
                    return true;
                }
                
                plugin.getShopManager().setShopLocation(player, shopToSet.getId());
                break;

            default:
                lm().send(player, "general.unknown-subcommand", "cmd", "/shops help");
                break;
        }

        return true;
    }

    /**
     * Sends the help lines in a fixed order, each line coming from its own language key.
     */
    private void sendHelpMessage(Player player) {
        lm().send(player, "help.shops-header");
        lm().send(player, "help.shops-open");
        lm().send(player, "help.shops-browse");
        lm().send(player, "help.shops-my");
        lm().send(player, "help.shops-create");
        lm().send(player, "help.shops-search");
        lm().send(player, "help.shops-nearby");
        lm().send(player, "help.shops-tp");
        lm().send(player, "help.shops-setlocation");
        lm().send(player, "help.shops-help");
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        if (!(sender instanceof Player)) {
            // For non-players, returning null lets Bukkit fall back to its default completions.
            return null;
        }

        List<String> completions = new ArrayList<>();

        // Completions are offered only for the first argument; a later argument gets an empty
        // list. Only the primary names are suggested, so the aliases mine, teleport and setloc
        // still work but never appear.
        if (args.length == 1) {
            String[] subCommands = {"browse", "my", "create", "search", "help", "nearby", "tp", "setlocation"};
            String prefix = args[0].toLowerCase();
            
            for (String subCommand : subCommands) {
                if (subCommand.startsWith(prefix)) {
                    completions.add(subCommand);
                }
            }
        }

        return completions;
    }
}
