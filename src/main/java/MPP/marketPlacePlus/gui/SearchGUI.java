package MPP.marketPlacePlus.gui;

import MPP.marketPlacePlus.MarketPlacePlus;

import java.util.function.Consumer;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerChatEvent;

/**
 * Handles chat input for searching auction items
 */
public class SearchGUI {
    private final Player player;
    private final MarketPlacePlus plugin;
    private final Consumer<String> onSearch;
    
    /**
     * Holds the player and the callback that receives the final search text. Nothing is listened
     * for until open() is called.
     */
    public SearchGUI(Player player, MarketPlacePlus plugin, Consumer<String> onSearch) {
        this.player = player;
        this.plugin = plugin;
        this.onSearch = onSearch;
    }
    
    /**
     * Closes the inventory so the next chat line is free to type, then waits 5 ticks before
     * listening. If the player logs off within those ticks, no listener is made and onSearch is
     * never called.
     */
    public void open() {
        player.closeInventory();
        plugin.getLanguageManager().send(player, "gui.search-gui.chat-prompt");
        plugin.getLanguageManager().send(player, "gui.search-gui.chat-cancel");
        plugin.getLanguageManager().send(player, "gui.search-gui.chat-tips");
        
        // Register a listener for the next chat message
        plugin.getServer().getScheduler().runTaskLater(plugin, () -> {
            if (player.isOnline()) {
                new ChatInputHandler(plugin, player, input -> {
                    // Matched ignoring case, so "Cancel" and "CANCEL" also give up and pass an
                    // empty search on.
                    if (input.equalsIgnoreCase("cancel")) {
                        plugin.getLanguageManager().send(player, "search.cancelled");
                        // Continue with an empty search
                        plugin.getServer().getScheduler().runTask(plugin, () -> {
                            onSearch.accept("");
                        });
                    } else if (input.length() < 2) {
                        plugin.getLanguageManager().send(player, "search.too-short");
                        // Continue with an empty search
                        plugin.getServer().getScheduler().runTask(plugin, () -> {
                            onSearch.accept("");
                        });
                    } else {
                        // Valid search - run on main thread
                        plugin.getServer().getScheduler().runTask(plugin, () -> {
                            onSearch.accept(input);
                        });
                    }
                }).register();
            }
        }, 5L);
    }
    
    /**
     * Listener to capture the next chat message
     */
    private static class ChatInputHandler implements Listener {
        private final MarketPlacePlus plugin;
        private final Player player;
        private final Consumer<String> callback;
        
        public ChatInputHandler(MarketPlacePlus plugin, Player player, Consumer<String> callback) {
            this.plugin = plugin;
            this.player = player;
            this.callback = callback;
        }
        
        public void register() {
            plugin.getServer().getPluginManager().registerEvents(this, plugin);
        }
        
        /**
         * LOWEST runs before other chat listeners, so the message is cancelled before they handle
         * it.
         */
        @EventHandler(priority = EventPriority.LOWEST)
        public void onChat(AsyncPlayerChatEvent event) {
            // Chat from other players passes through untouched, and this listener stays registered
            // until the target player speaks.
            if (!event.getPlayer().equals(player)) {
                return;
            }
            
            // Cancel the event so it doesn't appear in public chat
            event.setCancelled(true);
            // Unregister after first use, at once, so a second quick line is not taken as well
            AsyncPlayerChatEvent.getHandlerList().unregister(this);
            
            // Read on the async chat thread so only the plain string crosses to the main thread.
            String message = event.getMessage();
            
            // Hand the message to the callback on the main thread
            plugin.getServer().getScheduler().runTask(plugin, () -> {
                callback.accept(message);
            });
        }
    }
}
