/*
 * Gives typed, read-only access to the plugin's config file, and each getter supplies its own
 * default when the key is missing. The FileConfiguration is captured when the object is built, and
 * reload() replaces it with a fresh one. Without that replacement, Bukkit's reloadConfig would
 * swap in a new config object while these getters kept reading the old values.
 */
package MPP.marketPlacePlus.config;

import MPP.marketPlacePlus.MarketPlacePlus;

import org.bukkit.configuration.file.FileConfiguration;

public class ConfigManager {

    private final MarketPlacePlus plugin;
    /**
     * Not final, because reload() replaces this reference.
     */
    private FileConfiguration config;

    public ConfigManager(MarketPlacePlus plugin) {
        this.plugin = plugin;
        this.config = plugin.getConfig();
    }

    public void reload() {
        // The config must be reloaded from disk before it is fetched again, otherwise getConfig
        // would return the previous object.
        plugin.reloadConfig();
        config = plugin.getConfig();
    }

    public String getDatabaseType() {
        return config.getString("database.type", "SQLITE");
    }

    public String getCurrencySymbol() {
        return config.getString("economy.currency-symbol", "$");
    }

    public boolean useVault() {
        return config.getBoolean("economy.use-vault", true);
    }

    public boolean isAuctionHouseEnabled() {
        return config.getBoolean("auction-house.enabled", true);
    }

    public int getMaxListingsPerPlayer() {
        return config.getInt("auction-house.max-listings-per-player", 10);
    }

    public int getListingDurationHours() {
        return config.getInt("auction-house.listing-duration-hours", 48);
    }

    public double getListingFeePercentage() {
        return config.getDouble("auction-house.listing-fee-percentage", 5.0);
    }

    public double getMaxPrice() {
        return config.getDouble("auction-house.max-price", 1000000.0);
    }

    public double getMinPrice() {
        return config.getDouble("auction-house.min-price", 1.0);
    }

    public boolean arePlayerShopsEnabled() {
        return config.getBoolean("player-shops.enabled", true);
    }

    public int getMaxShopsPerPlayer() {
        return config.getInt("player-shops.max-shops-per-player", 3);
    }

    public double getShopCreationCost() {
        return config.getDouble("player-shops.shop-creation-cost", 5000.0);
    }

    public double getShopTaxPercentage() {
        return config.getDouble("player-shops.shop-tax-percentage", 2.0);
    }

    /**
     * The nearby sub-command in ShopsCommand reads this key directly and uses twice its value as
     * the search radius.
     */
    public double getShopRadius() {
        return config.getDouble("player-shops.interaction-radius", 10.0);
    }

    public boolean preventRenamedScams() {
        return config.getBoolean("protection.prevent-renamed-scams", true);
    }

    public boolean verifyEnchantments() {
        return config.getBoolean("protection.verify-enchantments", true);
    }

    public boolean checkNBTData() {
        return config.getBoolean("protection.check-nbt-data", true);
    }

    public boolean logAllTransactions() {
        return config.getBoolean("protection.log-all-transactions", true);
    }

    /**
     * Returns the reference held right now; a caller that keeps it will not see a later reload().
     */
    public FileConfiguration getConfig() {
        return config;
    }
}
