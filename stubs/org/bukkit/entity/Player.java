// Stand-in for the Bukkit/Spigot API (not the real server): an online player (implemented by host.HostPlayer).
package org.bukkit.entity;

import java.util.UUID;
import net.md_5.bungee.api.ChatMessageType;
import net.md_5.bungee.api.chat.BaseComponent;
import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.Sound;
import org.bukkit.block.Block;
import org.bukkit.command.CommandSender;

/** An online player; equal to another Player with the same UUID. */
public interface Player extends HumanEntity, CommandSender, OfflinePlayer {
    @Override
    String getName();

    @Override
    UUID getUniqueId();

    @Override
    void sendMessage(String message);

    void sendTitle(String title, String subtitle, int fadeIn, int stay, int fadeOut);

    void playSound(Location location, Sound sound, float volume, float pitch);

    boolean hasPermission(String name);

    boolean isOp();

    /** Client locale such as "en_us". */
    String getLocale();

    Location getLocation();

    boolean teleport(Location location);

    /** The first non-air block within range the player looks at, or null. */
    Block getTargetBlockExact(int maxDistance);

    void updateInventory();

    Spigot spigot();

    /** Spigot extras. */
    class Spigot {
        public void sendMessage(ChatMessageType position, BaseComponent... components) {
            throw new UnsupportedOperationException("Not supported yet.");
        }
    }
}
