/*
 * Runs the admin market command and its tab completion, for players only. onCommand turns away the
 * console and players without admin permission, opens the admin panel when no arguments are given,
 * and otherwise switches on the lowercased first argument. Each branch opens a paged GUI at page
 * 1, calls a handler, reloads or prints help. The ban, unban and clear handlers also require the
 * "manage.players" permission, look the named player up by name, and report the admin manager's
 * boolean result through language keys. onTabComplete applies the same player and admin checks
 * before suggesting subcommands or online player names.
 */
package MPP.marketPlacePlus.commands;

import MPP.marketPlacePlus.MarketPlacePlus;
import MPP.marketPlacePlus.gui.admin.AdminListingsGUI;
import MPP.marketPlacePlus.gui.admin.AdminPanelGUI;
import MPP.marketPlacePlus.gui.admin.AdminPlayersGUI;
import MPP.marketPlacePlus.gui.admin.AdminShopsGUI;
import MPP.marketPlacePlus.lang.LanguageManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

public class AdminCommand implements CommandExecutor, TabCompleter {

    /**
     * Source of the admin manager, the language manager and reload for every branch below.
     */
    private final MarketPlacePlus plugin;

    public AdminCommand(MarketPlacePlus plugin) {
        this.plugin = plugin;
    }

    /**
     * Looks the language manager up through the plugin on each call rather than holding its own
     * reference.
     */
    private LanguageManager lm() {
        return plugin.getLanguageManager();
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // The console gets its text through get(), because send() is only ever given a Player
        // here.
        if (!(sender instanceof Player player)) {
            sender.sendMessage(lm().get("general.player-only"));
            return true;
        }

        if (!plugin.getAdminManager().hasAdminPermission(player)) {
            lm().send(player, "admin.no-permission");
            return true;
        }

        // A bare command behaves the same as the "panel" subcommand.
        if (args.length == 0) {
            new AdminPanelGUI(plugin, player).open();
            return true;
        }

        // Lowercasing lets "BAN" and "Ban" reach the same case; the same names appear in the
        // tab-completion list.
        String subCommand = args[0].toLowerCase();

        switch (subCommand) {
            case "panel":
                new AdminPanelGUI(plugin, player).open();
                break;

            case "players":
                // The players, listings and shops views all start at page index 1.
                new AdminPlayersGUI(plugin, player, 1).open();
                break;

            case "listings":
                new AdminListingsGUI(plugin, player, 1).open();
                break;

            case "shops":
                new AdminShopsGUI(plugin, player, 1).open();
                break;

            case "ban":
                handleBanCommand(player, args);
                break;

            case "unban":
                handleUnbanCommand(player, args);
                break;

            case "clear":
                handleClearCommand(player, args);
                break;

            case "stats":
                handleStatsCommand(player, args);
                break;

            case "search":
                handleSearchCommand(player, args);
                break;

            case "reload":
                // Reloading needs a permission beyond the general admin check made above.
                if (plugin.getAdminManager().hasSpecificPermission(player, "reload")) {
                    plugin.reload();
                    lm().send(player, "reload.reloaded");
                } else {
                    lm().send(player, "admin.no-permission-reload");
                }
                break;

            case "help":
                sendHelpMessage(player);
                break;

            default:
                lm().send(player, "general.unknown-subcommand", "cmd", "/mpadmin help");
                break;
        }

        // Returns true on every path, including errors, so Bukkit never falls back to printing the
        // plugin.yml usage text.
        return true;
    }

    private void handleBanCommand(Player player, String[] args) {
        if (!plugin.getAdminManager().hasSpecificPermission(player, "manage.players")) {
            lm().send(player, "ban.no-permission-ban");
            return;
        }

        // Needs both a name and at least one word of reason: "ban Steve spamming" gives args
        // ["ban","Steve","spamming"], length 3.
        if (args.length < 3) {
            lm().send(player, "ban.ban-usage");
            return;
        }

        // getOfflinePlayer by name returns an object even for unknown names, so a player who has
        // neither joined before nor is online is rejected.
        OfflinePlayer target = Bukkit.getOfflinePlayer(args[1]);
        if (!target.hasPlayedBefore() && !target.isOnline()) {
            lm().send(player, "ban.player-not-found");
            return;
        }

        // Joins every word after the name as the reason, so ["ban","Steve","price","gouging"]
        // gives "price gouging".
        String reason = String.join(" ", java.util.Arrays.copyOfRange(args, 2, args.length));

        if (plugin.getAdminManager().banPlayerFromMarket(target.getUniqueId(), player, reason)) {
            lm().send(player, "ban.ban-success", "player", target.getName());
        } else {
            lm().send(player, "ban.ban-failed");
        }
    }

