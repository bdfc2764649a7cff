// Stand-in for the server (not a real Bukkit server): console start-up that hosts the plug-in and reads input lines.
package host;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Level;
import me.clip.placeholderapi.expansion.PlaceholderExpansion;
import net.milkbowl.vault.economy.Economy;
import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.block.BlockFace;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.event.HandlerList;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.SignChangeEvent;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.java.JavaPlugin;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;

/**
 * Does the server's part for the plug-in on plugin.yml's main class: Vault (with an economy that keeps
 * balances) and PlaceholderAPI present, the plug-in enabled with its data folder, then one input line at a
 * time. After each line one tick passes and async tasks finish; the result is the printed output, then each
 * open screen. Usable from tests: {@code new ConsoleHost(dir)}, {@link #start()}, {@link #run(String)},
 * {@link #stop()}.
 */
public class ConsoleHost {
    public static final String SYNTAX = String.join("\n",
            "join <name> [op] [locale]        player joins (e.g. join alice op de_de)",
            "quit <name>                      player leaves",
            "cmd <name|console> <command>     run a command, without the slash",
            "tab <name|console> <partial>     tab completions for a partial command line",
            "click <name> <slot> [left|right|shift-left|shift-right|middle]   click a slot of the open screen",
            "clickinv <name> <slot> [type]    click slot 0-35 of the player's own inventory below the screen",
            "close <name>                     close the open screen",
            "chat <name> <text>               type a chat line",
            "give <name> <material> [amount] [display name...]   (&-colour codes allowed in the name)",
            "enchant <name> <enchantment> <level>   enchant the held item (sharpness, unbreaking, ...)",
            "hold <name> <slot>               choose the held hotbar slot 0-8",
            "inv <name>                       show the player's inventory",
            "perm <name> <node> [true|false|unset]   set an explicit permission",
            "place <material> <x> <y> <z> [facing]   set a block in world \"world\" (chest, oak_sign, oak_wall_sign ...)",
            "sign <name> <x> <y> <z> <l1>|<l2>|<l3>|<l4>   write a sign (SignChangeEvent first)",
            "rclick <name> <x> <y> <z>        right-click a block (a chest opens unless cancelled)",
            "break <name> <x> <y> <z>         break a block (unless cancelled)",
            "look <name> <x> <y> <z>          set the block the player looks at",
            "chest <x> <y> <z> <material> [amount]   put items into a chest",
            "money <name> <amount>            credit (or with a negative amount debit) the Vault balance",
            "tick <n>                         advance n ticks (20 ticks = 1 s)",
            "papi <name|-> <placeholder>      ask a PlaceholderAPI placeholder, without the % signs",
            "stop                             disable the plug-in (it saves) and end");

    private final Path dataFolder;
    private HostServer server;
    private JavaPlugin plugin;
    private HostEconomy economy;
    private boolean started;
    private boolean stopped;

    public ConsoleHost(Path dataFolder) {
        this.dataFolder = dataFolder;
    }

    public static void main(String[] args) throws IOException {
        PrintStream out = new PrintStream(new FileOutputStream(FileDescriptor.out), true, StandardCharsets.UTF_8);
        ConsoleHost host = new ConsoleHost(Paths.get(args.length > 0 ? args[0] : "run/plugins/MarketPlacePlus"));
        out.print(host.start());
        out.println("Console host ready; type 'help' for the line syntax.");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        boolean echo = System.console() == null;
        String line;
        while (!host.isStopped() && (line = in.readLine()) != null) {
            if (echo) {
                out.println("> " + line);
            }
            out.print(host.run(line));
        }
        if (!host.isStopped()) {
            out.print(host.stop());
        }
    }

