// Stand-in for the Vault API (not the real Vault plug-in): the economy service interface (host.HostEconomy).
package net.milkbowl.vault.economy;

import org.bukkit.OfflinePlayer;

/** Player balances kept by an economy plug-in. */
public interface Economy {
    double getBalance(OfflinePlayer player);

    boolean has(OfflinePlayer player, double amount);

    EconomyResponse withdrawPlayer(OfflinePlayer player, double amount);

    EconomyResponse depositPlayer(OfflinePlayer player, double amount);
}