    private void handleUnbanCommand(Player player, String[] args) {
        if (!plugin.getAdminManager().hasSpecificPermission(player, "manage.players")) {
            lm().send(player, "ban.no-permission-unban");
            return;
        }

        // Unban takes only a name, so two arguments are enough.
        if (args.length < 2) {
            lm().send(player, "ban.unban-usage");
            return;
        }

        OfflinePlayer target = Bukkit.getOfflinePlayer(args[1]);
        if (!target.hasPlayedBefore() && !target.isOnline()) {
            lm().send(player, "ban.player-not-found");
            return;
        }

        if (plugin.getAdminManager().unbanPlayerFromMarket(target.getUniqueId(), player)) {
            lm().send(player, "ban.unban-success", "player", target.getName());
        } else {
            lm().send(player, "ban.unban-failed");
        }
    }

    private void handleClearCommand(Player player, String[] args) {
        if (!plugin.getAdminManager().hasSpecificPermission(player, "manage.players")) {
            lm().send(player, "admin.no-permission-clear");
            return;
        }

        // Clear takes only a name and, like ban and unban, validates it against hasPlayedBefore or
        // isOnline first.
        if (args.length < 2) {
            lm().send(player, "admin.clear-usage");
            return;
        }

        OfflinePlayer target = Bukkit.getOfflinePlayer(args[1]);
        if (!target.hasPlayedBefore() && !target.isOnline()) {
            lm().send(player, "ban.player-not-found");
            return;
        }

        if (plugin.getAdminManager().clearPlayerData(target.getUniqueId(), player)) {
            lm().send(player, "admin.clear-success", "player", target.getName());
        } else {
            lm().send(player, "admin.clear-failed");
        }
    }

    private void handleStatsCommand(Player player, String[] args) {
        // With no name this prints market-wide totals; with a name it prints that player's figures
        // after the same lookup check used elsewhere.
        if (args.length < 2) {
            var stats = plugin.getAdminManager().getMarketStatistics();
            lm().send(player, "admin.stats-header");
            lm().send(player, "admin.stats-total-listings", "count", stats.get("totalListings"));
            lm().send(player, "admin.stats-total-shops", "count", stats.get("totalShops"));
            lm().send(player, "admin.stats-banned", "count", stats.get("totalBannedPlayers"));
            lm().send(player, "admin.stats-transactions", "count", stats.get("totalTransactions"));
            // %.2f needs a floating-point value under totalVolume, or String.format throws; 1234.5
            // prints as "1234.50".
            lm().send(player, "admin.stats-volume", "amount", String.format("%.2f", stats.get("totalVolume")));
        } else {
            OfflinePlayer target = Bukkit.getOfflinePlayer(args[1]);
            if (!target.hasPlayedBefore() && !target.isOnline()) {
                lm().send(player, "ban.player-not-found");
                return;
            }

            var stats = plugin.getAdminManager().getPlayerStatistics(target.getUniqueId());
            lm().send(player, "admin.player-stats-header", "player", target.getName());
            lm().send(player, "admin.stats-total-listings", "count", stats.get("totalListings"));
            lm().send(player, "admin.player-stats-active", "count", stats.get("activeListings"));
            lm().send(player, "admin.stats-total-shops", "count", stats.get("totalShops"));
            lm().send(player, "admin.player-stats-earnings", "amount", String.format("%.2f", stats.get("totalEarnings")));
            lm().send(player, "admin.player-stats-spent", "amount", String.format("%.2f", stats.get("totalSpent")));

            // Unboxing needs a Boolean stored under isBanned; a missing key would throw here.
            boolean banned = (boolean) stats.get("isBanned");
            lm().send(player, banned ? "admin.player-stats-banned-yes" : "admin.player-stats-banned-no");
        }
    }