    /** Starts the server and enables the plug-in; returns what was printed. */
    public String start() {
        if (started) {
            throw new IllegalStateException("already started");
        }
        started = true;
        byte[] yml;
        try (InputStream in = ConsoleHost.class.getClassLoader().getResourceAsStream("plugin.yml")) {
            if (in == null) {
                throw new IllegalStateException("plugin.yml not found on the class path");
            }
            yml = in.readAllBytes();
        } catch (IOException e) {
            throw new IllegalStateException("cannot read plugin.yml", e);
        }
        PluginDescriptionFile description = new PluginDescriptionFile(new ByteArrayInputStream(yml));
        Map<?, ?> raw = (Map<?, ?>) new Yaml(new SafeConstructor(new LoaderOptions()))
                .load(new String(yml, StandardCharsets.UTF_8));

        server = new HostServer();
        Bukkit.setServer(server);
        HandlerList.unregisterAll();
        server.createWorld("world");
        server.loadPermissions(raw.get("permissions"));
        HostPluginManager pm = server.getPluginManager();
        Path plugins = dataFolder.toAbsolutePath().getParent();

        HostPlugin vault = new HostPlugin();
        vault.init(server, new PluginDescriptionFile("Vault", "1.7.3", HostPlugin.class.getName()),
                plugins.resolve("Vault").toFile());
        pm.addPlugin(vault);
        pm.enablePlugin(vault);
        economy = new HostEconomy();
        server.getServicesManager().register(Economy.class, economy, vault);

        HostPlugin papi = new HostPlugin();
        papi.init(server, new PluginDescriptionFile("PlaceholderAPI", "2.11.6", HostPlugin.class.getName()),
                plugins.resolve("PlaceholderAPI").toFile());
        pm.addPlugin(papi);
        pm.enablePlugin(papi);

        try {
            plugin = (JavaPlugin) Class.forName(description.getMain()).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot create " + description.getMain(), e);
        }
        plugin.init(server, description, dataFolder.toFile());
        pm.addPlugin(plugin);
        try {
            plugin.onLoad();
        } catch (Throwable t) {
            server.getLogger().log(Level.SEVERE, "Error occurred while loading " + plugin.getName(), t);
            server.recordError(t);
        }
        pm.enablePlugin(plugin);
        return finish();
    }

    /** Runs one input line, lets one tick pass and async work finish; returns what the console prints. */
    public String run(String line) {
        if (!started) {
            throw new IllegalStateException("not started");
        }
        if (stopped) {
            return "error: the server is stopped\n";
        }
        String trimmed = line.strip();
        if (trimmed.isEmpty() || trimmed.startsWith("#")) {
            return "";
        }
        try {
            execute(line.replaceAll("[\r\n]+$", "").stripLeading());
        } catch (IllegalArgumentException e) {
            server.print("error: " + e.getMessage());
        } catch (RuntimeException e) {
            server.print("error: " + e);
            server.recordError(e);
            e.printStackTrace();
        }
        if (stopped) {
            return collect();
        }
        return finish();
    }

    /** Disables every plug-in in reverse order (the plug-in saves) and stops the scheduler. */
    public String stop() {
        shutdown();
        return collect();
    }

    private void shutdown() {
        if (!stopped && started) {
            stopped = true;
            List<Plugin> all = server.getPluginManager().getPlugins();
            for (int i = all.size() - 1; i >= 0; i--) {
                server.getPluginManager().disablePlugin(all.get(i));
            }
            server.getScheduler().awaitAsync();
            server.getScheduler().shutdown();
        }
    }

    public boolean isStopped() {
        return stopped;
    }

    public HostServer server() {
        return server;
    }

    /** The plug-in instance (plugin.yml's main class). */
    public JavaPlugin plugin() {
        return plugin;
    }

    /** The online player with this name, or null. */
    public HostPlayer player(String name) {
        return server.getPlayerExact(name);
    }

    public HostEconomy economy() {
        return economy;
    }

    /** Exceptions the server caught from plug-in code (event handlers, commands, tasks, enable). */
    public List<Throwable> errors() {
        return server.getErrors();
    }

