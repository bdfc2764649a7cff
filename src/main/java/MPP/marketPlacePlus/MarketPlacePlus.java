/*
 * Starts the marketplace plugin and holds every manager it builds. onEnable creates the managers
 * in a fixed order and loads their saved data. It stops and disables the plugin if the database
 * fails to start, no economy is found, or the market command is missing. After that it registers
 * commands, event listeners, the periodic marketplace task and, when PlaceholderAPI is present, a
 * placeholder expansion. Other classes reach the shared managers through the getters and the
 * static instance. onDisable saves each manager's data and closes the database last, and reload
 * rereads the config and stored data while restarting the marketplace task.
 */
package MPP.marketPlacePlus;

import MPP.marketPlacePlus.commands.AdminCommand;
import MPP.marketPlacePlus.commands.MarketCommand;
import MPP.marketPlacePlus.commands.ShopsCommand;
import MPP.marketPlacePlus.config.ConfigManager;
import MPP.marketPlacePlus.data.ShopDataManager;
import MPP.marketPlacePlus.database.DatabaseManager;
import MPP.marketPlacePlus.integrations.MarketPlacePlusExpansion;
import MPP.marketPlacePlus.lang.LanguageManager;
import MPP.marketPlacePlus.listeners.ChestShopListener;
import MPP.marketPlacePlus.listeners.GUIListener;
import MPP.marketPlacePlus.listeners.PlayerListener;
import MPP.marketPlacePlus.managers.AdminManager;
import MPP.marketPlacePlus.managers.AdvertisementManager;
import MPP.marketPlacePlus.managers.AuctionManager;
import MPP.marketPlacePlus.managers.CacheManager;
import MPP.marketPlacePlus.managers.ChatInputManager;
import MPP.marketPlacePlus.managers.CollectionManager;
import MPP.marketPlacePlus.managers.DiscordWebhookManager;
import MPP.marketPlacePlus.managers.EconomyManager;
import MPP.marketPlacePlus.managers.NotificationManager;
import MPP.marketPlacePlus.managers.PriceManager;
import MPP.marketPlacePlus.managers.ReportManager;
import MPP.marketPlacePlus.managers.ShopManager;
import MPP.marketPlacePlus.managers.TradeHistoryManager;
import MPP.marketPlacePlus.tasks.MarketplaceTask;
import MPP.marketPlacePlus.utils.AntiScamUtils;

import org.bukkit.Bukkit;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Main plugin class for MarketPlacePlus
 */
public final class MarketPlacePlus extends JavaPlugin {
    
    /**
     * Set at the start of onEnable and cleared at the end of onDisable. When enabling stops early,
     * disablePlugin runs onDisable, so the field is cleared again.
     */
    private static MarketPlacePlus instance;
    /**
     * Filled in one by one during onEnable. Fields after the point where enabling stopped stay
     * null, which is why onDisable checks each one before using it.
     */
    private ConfigManager configManager;
    private DatabaseManager databaseManager;
    private ShopDataManager shopDataManager;
    private EconomyManager economyManager;
    private AuctionManager auctionManager;
    private ShopManager shopManager;
    private PriceManager priceManager;
    private TradeHistoryManager tradeHistoryManager;
    private ChatInputManager chatInputManager;
    private AdvertisementManager advertisementManager;
    private DiscordWebhookManager discordWebhookManager;
    private AdminManager adminManager;
    private ReportManager reportManager;
    private CollectionManager collectionManager;
    private NotificationManager notificationManager;
    private CacheManager cacheManager;
    private MarketplaceTask marketplaceTask;
    private GUIListener guiListener;
    private PlayerListener playerListener;
    private ChestShopListener chestShopListener;
    private MarketPlacePlusExpansion placeholderExpansion;
    private LanguageManager languageManager;
    
