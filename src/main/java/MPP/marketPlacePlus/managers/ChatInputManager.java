package MPP.marketPlacePlus.managers;

import MPP.marketPlacePlus.MarketPlacePlus;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerQuitEvent;

/**
 * Takes a player's next chat line as the answer to a prompt: the line is kept out of public chat
 * and handed to the waiting callback on the main thread.
 */
public class ChatInputManager implements Listener {
    private final MarketPlacePlus plugin;
    /**
     * One waiting callback per player; a new wait replaces an older one. Concurrent because chat
     * events arrive on async threads.
     */
    private final Map<UUID, Consumer<String>> pendingInputs = new ConcurrentHashMap<>();

    public ChatInputManager(MarketPlacePlus plugin) {
        this.plugin = plugin;
    }

    /**
     * The player's next chat line, exactly as typed, goes to the callback.
     */
    public void waitForInput(Player player, Consumer<String> callback) {
        pendingInputs.put(player.getUniqueId(), callback);
    }

    /**
     * LOWEST runs before other chat listeners, so the answer is cancelled before they handle it.
     * The entry is removed here, before the callback runs, so the callback may wait again.
     */
    @EventHandler(priority = EventPriority.LOWEST)
    public void onChat(AsyncPlayerChatEvent event) {
        Consumer<String> callback = pendingInputs.remove(event.getPlayer().getUniqueId());
        if (callback == null) return;

        event.setCancelled(true);
        // Read on the chat thread so only the plain string crosses to the main thread.
        String message = event.getMessage();
        Bukkit.getScheduler().runTask(plugin, () -> callback.accept(message));
    }

    /**
     * A prompt left unanswered is dropped when the player leaves.
     */
    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        pendingInputs.remove(event.getPlayer().getUniqueId());
    }
}