    private String finish() {
        server.getScheduler().tick();
        server.getScheduler().awaitAsync();
        return collect();
    }

    private String collect() {
        List<String> lines = new ArrayList<>(server.drainOutput());
        if (!stopped) {
            for (HostPlayer p : server.getOnlinePlayers()) {
                HostInventoryView view = p.getOpenScreen();
                if (view != null) {
                    Inventory top = view.getTopInventory();
                    lines.add(p.getName() + " [inventory] " + view.getTitle() + " (" + top.getSize() + ")");
                    describeSlots(top, lines);
                    if (p.getCursor() != null) {
                        lines.add("  cursor: " + describe(p.getCursor()));
                    }
                }
            }
        }
        StringBuilder sb = new StringBuilder();
        for (String l : lines) {
            sb.append(l).append('\n');
        }
        return sb.toString();
    }

    private static void describeSlots(Inventory inv, List<String> lines) {
        for (int i = 0; i < inv.getSize(); i++) {
            ItemStack item = inv.getItem(i);
            if (item != null) {
                lines.add("  " + i + ": " + describe(item));
                ItemMeta meta = item.getItemMeta();
                if (meta != null && meta.hasLore()) {
                    for (String l : meta.getLore()) {
                        lines.add("      | " + l);
                    }
                }
            }
        }
    }

    /** "MATERIAL xN "name" {enchant=level}". */
    public static String describe(ItemStack item) {
        StringBuilder sb = new StringBuilder(item.getType().name()).append(" x").append(item.getAmount());
        ItemMeta meta = item.getItemMeta();
        if (meta != null && meta.hasDisplayName()) {
            sb.append(" \"").append(meta.getDisplayName()).append('"');
        }
        if (!item.getEnchantments().isEmpty()) {
            List<String> e = new ArrayList<>();
            item.getEnchantments().forEach((k, v) -> e.add(k.getKey().getKey() + "=" + v));
            sb.append(" {").append(String.join(", ", e)).append('}');
        }
        return sb.toString();
    }

    // ---- lines ----