    /**
     * The order matters. Each early return leaves every later field null and registers no
     * commands, listeners or tasks.
     */
    @Override
    public void onEnable() {
        // Set instance
        instance = this;
        
        // Save default config
        saveDefaultConfig();
        
        // Initialize config manager
        configManager = new ConfigManager(this);
        
        // Initialize language manager
        languageManager = new LanguageManager(this);
        
        // Initialize database manager
        databaseManager = new DatabaseManager(this);
        // Only a RuntimeException from initialize is turned into a clean disable; any other
        // Throwable propagates out of onEnable.
        try {
            databaseManager.initialize();
        } catch (RuntimeException e) {
            getLogger().severe("Failed to initialize database! Disabling plugin.");
            getServer().getPluginManager().disablePlugin(this);
            // The return stops the remaining managers from being built for a plugin that is
            // already disabled.
            return;
        }
        
        // Initialize shop data manager
        shopDataManager = new ShopDataManager(this);
        // Shop data is loaded before the economy check, so it is read even when enabling later
        // stops for lack of an economy.
        shopDataManager.load();
        
        // Initialize economy manager
        economyManager = new EconomyManager(this);
        // Because this check comes first, the price, auction and shop managers are only created
        // once an economy is available.
        if (!economyManager.isAvailable()) {
            getLogger().severe("No economy system found! Disabling plugin.");
            getServer().getPluginManager().disablePlugin(this);
            return;
        }
        
        // Initialize price manager
        priceManager = new PriceManager(this);
        priceManager.loadPriceHistories();
        
        // Initialize auction manager
        auctionManager = new AuctionManager(this);
        auctionManager.loadListings();
        
        // Initialize shop manager
        shopManager = new ShopManager(this);
        shopManager.loadShops();
        
        // Initialize trade history manager
        tradeHistoryManager = new TradeHistoryManager(this);
        
        // Initialize chat input manager
        chatInputManager = new ChatInputManager(this);
        
        // Initialize feature managers
        advertisementManager = new AdvertisementManager(this);
        advertisementManager.loadAdvertisements();
        
        // Start advertisement broadcast if enabled
        if (getConfig().getBoolean("advertisements.enabled", true)) {
            advertisementManager.startBroadcastTask();
        }
        
        // These managers are only constructed here; unlike the ones above, no load call follows
        // them.
        discordWebhookManager = new DiscordWebhookManager(this);
        adminManager = new AdminManager(this);
        reportManager = new ReportManager(this);
        collectionManager = new CollectionManager(this);
        notificationManager = new NotificationManager(this);
        
        // Initialize cache manager
        cacheManager = new CacheManager(this);
        // Runs after price histories, listings and shops have been loaded, so the warmup sees the
        // loaded state.
        cacheManager.warmupCache();
        
        // Register command
        if (getCommand("market") != null) {
            MarketCommand marketCommand = new MarketCommand(this);
            // The same object serves as both the executor and the tab completer.
            getCommand("market").setExecutor(marketCommand);
            getCommand("market").setTabCompleter(marketCommand);
            
            // Register shops command
            if (getCommand("shops") != null) {
                ShopsCommand shopsCommand = new ShopsCommand(this);
                getCommand("shops").setExecutor(shopsCommand);
                getCommand("shops").setTabCompleter(shopsCommand);
            }
            
            // Register admin command
            if (getCommand("mpadmin") != null) {
                AdminCommand adminCommand = new AdminCommand(this);
                getCommand("mpadmin").setExecutor(adminCommand);
                getCommand("mpadmin").setTabCompleter(adminCommand);
            }
        } else {
            getLogger().severe("Market command not found in plugin.yml! Disabling plugin.");
            getServer().getPluginManager().disablePlugin(this);
            return;
        }
        
        // Register listeners
        guiListener = new GUIListener();
        // GUIListener and PlayerListener get no plugin reference. The chat input manager is also
        // registered as a listener below.
        playerListener = new PlayerListener();
        chestShopListener = new ChestShopListener(this);
        getServer().getPluginManager().registerEvents(guiListener, this);
        getServer().getPluginManager().registerEvents(playerListener, this);
        getServer().getPluginManager().registerEvents(chatInputManager, this);
        getServer().getPluginManager().registerEvents(chestShopListener, this);
        
        // Start marketplace task
        marketplaceTask = new MarketplaceTask(this);
        // Started only after every manager and listener exists.
        marketplaceTask.start();
        
        // Start UUID cleanup task for anti-scam protection
        AntiScamUtils.scheduleUUIDCleanup(this);
        
        // Register PlaceholderAPI expansion
        if (Bukkit.getPluginManager().getPlugin("PlaceholderAPI") != null) {
            // Created only when PlaceholderAPI is installed; otherwise the field stays null and
            // onDisable skips unregistering.
            placeholderExpansion = new MarketPlacePlusExpansion(this);
            placeholderExpansion.register();
            getLogger().info("PlaceholderAPI expansion registered!");
        }
        
        getLogger().info("MarketPlacePlus has been enabled!");
    }
    
    /**
     * Each step is null-guarded because onDisable also runs after a partial enable. The expansion
     * is unregistered and the task cancelled before any saving, and the database is closed after
     * every manager's save or cleanup call.
     */
    @Override
    public void onDisable() {
        // Unregister PlaceholderAPI expansion
        if (placeholderExpansion != null) {
            placeholderExpansion.unregister();
        }
        
        // Cancel tasks
        if (marketplaceTask != null) {
            marketplaceTask.cancel();
        }
        
        // Save data
        if (auctionManager != null) {
            auctionManager.saveListings();
        }
        if (shopManager != null) {
            shopManager.saveShops();
        }
        if (shopDataManager != null) {
            // The shop data manager is closed here, between the shop save and the price history
            // save.
            shopDataManager.close();
        }
        if (priceManager != null) {
            priceManager.savePriceHistories();
        }
        if (collectionManager != null) {
            collectionManager.saveAll();
        }
        if (notificationManager != null) {
            notificationManager.cleanup();
        }
        if (cacheManager != null) {
            cacheManager.shutdown();
        }
        
        // Close database connection
        if (databaseManager != null) {
            // The database is closed last, after all the saves above.
            databaseManager.close();
        }
        
        // Clear anti-scam UUID registry
        AntiScamUtils.clearUUIDRegistry();
        
        // getInstance returns null from this point on.
        instance = null;
        getLogger().info("MarketPlacePlus has been disabled!");
    }
    