    private void handleSearchCommand(Player player, String[] args) {
        if (args.length < 2) {
            lm().send(player, "admin.search-usage");
            return;
        }

        // The query is every word after the subcommand, so "search diamond sword" searches for
        // "diamond sword".
        String query = String.join(" ", java.util.Arrays.copyOfRange(args, 1, args.length));
        lm().send(player, "admin.search-results", "query", query);
        // Blank lines separate the header, the listing block and the shop block.
        player.sendMessage("");

        var listings = plugin.getAdminManager().searchListings(query);
        if (!listings.isEmpty()) {
            lm().send(player, "admin.search-listings", "count", listings.size());
            // At most five listings are printed, each as item type, seller name and price.
            listings.stream().limit(5).forEach(item ->
                    player.sendMessage(LanguageManager.color("&7- " + item.getItemStack().getType() + " by " +
                            Bukkit.getOfflinePlayer(item.getSellerId()).getName() + " &a($" + item.getPrice() + ")"))
            );
            // For 8 matches, five are shown and the "more" line reports 3.
            if (listings.size() > 5) {
                lm().send(player, "admin.search-more", "count", listings.size() - 5);
            }
        }

        player.sendMessage("");

        var shops = plugin.getAdminManager().searchShops(query);
        if (!shops.isEmpty()) {
            lm().send(player, "admin.search-shops", "count", shops.size());
            // Shops are capped at five the same way, showing shop name and owner name.
            shops.stream().limit(5).forEach(shop ->
                    player.sendMessage(LanguageManager.color("&7- " + shop.getShopName() + " by " + shop.getOwnerName()))
            );
            if (shops.size() > 5) {
                lm().send(player, "admin.search-more", "count", shops.size() - 5);
            }
        }

        // The no-results line appears only when both searches come back empty.
        if (listings.isEmpty() && shops.isEmpty()) {
            lm().send(player, "admin.search-no-results");
        }
    }

    /**
     * Sends the help lines in a fixed order, one language key per line.
     */
    private void sendHelpMessage(Player player) {
        lm().send(player, "help.admin-header");
        lm().send(player, "help.admin-panel");
        lm().send(player, "help.admin-panel-alt");
        lm().send(player, "help.admin-players");
        lm().send(player, "help.admin-listings");
        lm().send(player, "help.admin-shops");
        lm().send(player, "help.admin-ban");
        lm().send(player, "help.admin-unban");
        lm().send(player, "help.admin-clear");
        lm().send(player, "help.admin-stats");
        lm().send(player, "help.admin-search");
        lm().send(player, "help.admin-reload");
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        // Uses the same checks as onCommand, so the console and non-admins get no suggestions.
        if (!(sender instanceof Player player)) {
            return Collections.emptyList();
        }

        if (!plugin.getAdminManager().hasAdminPermission(player)) {
            return Collections.emptyList();
        }

        List<String> completions = new ArrayList<>();

        // Prefix-matches the subcommand against the lowercased input; "u" yields only "unban".
        if (args.length == 1) {
            completions.addAll(Arrays.asList("panel", "players", "listings", "shops", "ban", "unban", "clear", "stats", "search", "reload", "help"));
            return completions.stream()
                    .filter(s -> s.startsWith(args[0].toLowerCase()))
                    .collect(Collectors.toList());
        }

        if (args.length == 2) {
            String subCommand = args[0].toLowerCase();
            // Only these four subcommands take a player name. Suggestions come from online players
            // by case-insensitive prefix, even though the commands also accept offline names.
            if (subCommand.equals("ban") || subCommand.equals("unban") || subCommand.equals("clear") || subCommand.equals("stats")) {
                return Bukkit.getOnlinePlayers().stream()
                        .map(Player::getName)
                        .filter(name -> name.toLowerCase().startsWith(args[1].toLowerCase()))
                        .collect(Collectors.toList());
            }
        }

        // An empty list rather than null stops Bukkit from supplying its default player-name
        // completions.
        return Collections.emptyList();
    }
}
