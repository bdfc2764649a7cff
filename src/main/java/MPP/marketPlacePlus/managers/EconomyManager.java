/*
 * Moves money for players through either a Vault economy provider or balances kept by the plugin's
 * database manager. The constructor reads economy.use-vault once. When it is true, the constructor
 * tries to look up a Vault provider. Every balance method then uses Vault only if that lookup
 * produced one, and otherwise falls back to the database. Database withdrawals and deposits read
 * and rewrite the balance inside one shared lock. isAvailable reports false only when Vault was
 * requested but no provider was found.
 */
package MPP.marketPlacePlus.managers;

import MPP.marketPlacePlus.MarketPlacePlus;

import java.util.UUID;

import net.milkbowl.vault.economy.Economy;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.plugin.RegisteredServiceProvider;

public class EconomyManager {
    
    private final MarketPlacePlus plugin;
    /**
     * Stays null when Vault is off, not installed, or has no registered economy provider, so each
     * method checks it before use.
     */
    private Economy economy;
    private final boolean useVault;
    /**
     * Guards the read-then-write of database balances; it covers only calls made through this
     * manager, and the Vault paths never take it.
     */
    private final Object balanceLock = new Object();
    
    public EconomyManager(MarketPlacePlus plugin) {
        this.plugin = plugin;
        this.useVault = plugin.getConfig().getBoolean("economy.use-vault");
        
        if (useVault) {
            setupEconomy();
        }
    }
    
    /**
     * Needs both the Vault plugin and a registered Economy service; on either miss the field stays
     * null and the database path serves every call.
     */
    private boolean setupEconomy() {
        if (plugin.getServer().getPluginManager().getPlugin("Vault") == null) {
            return false;
        }
        
        RegisteredServiceProvider<Economy> rsp = 
            plugin.getServer().getServicesManager().getRegistration(Economy.class);
        
        if (rsp == null) {
            return false;
        }
        
        economy = rsp.getProvider();
        return economy != null;
    }
    
    public boolean hasBalance(Player player, double amount) {
        if (useVault && economy != null) {
            return economy.has(player, amount);
        }
        return plugin.getDatabaseManager().getPlayerBalance(player.getUniqueId()) >= amount;
    }
    
    public double getBalance(Player player) {
        if (useVault && economy != null) {
            return economy.getBalance(player);
        }
        return plugin.getDatabaseManager().getPlayerBalance(player.getUniqueId());
    }
    
    public boolean withdrawPlayer(Player player, double amount) {
        // Negative amounts are refused before any lookup; zero passes and succeeds whenever the
        // stored balance is non-negative.
        if (amount < 0) {
            return false;
        }
        
        if (useVault && economy != null) {
            return economy.withdrawPlayer(player, amount).transactionSuccess();
        }
        
        // Holding the lock across read, check and write keeps two withdrawals from both seeing the
        // same balance; with 50 stored, two withdrawals of 40 leave 10 and the second returns
        // false.
        synchronized (balanceLock) {
            double balance = plugin.getDatabaseManager().getPlayerBalance(player.getUniqueId());
            if (balance >= amount) {
                plugin.getDatabaseManager().setPlayerBalance(player.getUniqueId(), balance - amount);
                return true;
            }
            return false;
        }
    }
    
    public boolean depositPlayer(Player player, double amount) {
        if (amount < 0) {
            return false;
        }
        
        if (useVault && economy != null) {
            return economy.depositPlayer(player, amount).transactionSuccess();
        }
        
        synchronized (balanceLock) {
            double balance = plugin.getDatabaseManager().getPlayerBalance(player.getUniqueId());
            plugin.getDatabaseManager().setPlayerBalance(player.getUniqueId(), balance + amount);
            return true;
        }
    }
    
    public boolean depositPlayer(UUID playerId, double amount) {
        if (amount < 0) {
            return false;
        }
        
        // An online player is routed through the Player overload so the same Vault or database
        // rules apply.
        Player onlinePlayer = Bukkit.getPlayer(playerId);
        if (onlinePlayer != null) {
            return depositPlayer(onlinePlayer, amount);
        }
        
        // For offline players, use Vault if available
        if (useVault && economy != null) {
            // The database balance is not read while Vault is in use, so a failed Vault deposit,
            // thrown or not, returns false with no fallback.
            try {
                return economy.depositPlayer(Bukkit.getOfflinePlayer(playerId), amount).transactionSuccess();
            } catch (Exception e) {
                plugin.getLogger().warning("Vault offline deposit failed for " + playerId + ": " + e.getMessage());
                return false;
            }
        }
        
        // Fallback to database
        synchronized (balanceLock) {
            double balance = plugin.getDatabaseManager().getPlayerBalance(playerId);
            plugin.getDatabaseManager().setPlayerBalance(playerId, balance + amount);
            return true;
        }
    }
    
    public String formatMoney(double amount) {
        String symbol = plugin.getConfig().getString("economy.currency-symbol", "$");
        
        // Ensure symbol is not null
        if (symbol == null) {
            symbol = "$";
        }
        
        // Always two decimals after the symbol: 1234.5 with symbol $ gives $1234.50, and a
        // negative amount puts the minus after the symbol.
        return String.format("%s%.2f", symbol, amount);
    }
    
    public boolean isAvailable() {
        return !useVault || economy != null;
    }
}