    /**
     * Get database manager
     * @return DatabaseManager instance
     */
    public DatabaseManager getDatabaseManager() {
        // Like the other getters, this returns null if onEnable stopped before the field was
        // assigned.
        return databaseManager;
    }
    
    /**
     * Get shop data manager
     * @return ShopDataManager instance
     */
    public ShopDataManager getShopDataManager() {
        return shopDataManager;
    }
    
    /**
     * Get economy manager
     * @return EconomyManager instance
     */
    public EconomyManager getEconomyManager() {
        // After a successful enable this is never null, because enabling stops when no economy is
        // available.
        return economyManager;
    }
    
    /**
     * Get auction manager
     * @return AuctionManager instance
     */
    public AuctionManager getAuctionManager() {
        return auctionManager;
    }
    
    /**
     * Get shop manager
     * @return ShopManager instance
     */
    public ShopManager getShopManager() {
        return shopManager;
    }
    
    /**
     * Get price manager
     * @return PriceManager instance
     */
    public PriceManager getPriceManager() {
        return priceManager;
    }
    
    /**
     * Get trade history manager
     * @return TradeHistoryManager instance
     */
    public TradeHistoryManager getTradeHistoryManager() {
        return tradeHistoryManager;
    }
    
    /**
     * Get config manager
     * @return ConfigManager instance
     */
    public ConfigManager getConfigManager() {
        return configManager;
    }
    
    /**
     * Get chat input manager
     * @return ChatInputManager instance
     */
    public ChatInputManager getChatInputManager() {
        return chatInputManager;
    }
    
    /**
     * Get advertisement manager
     * @return AdvertisementManager instance
     */
    public AdvertisementManager getAdvertisementManager() {
        return advertisementManager;
    }
    
    /**
     * Get Discord webhook manager
     * @return DiscordWebhookManager instance
     */
    public DiscordWebhookManager getDiscordWebhookManager() {
        return discordWebhookManager;
    }
    
    /**
     * Get admin manager
     * @return AdminManager instance
     */
    public AdminManager getAdminManager() {
        return adminManager;
    }
    
    /**
     * Get report manager
     * @return ReportManager instance
     */
    public ReportManager getReportManager() {
        return reportManager;
    }
    
    /**
     * Get collection manager
     * @return CollectionManager instance
     */
    public CollectionManager getCollectionManager() {
        return collectionManager;
    }
    
    /**
     * Get notification manager
     * @return NotificationManager instance
     */
    public NotificationManager getNotificationManager() {
        return notificationManager;
    }
    
    /**
     * Get cache manager
     * @return CacheManager instance
     */
    public CacheManager getCacheManager() {
        return cacheManager;
    }
    
    /**
     * Get ChestShop listener
     * @return ChestShopListener instance
     */
    public ChestShopListener getChestShopListener() {
        return chestShopListener;
    }
    
    /**
     * Get language manager
     * @return LanguageManager instance
     */
    public LanguageManager getLanguageManager() {
        return languageManager;
    }
    
    /**
     * Get plugin instance
     * @return Plugin instance
     */
    public static MarketPlacePlus getInstance() {
        // Null before onEnable and after onDisable.
        return instance;
    }
    
    /**
     * Reload plugin configuration
     */
    public void reload() {
        reloadConfig();
        // A new ConfigManager is built after reloadConfig so that it reads the fresh values. Any
        // caller still holding the previous ConfigManager keeps the old object.
        configManager = new ConfigManager(this);
        
        if (languageManager != null) {
            languageManager.reload();
        }
        
        if (marketplaceTask != null) {
            // The running task is cancelled before the data reloads and replaced with a new task
            // at the end.
            marketplaceTask.cancel();
        }
        
        // Reload shop data
        shopDataManager.load();
        
        // Reload price histories
        priceManager.loadPriceHistories();
        
        // Reload listings
        auctionManager.loadListings();
        shopManager.loadShops();
        
        // Reload managers to apply config changes
        collectionManager.reload();
        // Of the managers created without a load step, only the collection and report managers are
        // told to reload here.
        reportManager.reload();
        
        // Restart marketplace task with new config
        marketplaceTask = new MarketplaceTask(this);
        // A fresh MarketplaceTask is created, so it picks up the reloaded config.
        marketplaceTask.start();
        
        getLogger().info("MarketPlacePlus has been reloaded!");
    }
}