    private void execute(String line) {
        String[] t = line.split(" +");
        String kw = t[0].toLowerCase(Locale.ROOT);
        switch (kw) {
            case "help":
                server.print(SYNTAX);
                break;
            case "join": {
                need(t, 2, "join <name> [op] [locale]");
                boolean op = false;
                String locale = null;
                for (int i = 2; i < t.length; i++) {
                    if (t[i].equalsIgnoreCase("op")) {
                        op = true;
                    } else {
                        locale = t[i].toLowerCase(Locale.ROOT);
                    }
                }
                server.join(t[1], op, locale);
                break;
            }
            case "quit":
                need(t, 2, "quit <name>");
                server.quit(player(t, 1));
                break;
            case "cmd": {
                String[] p = line.split(" +", 3);
                need(p, 3, "cmd <name|console> <command>");
                dispatch(sender(p[1]), p[2].startsWith("/") ? p[2].substring(1) : p[2]);
                break;
            }
            case "tab": {
                String[] p = line.split(" +", 3);
                need(p, 3, "tab <name|console> <partial command line>");
                tab(sender(p[1]), p[2].startsWith("/") ? p[2].substring(1) : p[2]);
                break;
            }
            case "click":
            case "clickinv": {
                need(t, 3, kw + " <name> <slot> [left|right|shift-left|shift-right|middle]");
                HostPlayer p = player(t, 1);
                HostInventoryView view = p.getOpenScreen();
                if (view == null) {
                    throw new IllegalArgumentException(p.getName() + " has no open inventory");
                }
                int slot = integer(t[2]);
                int raw;
                if (kw.equals("click")) {
                    if (slot < 0 || slot >= view.getTopInventory().getSize()) {
                        throw new IllegalArgumentException("slot " + slot + " is outside the open inventory");
                    }
                    raw = slot;
                } else {
                    raw = view.rawSlotOfPlayerSlot(slot);
                }
                p.click(raw, clickType(t.length > 3 ? t[3] : "left"));
                break;
            }
            case "close":
                need(t, 2, "close <name>");
                player(t, 1).closeInventory();
                break;
            case "chat": {
                String[] p = line.split(" +", 3);
                need(p, 3, "chat <name> <text>");
                chat(player(p, 1), p[2]);
                break;
            }
            case "give":
                need(t, 3, "give <name> <material> [amount] [display name...]");
                give(player(t, 1), t);
                break;
            case "enchant": {
                need(t, 4, "enchant <name> <enchantment> <level>");
                HostPlayer p = player(t, 1);
                Enchantment ench = Enchantment.getByKey(new org.bukkit.NamespacedKey("minecraft", t[2].toLowerCase(Locale.ROOT)));
                if (ench == null) {
                    throw new IllegalArgumentException("unknown enchantment " + t[2]);
                }
                ItemStack held = p.getInventory().getItem(p.getInventory().getHeldItemSlot());
                if (held == null) {
                    throw new IllegalArgumentException(p.getName() + " holds nothing");
                }
                held.addEnchantment(ench, integer(t[3]));
                break;
            }
            case "hold":
                need(t, 3, "hold <name> <slot>");
                player(t, 1).getInventory().setHeldItemSlot(integer(t[2]));
                break;
            case "inv": {
                need(t, 2, "inv <name>");
                HostPlayer p = player(t, 1);
                List<String> lines = new ArrayList<>();
                lines.add(p.getName() + " [player inventory] held slot " + p.getInventory().getHeldItemSlot());
                describeSlots(p.getInventory(), lines);
                lines.forEach(server::print);
                break;
            }
            case "perm": {
                need(t, 3, "perm <name> <node> [true|false|unset]");
                String v = t.length > 3 ? t[3].toLowerCase(Locale.ROOT) : "true";
                player(t, 1).setPermission(t[2], v.equals("unset") ? null : Boolean.valueOf(v.equals("true")));
                break;
            }
            case "place": {
                need(t, 5, "place <material> <x> <y> <z> [facing]");
                Material m = material(t[1]);
                BlockFace facing = t.length > 5 ? BlockFace.valueOf(t[5].toUpperCase(Locale.ROOT)) : null;
                block(t, 2).setType(m, facing);
                break;
            }
            case "sign":
                signLine(line);
                break;
            case "rclick": {
                need(t, 5, "rclick <name> <x> <y> <z>");
                HostPlayer p = player(t, 1);
                HostBlock b = block(t, 2);
                PlayerInteractEvent e = new PlayerInteractEvent(p, Action.RIGHT_CLICK_BLOCK,
                        p.getInventory().getItemInMainHand(), b, BlockFace.UP, EquipmentSlot.HAND);
                server.getPluginManager().callEvent(e);
                if (!e.isCancelled() && b.getInventory() != null) {
                    p.openInventory(b.getInventory());
                }
                break;
            }
            case "break": {
                need(t, 5, "break <name> <x> <y> <z>");
                HostPlayer p = player(t, 1);
                HostBlock b = block(t, 2);
                BlockBreakEvent e = new BlockBreakEvent(b, p);
                server.getPluginManager().callEvent(e);
                if (!e.isCancelled()) {
                    Inventory inv = b.getInventory();
                    for (HostPlayer viewer : server.getOnlinePlayers()) {
                        HostInventoryView v = viewer.getOpenScreen();
                        if (inv != null && v != null && v.getTopInventory() == inv) {
                            viewer.closeInventory();
                        }
                    }
                    b.setType(Material.AIR, null);
                }
                break;
            }
            case "look":
                need(t, 5, "look <name> <x> <y> <z>");
                player(t, 1).setTargetBlock(block(t, 2));
                break;
            case "chest": {
                need(t, 5, "chest <x> <y> <z> <material> [amount]");
                HostBlock b = block(t, 1);
                if (b.getInventory() == null) {
                    throw new IllegalArgumentException("no chest at " + t[1] + " " + t[2] + " " + t[3]);
                }
                ItemStack item = new ItemStack(material(t[4]), t.length > 5 ? integer(t[5]) : 1);
                Map<Integer, ItemStack> left = b.getInventory().addItem(item);
                if (!left.isEmpty()) {
                    server.print("chest: " + left.get(0).getAmount() + " did not fit");
                }
                break;
            }
            case "money": {
                need(t, 3, "money <name> <amount>");
                OfflinePlayer p = server.getOfflinePlayer(t[1]);
                double amount = Double.parseDouble(t[2]);
                if (amount >= 0) {
                    economy.depositPlayer(p, amount);
                } else {
                    economy.withdrawPlayer(p, -amount);
                }
                server.print(p.getName() + " balance: " + String.format(Locale.ROOT, "%.2f", economy.getBalance(p)));
                break;
            }
            case "tick": {
                int n = t.length > 1 ? integer(t[1]) : 1;
                for (int i = 1; i < n; i++) {
                    server.getScheduler().tick();
                    server.getScheduler().awaitAsync();
                }
                break;
            }
            case "papi": {
                need(t, 3, "papi <name|-> <placeholder>");
                OfflinePlayer p = t[1].equals("-") ? null : server.getOfflinePlayer(t[1]);
                String ph = t[2].replace("%", "");
                int us = ph.indexOf('_');
                String id = us < 0 ? ph : ph.substring(0, us);
                String params = us < 0 ? "" : ph.substring(us + 1);
                PlaceholderExpansion exp = server.getExpansion(id);
                server.print("papi %" + ph + "% = " + (exp == null ? "(no expansion '" + id + "')" : exp.onRequest(p, params)));
                break;
            }
            case "stop":
                shutdown();
                break;
            default:
                throw new IllegalArgumentException("unknown line '" + t[0] + "' (try 'help')");
        }
    }

    private static void need(String[] t, int n, String usage) {
        if (t.length < n) {
            throw new IllegalArgumentException("usage: " + usage);
        }
    }

    private static int integer(String s) {
        try {
            return Integer.parseInt(s);
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("not a number: " + s);
        }
    }

    private static Material material(String s) {
        try {
            return Material.valueOf(s.toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException e) {
            throw new IllegalArgumentException("unknown material " + s);
        }
    }

    private static ClickType clickType(String s) {
        try {
            return ClickType.valueOf(s.toUpperCase(Locale.ROOT).replace('-', '_'));
        } catch (IllegalArgumentException e) {
            throw new IllegalArgumentException("unknown click type " + s);
        }
    }

    private HostPlayer player(String[] t, int i) {
        HostPlayer p = server.getPlayerExact(t[i]);
        if (p == null) {
            throw new IllegalArgumentException(t[i] + " is not online");
        }
        return p;
    }

    private CommandSender sender(String name) {
        return name.equalsIgnoreCase("console") ? server.getConsoleSender() : player(new String[] {name}, 0);
    }

    private HostBlock block(String[] t, int i) {
        return server.getWorld("world").getBlockAt(integer(t[i]), integer(t[i + 1]), integer(t[i + 2]));
    }

    private static String colour(String s) {
        return s.replaceAll("&([0-9a-fk-orA-FK-OR])", "\u00A7$1");
    }

    private PluginCommand findCommand(String label) {
        for (Plugin p : server.getPluginManager().getPlugins()) {
            if (p.isEnabled() && p instanceof JavaPlugin) {
                PluginCommand c = ((JavaPlugin) p).getCommand(label);
                if (c != null) {
                    return c;
                }
            }
        }
        return null;
    }

    /** Runs a command line as the sender (what a typed "/command" does). */
    public void dispatch(CommandSender sender, String commandLine) {
        String[] parts = commandLine.split(" ");
        String label = parts[0].toLowerCase(Locale.ROOT);
        String[] args = Arrays.copyOfRange(parts, 1, parts.length);
        PluginCommand command = findCommand(label);
        if (command == null) {
            sender.sendMessage("Unknown command. Type \"/help\" for help.");
            return;
        }
        try {
            command.execute(sender, label, args);
        } catch (Throwable t) {
            server.getLogger().log(Level.SEVERE, "Unhandled exception executing command '" + commandLine + "' in plugin "
                    + command.getPlugin().getName(), t);
            server.recordError(t);
            sender.sendMessage("\u00A7cAn internal error occurred while attempting to perform this command");
        }
    }

    private void tab(CommandSender sender, String partial) {
        String[] parts = partial.split(" ", -1);
        String label = parts[0].toLowerCase(Locale.ROOT);
        String[] args = Arrays.copyOfRange(parts, 1, parts.length);
        PluginCommand command = findCommand(label);
        List<String> result = new ArrayList<>();
        if (command != null && args.length > 0) {
            try {
                result = command.tabComplete(sender, label, args);
            } catch (Throwable t) {
                server.getLogger().log(Level.SEVERE, "Exception when " + sender.getName() + " attempted to tab complete "
                        + partial, t);
                server.recordError(t);
            }
        }
        String who = sender instanceof HostConsoleSender ? "console" : sender.getName();
        server.print(who + " [tab] " + (result == null || result.isEmpty() ? "(none)" : String.join(", ", result)));
    }

    /** Fires AsyncPlayerChatEvent on a separate thread; if not cancelled everyone online sees "<name> text". */
    private void chat(HostPlayer p, String text) {
        AsyncPlayerChatEvent e = new AsyncPlayerChatEvent(true, p, text, new LinkedHashSet<>(server.getOnlinePlayers()));
        Thread thread = new Thread(() -> server.getPluginManager().callEvent(e), "Async Chat Thread - " + p.getName());
        thread.start();
        try {
            thread.join();
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
        }
        if (!e.isCancelled()) {
            // A real server formats the message with the event's `getFormat()` and the sender's
            // display name, then sends it only to the event's recipients. This host ignores both,
            // sending "<name> message" to every online player.
            for (HostPlayer other : server.getOnlinePlayers()) {
                other.sendMessage("<" + p.getName() + "> " + e.getMessage());
            }
        }
    }

    private void give(HostPlayer p, String[] t) {
        Material m = material(t[2]);
        int amount = 1;
        int nameFrom = 3;
        if (t.length > 3 && t[3].matches("\\d+")) {
            amount = integer(t[3]);
            nameFrom = 4;
        }
        ItemStack item = new ItemStack(m, amount);
        if (t.length > nameFrom) {
            ItemMeta meta = item.getItemMeta();
            meta.setDisplayName(colour(String.join(" ", Arrays.copyOfRange(t, nameFrom, t.length))));
            item.setItemMeta(meta);
        }
        Map<Integer, ItemStack> left = p.getInventory().addItem(item);
        if (!left.isEmpty()) {
            server.print(p.getName() + " [give] " + left.get(0).getAmount() + " did not fit");
        }
    }

    private void signLine(String line) {
        String[] p = line.split(" +", 6);
        need(p, 6, "sign <name> <x> <y> <z> <l1>|<l2>|<l3>|<l4>");
        HostPlayer player = player(p, 1);
        HostBlock b = block(p, 2);
        if (b.getLines() == null) {
            throw new IllegalArgumentException("no sign at " + p[2] + " " + p[3] + " " + p[4]);
        }
        String[] given = p[5].split("\\|", -1);
        String[] lines = new String[4];
        for (int i = 0; i < 4; i++) {
            lines[i] = i < given.length ? given[i] : "";
        }
        SignChangeEvent e = new SignChangeEvent(b, player, lines);
        server.getPluginManager().callEvent(e);
        if (!e.isCancelled()) {
            b.writeLines(e.getLines());
        }
    }
}
