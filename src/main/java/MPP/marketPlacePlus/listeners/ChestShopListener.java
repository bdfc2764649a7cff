/*
 * Turns a chest marked by a shop sign into a physical player shop and keeps that shop's listings
 * in step with the chest's contents. Placing the sign creates a shop, or relinks an existing one,
 * and imports the chest's items. Right-clicking the sign or chest opens the buyer GUI, or lets the
 * owner or an admin use the chest directly. Clicks, drags and closes by them resync stock from the
 * chest and save the shop. Hoppers, pistons, explosions and other players are kept off shop
 * blocks. Every lookup scans all shops for one whose chest block matches, falling back to the
 * other half of a double chest.
 */
package MPP.marketPlacePlus.listeners;

import MPP.marketPlacePlus.MarketPlacePlus;
import MPP.marketPlacePlus.gui.PlayerShopGUI;
import MPP.marketPlacePlus.models.PlayerShop;
import MPP.marketPlacePlus.utils.AntiScamUtils;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.BlockFace;
import org.bukkit.block.Chest;
import org.bukkit.block.DoubleChest;
import org.bukkit.block.Sign;
import org.bukkit.block.data.type.WallSign;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockExplodeEvent;
import org.bukkit.event.block.BlockPistonExtendEvent;
import org.bukkit.event.block.BlockPistonRetractEvent;
import org.bukkit.event.block.SignChangeEvent;
import org.bukkit.event.entity.EntityExplodeEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.inventory.InventoryMoveItemEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

/**
 * Listener for chest shop interactions
 * Syncs shop items with the actual chest inventory
 */
public class ChestShopListener implements Listener {
    
    private final MarketPlacePlus plugin;
    /**
     * Maps a player's UUID to the shop whose chest they opened as owner or admin. Entries are
     * added by handleChestClick and onInventoryClick and dropped when that player closes any
     * inventory.
     */
    private final Map<UUID, PlayerShop> activeShopEdits = new HashMap<>();
    
    public ChestShopListener(MarketPlacePlus plugin) {
        this.plugin = plugin;
    }
    
    /**
     * True from the moment an owner or admin opens a shop chest until they close any inventory.
     */
    public boolean isEditingShop(UUID playerId) {
        return activeShopEdits.containsKey(playerId);
    }
    
    public PlayerShop getEditingShop(UUID playerId) {
        return activeShopEdits.get(playerId);
    }
    
    @EventHandler(priority = EventPriority.HIGH)
    public void onSignChange(SignChangeEvent event) {
        // The config default is true, so physical shops stay on unless the key is explicitly set
        // to false.
        if (!plugin.getConfig().getBoolean("player-shops.physical-shops", true)) return;
        
        Player player = event.getPlayer();
        String[] lines = event.getLines();
        
        if (!isShopSign(lines[0])) return;
        if (!player.hasPermission("marketplaceplus.shop.create")) {
            plugin.getLanguageManager().send(player, "sign.no-permission-create");
            event.setCancelled(true);
            return;
        }
        
        org.bukkit.block.Block signBlock = event.getBlock();
        // The attached chest is searched for in a fixed order: the block behind a wall sign, then
        // below, above, and the four horizontal neighbours.
        org.bukkit.block.Block chest = getAttachedChest(signBlock);
        
        if (chest == null) {
            plugin.getLanguageManager().send(player, "sign.must-place-on-chest");
            event.setCancelled(true);
            return;
        }
        
        // Check for existing shop at chest
        PlayerShop existingShop = getShopAtChest(chest.getLocation());
        // Covers a sign placed on the half of a double chest that is not the shop's stored chest
        // location.
        if (existingShop == null) existingShop = getShopAtDoubleChest(chest);
        // Reusing a chest that already has a shop, or the other half of its double chest, only
        // relinks the sign, and only for that shop's owner.
        if (existingShop != null && !existingShop.getOwnerId().equals(player.getUniqueId())) {
            plugin.getLanguageManager().send(player, "sign.chest-belongs-other");
            event.setCancelled(true);
            return;
        }
        
        // An empty second line gives "<player name>'s Shop"; any typed text is used unchanged here
        // and only shortened when drawn on the sign.
        String shopName = lines[1].isEmpty() ? player.getName() + "'s Shop" : lines[1];
        
        if (existingShop != null) {
            // A relink only rewrites the sign text; no shop is created and no items are imported.
            updateSignLines(event, existingShop, player);
            plugin.getLanguageManager().send(player, "sign.linked-existing");
        } else {
            // Create shop and import items from chest
            PlayerShop shop = plugin.getShopManager().createShop(
                player.getUniqueId(),
                player.getName(),
                shopName,
                ""
            );
            
            // If createShop returns null, nothing is saved, no message is sent, and the sign keeps
            // the text the player typed.
            if (shop != null) {
                // The chest location is what every shop lookup matches on; the player's own
                // position is stored separately as the shop location.
                shop.setChestLocation(chest.getLocation());
                shop.setLocation(player.getLocation());
                
                // Import items from chest to shop
                int itemsAdded = 0;
                if (chest.getState() instanceof Chest) {
                    Chest chestState = (Chest) chest.getState();
                    Inventory inv = chestState.getInventory();
                    int slot = 0;
                    // The slot counter is separate from i, so listings are packed from 0 however
                    // many gaps the chest has, and at most 27 are made. Each different item
                    // becomes one listing of a single unit, with all its stacks as stock.
                    for (int i = 0; i < inv.getSize() && slot < 27; i++) {
                        ItemStack item = inv.getItem(i);
                        // An item is skipped once any listing is similar to it, ignoring item
                        // UUIDs. For example, 64 stone in slot 0, 10 stone in slot 4 and a sword
                        // in slot 5 give listing 0 (one stone, stock 74) and listing 1 (the sword,
                        // stock 1), so itemsAdded is 2.
                        if (item != null && item.getType() != Material.AIR && shop.getItems().values().stream()
                                .noneMatch(listed -> AntiScamUtils.isSimilarIgnoreUUID(listed.getItem(), item, plugin))) {
                            // The clone keeps the chest stack untouched, and the amount of 1 makes
                            // the listing a single unit while the stock carries the total.
                            ItemStack unit = item.clone();
                            unit.setAmount(1);
                            // Add to shop with 0 price (owner must set price)
                            shop.addItem(slot, unit, 0.0, countInChest(inv, item));
                            slot++;
                            itemsAdded++;
                        }
                    }
                }
                
                // The shop is saved before the sign text is written and before any message is
                // sent, including when the chest held nothing.
                plugin.getShopDataManager().saveShop(shop);
                updateSignLines(event, shop, player);
                
                plugin.getLanguageManager().send(player, "sign.shop-created-rightclick");
                if (itemsAdded > 0) {
                    plugin.getLanguageManager().send(player, "shop.found-items-set-prices", "count", itemsAdded);
                }
            }
        }
    }
    
    /**
     * Uses the placing player's language and name. That player is the owner in both callers,
     * because relinking another player's shop is refused above. "§0" and "§2" are Minecraft's
     * legacy black and dark green colour codes.
     */
    private void updateSignLines(SignChangeEvent event, PlayerShop shop, Player player) {
        event.setLine(0, plugin.getLanguageManager().get(player, "sign.shop-tag"));
        // truncate keeps at most the first 15 characters of the shop name.
        event.setLine(1, "§0" + truncate(shop.getShopName(), 15));
        event.setLine(2, "§2" + player.getName());
        event.setLine(3, plugin.getLanguageManager().get(player, shop.isActive() ? "sign.status-open" : "sign.status-closed"));
    }
    
    @EventHandler(priority = EventPriority.HIGH)
    public void onPlayerInteract(PlayerInteractEvent event) {
        if (!plugin.getConfig().getBoolean("player-shops.physical-shops", true)) return;
        // PlayerInteractEvent can fire once per hand, so the off-hand call is ignored to avoid
        // opening the GUI twice.
        if (event.getHand() != EquipmentSlot.HAND) return;
        if (event.getAction() != Action.RIGHT_CLICK_BLOCK) return;
        
        org.bukkit.block.Block block = event.getClickedBlock();
        if (block == null) return;
        
        Player player = event.getPlayer();
        
        // isSign matches any material whose name contains SIGN, so wall, standing and hanging
        // signs all count.
        if (isSign(block.getType())) {
            handleSignClick(event, player, block);
        } else if (isChest(block.getType())) {
            handleChestClick(event, player, block);
        }
    }
    
    private void handleSignClick(PlayerInteractEvent event, Player player, org.bukkit.block.Block signBlock) {
        if (!(signBlock.getState() instanceof Sign)) return;
        Sign sign = (Sign) signBlock.getState();
        
        String firstLine = ChatColor.stripColor(sign.getLine(0));
        // Only the exact stripped text "[Shop]" is accepted here, not the other tags that
        // onSignChange takes.
        if (!firstLine.equalsIgnoreCase("[Shop]")) return;
        
        // Cancelling as soon as the tag matches suppresses the vanilla sign interaction, even when
        // no chest or shop is found below.
        event.setCancelled(true);
        
        org.bukkit.block.Block chest = getAttachedChest(signBlock);
        // With no adjacent chest, the click does nothing at all and sends no message.
        if (chest == null) return;
        
        PlayerShop shop = getShopAtChest(chest.getLocation());
        if (shop == null) shop = getShopAtDoubleChest(chest);
        if (shop == null) {
            plugin.getLanguageManager().send(player, "shop.shop-not-found");
            return;
        }
        
        // As on chest clicks, only the owner and admins open a closed shop.
        if (!shop.isActive() && !shop.getOwnerId().equals(player.getUniqueId())
                && !player.hasPermission("marketplaceplus.admin.shop")) {
            plugin.getLanguageManager().send(player, "shop.shop-currently-closed");
            return;
        }
        
        // The visit count rises on every GUI open through the sign, the owner's own opens
        // included.
        plugin.getShopManager().incrementVisitCount(shop.getId());
        new PlayerShopGUI(player, plugin, shop).open();
    }
    
    private void handleChestClick(PlayerInteractEvent event, Player player, org.bukkit.block.Block chestBlock) {
        PlayerShop shop = getShopAtChest(chestBlock.getLocation());
        
        // Check double chest
        if (shop == null) {
            shop = getShopAtDoubleChest(chestBlock);
        }
        
        // A chest that belongs to no shop is left entirely to vanilla behaviour.
        if (shop == null) return;
        
        boolean isOwner = shop.getOwnerId().equals(player.getUniqueId());
        boolean isAdmin = player.hasPermission("marketplaceplus.admin.shop");
        
        if (!isOwner && !isAdmin) {
            // Cancelling stops the chest inventory from opening for anyone who is not the owner or
            // an admin; they get the GUI or a message instead.
            event.setCancelled(true);
            
            // With require-sign set (default false), other players must use the sign, so they are
            // only told to.
            if (plugin.getConfig().getBoolean("player-shops.require-sign", false)) {
                plugin.getLanguageManager().send(player, "sign.use-sign");
                return;
            }
            
            if (!shop.isActive()) {
                plugin.getLanguageManager().send(player, "shop.shop-currently-closed");
                return;
            }
            
            plugin.getShopManager().incrementVisitCount(shop.getId());
            new PlayerShopGUI(player, plugin, shop).open();
        } else {
            // Owner or admin - allow chest access but track for sync
            activeShopEdits.put(player.getUniqueId(), shop);
        }
    }
    
    @EventHandler(priority = EventPriority.HIGH)
    public void onBlockBreak(BlockBreakEvent event) {
        org.bukkit.block.Block block = event.getBlock();
        Player player = event.getPlayer();
        
        if (isChest(block.getType())) {
            PlayerShop shop = getShopAtChest(block.getLocation());
            if (shop == null) {
                shop = getShopAtDoubleChest(block);
            }
            
            if (shop != null) {
                // Breaking either half of a shop's double chest is refused for anyone but the
                // owner or an admin.
                if (!shop.getOwnerId().equals(player.getUniqueId()) && !player.hasPermission("marketplaceplus.admin.shop")) {
                    event.setCancelled(true);
                    plugin.getLanguageManager().send(player, "sign.cannot-break-chest");
                    return;
                }
                
                // A shop chest can only be broken once every listing has been removed from the
                // shop.
                if (!shop.getItems().isEmpty()) {
                    event.setCancelled(true);
                    plugin.getLanguageManager().send(player, "sign.remove-items-first");
                    return;
                }
                
                // The owner is paid the earnings the shop still holds; an admin's break deletes it.
                if (!plugin.getShopManager().deleteShop(player, shop.getId())) plugin.getShopManager().deleteShop(shop.getId());
                // The success message is sent whichever delete path ran.
                plugin.getLanguageManager().send(player, "shop.shop-deleted-success");
            }
        }
        
        if (isSign(block.getType()) && block.getState() instanceof Sign) {
            Sign sign = (Sign) block.getState();
            String firstLine = ChatColor.stripColor(sign.getLine(0));
            
            if (firstLine.equalsIgnoreCase("[Shop]")) {
                org.bukkit.block.Block chest = getAttachedChest(block);
                if (chest != null) {
                    // Only the exact chest block behind the sign is looked up here, without the
                    // double-chest fallback.
                    PlayerShop shop = getShopAtChest(chest.getLocation());
                    if (shop != null) {
                        if (!shop.getOwnerId().equals(player.getUniqueId()) && !player.hasPermission("marketplaceplus.admin.shop")) {
                            event.setCancelled(true);
                            plugin.getLanguageManager().send(player, "sign.cannot-break-sign");
                            return;
                        }
                        
                        // The shop is only removed when this was its last shop sign around the
                        // chest and the shop has no listings. For example, with tagged signs on
                        // the north and east faces, breaking the north one keeps the shop and just
                        // reports the sign removed.
                        if (!hasOtherShopSigns(chest, block.getLocation())) {
                            if (shop.getItems().isEmpty()) {
                                if (!plugin.getShopManager().deleteShop(player, shop.getId())) plugin.getShopManager().deleteShop(shop.getId());
                                plugin.getLanguageManager().send(player, "sign.sign-removed-shop-deleted");
                            } else {
                                plugin.getLanguageManager().send(player, "sign.sign-removed-active");
                            }
                        } else {
                            plugin.getLanguageManager().send(player, "sign.sign-removed");
                        }
                    }
                }
            }
        }
    }
    
    @EventHandler(priority = EventPriority.HIGH)
    public void onInventoryClick(InventoryClickEvent event) {
        if (!(event.getWhoClicked() instanceof Player)) return;
        
        Player player = (Player) event.getWhoClicked();
        Inventory clickedInv = event.getClickedInventory();
        
        // A null clicked inventory means a click outside the window. Otherwise the shop check uses
        // the top inventory, so a click in the player's own inventory while a shop chest is open
        // is also checked and synced.
        if (clickedInv == null) return;
        
        // Check if it's a shop chest
        Location chestLoc = getChestLocation(event.getInventory());
        // For a double chest, getChestLocation gives the left half; the right half is then reached
        // through getShopAtDoubleChest.
        if (chestLoc == null) return;
        
        PlayerShop shop = getShopAtChest(chestLoc);
        if (shop == null) {
            org.bukkit.block.Block block = chestLoc.getBlock();
            shop = getShopAtDoubleChest(block);
        }
        
        if (shop == null) return;
        
        boolean isOwner = shop.getOwnerId().equals(player.getUniqueId());
        boolean isAdmin = player.hasPermission("marketplaceplus.admin.shop");
        
        if (!isOwner && !isAdmin) {
            // The whole click is cancelled, including clicks in the player's own inventory below
            // the chest.
            event.setCancelled(true);
            return;
        }
        
        // Track active edit
        if (!activeShopEdits.containsKey(player.getUniqueId())) {
            activeShopEdits.put(player.getUniqueId(), shop);
        }
        
        // Schedule sync after item move
        final PlayerShop finalShop = shop;
        final Inventory inv = event.getInventory();
        // InventoryClickEvent fires before the item moves, so the sync waits one tick to read the
        // chest's new contents. Every click schedules its own sync and save.
        plugin.getServer().getScheduler().runTaskLater(plugin, () -> {
            syncChestToShop(finalShop, inv);
            plugin.getShopDataManager().saveShop(finalShop);
        }, 1L);
    }
    
    @EventHandler(priority = EventPriority.HIGH)
    public void onInventoryDrag(InventoryDragEvent event) {
        if (!(event.getWhoClicked() instanceof Player)) return;
        
        Player player = (Player) event.getWhoClicked();
        
        Location chestLoc = getChestLocation(event.getInventory());
        // Drags are checked against the top inventory only; unlike clicks, they do not record an
        // active edit.
        if (chestLoc == null) return;
        
        PlayerShop shop = getShopAtChest(chestLoc);
        if (shop == null) {
            org.bukkit.block.Block block = chestLoc.getBlock();
            shop = getShopAtDoubleChest(block);
        }
        
        if (shop == null) return;
        
        boolean isOwner = shop.getOwnerId().equals(player.getUniqueId());
        boolean isAdmin = player.hasPermission("marketplaceplus.admin.shop");
        
        if (!isOwner && !isAdmin) {
            event.setCancelled(true);
            return;
        }
        
        // Schedule sync
        final PlayerShop finalShop = shop;
        final Inventory inv = event.getInventory();
        plugin.getServer().getScheduler().runTaskLater(plugin, () -> {
            syncChestToShop(finalShop, inv);
            plugin.getShopDataManager().saveShop(finalShop);
        }, 1L);
    }
    
    @EventHandler(priority = EventPriority.HIGH)
    public void onInventoryMoveItem(InventoryMoveItemEvent event) {
        // Bloquea movimiento automático de items hacia/desde chests de shop
        Location sourceLoc = getChestLocation(event.getSource());
        Location destLoc = getChestLocation(event.getDestination());
        
        // Any transfer is cancelled when either end is a shop chest, whichever side is checked
        // first.
        if (sourceLoc != null) {
            PlayerShop shop = getShopAtChest(sourceLoc);
            if (shop == null) {
                org.bukkit.block.Block block = sourceLoc.getBlock();
                shop = getShopAtDoubleChest(block);
            }
            if (shop != null) {
                event.setCancelled(true);
                return;
            }
        }
        
        if (destLoc != null) {
            PlayerShop shop = getShopAtChest(destLoc);
            if (shop == null) {
                org.bukkit.block.Block block = destLoc.getBlock();
                shop = getShopAtDoubleChest(block);
            }
            if (shop != null) {
                event.setCancelled(true);
            }
        }
    }
    
    /**
     * Returns the block location of a single chest, or the left half of a double chest. Any other
     * holder, or none, gives null.
     */
    private Location getChestLocation(Inventory inv) {
        if (inv == null) return null;
        
        org.bukkit.inventory.InventoryHolder holder = inv.getHolder();
        if (holder instanceof Chest) {
            return ((Chest) holder).getLocation();
        }
        if (holder instanceof DoubleChest) {
            DoubleChest dc = (DoubleChest) holder;
            if (dc.getLeftSide() instanceof Chest) {
                return ((Chest) dc.getLeftSide()).getLocation();
            }
        }
        return null;
    }
    
    /**
     * MONITOR priority lets this run after other listeners. The player's active edit is dropped on
     * every close, whatever inventory it was.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onInventoryClose(InventoryCloseEvent event) {
        if (!(event.getPlayer() instanceof Player)) return;
        
        Player player = (Player) event.getPlayer();
        activeShopEdits.remove(player.getUniqueId());
        
        Inventory inv = event.getInventory();
        org.bukkit.inventory.InventoryHolder holder = inv.getHolder();
        
        Location chestLoc = null;
        if (holder instanceof Chest) {
            chestLoc = ((Chest) holder).getLocation();
        } else if (holder instanceof DoubleChest) {
            DoubleChest dc = (DoubleChest) holder;
            if (dc.getLeftSide() instanceof Chest) {
                chestLoc = ((Chest) dc.getLeftSide()).getLocation();
            }
        }
        
        if (chestLoc == null) return;
        
        // For a double chest the left half is tried first and then the right, since the shop may
        // be stored on either.
        PlayerShop shop = getShopAtChest(chestLoc);
        if (shop == null && holder instanceof DoubleChest) {
            DoubleChest dc = (DoubleChest) holder;
            if (dc.getRightSide() instanceof Chest) {
                chestLoc = ((Chest) dc.getRightSide()).getLocation();
                shop = getShopAtChest(chestLoc);
            }
        }
        
        if (shop == null) return;
        
        // Only sync if owner
        if (!shop.getOwnerId().equals(player.getUniqueId())) return;
        
        // Sync chest with shop
        syncChestToShop(shop, inv);
        plugin.getShopDataManager().saveShop(shop);
    }
    
    /**
     * Synchronizes chest inventory with shop items
     * Removes items from shop that are no longer in chest
     * Adds new items from chest to shop
     */
    private void syncChestToShop(PlayerShop shop, Inventory chestInv) {
        // 1. Update existing shop items stock and remove missing ones
        Map<Integer, PlayerShop.ShopItem> shopItems = new HashMap<>(shop.getItems());
        Set<Integer> slotsToRemove = new HashSet<>();
        
        for (Map.Entry<Integer, PlayerShop.ShopItem> entry : shopItems.entrySet()) {
            int slot = entry.getKey();
            PlayerShop.ShopItem shopItem = entry.getValue();
            
            // Buscar TODOS los items similares ignorando UUID
            int totalInChest = 0;
            for (int i = 0; i < chestInv.getSize(); i++) {
                ItemStack chestItem = chestInv.getItem(i);
                if (chestItem != null && AntiScamUtils.isSimilarIgnoreUUID(chestItem, shopItem.getItem(), plugin)) {
                    totalInChest += chestItem.getAmount();
                }
            }
            
            if (totalInChest <= 0) {
                slotsToRemove.add(slot);
            } else {
                shopItem.setStock(totalInChest);
            }
        }
        
        // Remove slots with no items
        for (int slot : slotsToRemove) {
            shop.removeItem(slot);
        }
        
        // 2. Add new items from chest to shop (items not in shop yet)
        // Crear set de tipos existentes para búsqueda rápida
        Set<String> existingTypes = new HashSet<>();
        // Keys are rebuilt after the removals, so an item whose listing was just dropped can be
        // listed again if it reappears.
        for (PlayerShop.ShopItem si : shop.getItems().values()) {
            // Crear clave única por tipo+nombre exacto (sin UUID)
            String key = getItemKey(si.getItem());
            existingTypes.add(key);
        }
        
        // nextSlot only moves forward; earlier slots are already taken or were just filled. Once
        // all 27 slots are used, further new items are not listed.
        int nextSlot = 0;
        Set<Integer> processedChestSlots = new HashSet<>();
        
        for (int i = 0; i < chestInv.getSize(); i++) {
            // Slots already counted into a new listing are skipped, so several stacks of one new
            // item make a single listing.
            if (processedChestSlots.contains(i)) continue;
            
            ItemStack chestItem = chestInv.getItem(i);
            if (chestItem == null || chestItem.getType() == Material.AIR) continue;
            
            // Verificar si este item es diferente a todos los de la tienda
            String itemKey = getItemKey(chestItem);
            if (!existingTypes.contains(itemKey)) {
                // Es un item nuevo - añadir a la tienda
                while (nextSlot < 27 && shop.getItems().containsKey(nextSlot)) {
                    nextSlot++;
                }
                
                if (nextSlot < 27) {
                    // Limpiar UUID antes de añadir a la tienda
                    ItemStack cleanItem = chestItem.clone();
                    // Only the clone is cleared through clearItemUUID; the chest stack keeps
                    // whatever it had.
                    AntiScamUtils.clearItemUUID(cleanItem, plugin);
                    cleanItem.setAmount(1);
                    
                    // Contar total de items similares en el chest
                    int totalAmount = 0;
                    for (int j = 0; j < chestInv.getSize(); j++) {
                        ItemStack check = chestInv.getItem(j);
                        if (check != null && AntiScamUtils.isSimilarIgnoreUUID(check, chestItem, plugin)) {
                            totalAmount += check.getAmount();
                            processedChestSlots.add(j);
                        }
                    }
                    
                    // Stock is the sum over every matching stack, for example 32 + 16 = 48 for two
                    // stacks of the same new item.
                    shop.addItem(nextSlot, cleanItem, 0.0, totalAmount);
                    existingTypes.add(itemKey);
                    nextSlot++;
                }
            }
        }
    }
    
    /**
     * Builds a key from the material name plus ":" and the display name when one is set. For
     * example, a sword renamed "Blade" gives "DIAMOND_SWORD:Blade" and plain stone gives "STONE".
     * A null item gives an empty key.
     */
    private String getItemKey(ItemStack item) {
        if (item == null) return "";
        String key = item.getType().name();
        if (item.hasItemMeta() && item.getItemMeta().hasDisplayName()) {
            key += ":" + item.getItemMeta().getDisplayName();
        }
        return key;
    }
    
    /**
     * Looks at the chest's four horizontal neighbours and the block above, skipping the sign being
     * removed. A sign below the chest is not counted.
     */
    private boolean hasOtherShopSigns(org.bukkit.block.Block chest, Location excludeSign) {
        for (BlockFace face : new BlockFace[]{BlockFace.NORTH, BlockFace.SOUTH, BlockFace.EAST, BlockFace.WEST, BlockFace.UP}) {
            org.bukkit.block.Block adjacent = chest.getRelative(face);
            if (adjacent.getLocation().equals(excludeSign)) continue;
            if (!isSign(adjacent.getType()) || !(adjacent.getState() instanceof Sign)) continue;
            
            Sign sign = (Sign) adjacent.getState();
            String firstLine = ChatColor.stripColor(sign.getLine(0));
            if (firstLine.equalsIgnoreCase("[Shop]")) return true;
        }
        return false;
    }
    
    /** The amount of the item, ignoring item UUIDs, over all the chest's stacks. */
    public int countInChest(Inventory inv, ItemStack item) {
        // Returns 0 when nothing matches; the item passed in does not itself need to be in the
        // inventory.
        int stock = 0;
        for (int i = 0; i < inv.getSize(); i++) {
            ItemStack check = inv.getItem(i);
            if (check != null && AntiScamUtils.isSimilarIgnoreUUID(check, item, plugin)) stock += check.getAmount();
        }
        return stock;
    }

    /**
     * Returns null for a single chest. For a double chest, each half is looked up as a shop chest
     * location, left before right, and the left half wins if both hold a shop.
     */
    public PlayerShop getShopAtDoubleChest(org.bukkit.block.Block chestBlock) {
        if (!(chestBlock.getState() instanceof Chest)) return null;
        
        Chest chest = (Chest) chestBlock.getState();
        if (!(chest.getInventory().getHolder() instanceof DoubleChest)) return null;
        
        DoubleChest dc = (DoubleChest) chest.getInventory().getHolder();
        if (dc.getLeftSide() instanceof Chest) {
            PlayerShop shop = getShopAtChest(((Chest) dc.getLeftSide()).getLocation());
            if (shop != null) return shop;
        }
        if (dc.getRightSide() instanceof Chest) {
            PlayerShop shop = getShopAtChest(((Chest) dc.getRightSide()).getLocation());
            if (shop != null) return shop;
        }
        return null;
    }
    
    @EventHandler(priority = EventPriority.HIGH)
    public void onEntityExplode(EntityExplodeEvent event) {
        // Removing blocks through the iterator spares shop blocks while the rest of the explosion
        // goes ahead.
        java.util.Iterator<org.bukkit.block.Block> it = event.blockList().iterator();
        while (it.hasNext()) {
            org.bukkit.block.Block block = it.next();
            if (isShopBlock(block)) it.remove();
        }
    }
    
    @EventHandler(priority = EventPriority.HIGH)
    public void onBlockExplode(BlockExplodeEvent event) {
        java.util.Iterator<org.bukkit.block.Block> it = event.blockList().iterator();
        while (it.hasNext()) {
            org.bukkit.block.Block block = it.next();
            if (isShopBlock(block)) it.remove();
        }
    }
    
    @EventHandler(priority = EventPriority.HIGH)
    public void onPistonExtend(BlockPistonExtendEvent event) {
        // One shop block among the moved blocks cancels the whole piston move.
        for (org.bukkit.block.Block block : event.getBlocks()) {
            if (isShopBlock(block)) {
                event.setCancelled(true);
                return;
            }
        }
    }
    
    @EventHandler(priority = EventPriority.HIGH)
    public void onPistonRetract(BlockPistonRetractEvent event) {
        for (org.bukkit.block.Block block : event.getBlocks()) {
            if (isShopBlock(block)) {
                event.setCancelled(true);
                return;
            }
        }
    }
    
    /**
     * A chest counts only when it is itself a shop's stored chest location. A sign counts when its
     * first line is "[Shop]" and its attached chest is such a location.
     */
    private boolean isShopBlock(org.bukkit.block.Block block) {
        if (isChest(block.getType())) {
            return getShopAtChest(block.getLocation()) != null;
        }
        if (isSign(block.getType()) && block.getState() instanceof Sign) {
            Sign sign = (Sign) block.getState();
            String firstLine = ChatColor.stripColor(sign.getLine(0));
            if (firstLine.equalsIgnoreCase("[Shop]")) {
                org.bukkit.block.Block chest = getAttachedChest(block);
                return chest != null && getShopAtChest(chest.getLocation()) != null;
            }
        }
        return false;
    }
    
    private boolean isShopSign(String line) {
        if (line == null) return false;
        // Colour codes are stripped and case and spaces ignored, so "  [SHOP] " and a coloured
        // "[Mpp]" both match.
        String stripped = ChatColor.stripColor(line).toLowerCase().trim();
        return stripped.equals("[shop]") || stripped.equals("[mpp]") || stripped.equals("[market]");
    }
    
    private boolean isSign(Material material) {
        return material.name().contains("SIGN");
    }
    
    private boolean isChest(Material material) {
        return material == Material.CHEST || material == Material.TRAPPED_CHEST;
    }
    
    private org.bukkit.block.Block getAttachedChest(org.bukkit.block.Block signBlock) {
        // A wall sign's facing points away from the block it hangs on, so the opposite face is its
        // support. When several chests touch the sign, the first one found in this order is used.
        if (signBlock.getBlockData() instanceof WallSign) {
            WallSign wallSign = (WallSign) signBlock.getBlockData();
            BlockFace facing = wallSign.getFacing().getOppositeFace();
            org.bukkit.block.Block attached = signBlock.getRelative(facing);
            if (isChest(attached.getType())) return attached;
        }
        
        org.bukkit.block.Block below = signBlock.getRelative(BlockFace.DOWN);
        if (isChest(below.getType())) return below;
        
        org.bukkit.block.Block above = signBlock.getRelative(BlockFace.UP);
        if (isChest(above.getType())) return above;
        
        for (BlockFace face : new BlockFace[]{BlockFace.NORTH, BlockFace.SOUTH, BlockFace.EAST, BlockFace.WEST}) {
            org.bukkit.block.Block adjacent = signBlock.getRelative(face);
            if (isChest(adjacent.getType())) return adjacent;
        }
        
        return null;
    }
    
    /**
     * Scans every shop and compares world and whole block coordinates, so any point inside the
     * chest block matches. The cost grows with the number of shops, on each of the several calls
     * per event.
     */
    private PlayerShop getShopAtChest(Location location) {
        for (PlayerShop shop : plugin.getShopManager().getAllShops()) {
            Location chestLoc = shop.getChestLocation();
            if (chestLoc != null && chestLoc.getWorld().equals(location.getWorld()) &&
                chestLoc.getBlockX() == location.getBlockX() &&
                chestLoc.getBlockY() == location.getBlockY() &&
                chestLoc.getBlockZ() == location.getBlockZ()) {
                return shop;
            }
        }
        return null;
    }
    
    private String truncate(String str, int maxLen) {
        // Plain prefix cut: "Emporium of Rare Goods" (22 characters) becomes "Emporium of Rar" for
        // a limit of 15.
        if (str.length() <= maxLen) return str;
        return str.substring(0, maxLen);
    }
    
    /**
     * Refreshes tagged signs on the chest's four horizontal faces and on top. Signs below the
     * chest or beside the other half of a double chest are not touched. A sign is only rewritten
     * if its first line already reads "[Shop]" once stripped.
     */
    public void updateShopSigns(PlayerShop shop) {
        if (shop.getChestLocation() == null) return;
        org.bukkit.block.Block chest = shop.getChestLocation().getBlock();
        if (!isChest(chest.getType())) return;
        
        for (BlockFace face : new BlockFace[]{BlockFace.NORTH, BlockFace.SOUTH, BlockFace.EAST, BlockFace.WEST}) {
            org.bukkit.block.Block adjacent = chest.getRelative(face);
            if (isSign(adjacent.getType()) && adjacent.getState() instanceof Sign) {
                Sign sign = (Sign) adjacent.getState();
                String firstLine = ChatColor.stripColor(sign.getLine(0));
                if (firstLine.equalsIgnoreCase("[Shop]")) {
                    applySignLines(sign, shop);
                    // update() writes the changed sign state back to the block in the world.
                    sign.update();
                }
            }
        }
        
        org.bukkit.block.Block above = chest.getRelative(BlockFace.UP);
        if (isSign(above.getType()) && above.getState() instanceof Sign) {
            Sign sign = (Sign) above.getState();
            String firstLine = ChatColor.stripColor(sign.getLine(0));
            if (firstLine.equalsIgnoreCase("[Shop]")) {
                applySignLines(sign, shop);
                sign.update();
            }
        }
    }
    
    /**
     * Unlike updateSignLines, this takes no player, so it uses the language manager's player-less
     * lookups and the owner name stored on the shop.
     */
    private void applySignLines(Sign sign, PlayerShop shop) {
        String tag = plugin.getLanguageManager().get("sign.shop-tag");
        String status = plugin.getLanguageManager().get(shop.isActive() ? "sign.status-open" : "sign.status-closed");
        
        sign.setLine(0, tag);
        sign.setLine(1, "§0" + truncate(shop.getShopName(), 15));
        sign.setLine(2, "§2" + shop.getOwnerName());
        sign.setLine(3, status);
    }
    
    /**
     * Public method to sync shop from chest
     */
    public void syncShopWithChest(PlayerShop shop) {
        if (shop.getChestLocation() == null) return;
        org.bukkit.block.Block block = shop.getChestLocation().getBlock();
        if (!isChest(block.getType())) return;
        if (!(block.getState() instanceof Chest)) return;
        
        Chest chest = (Chest) block.getState();
        Inventory inv = chest.getInventory();
        
        // Remove out-of-stock items from shop that are not in chest anymore
        Map<Integer, PlayerShop.ShopItem> currentItems = new HashMap<>(shop.getItems());
        for (Map.Entry<Integer, PlayerShop.ShopItem> entry : currentItems.entrySet()) {
            PlayerShop.ShopItem shopItem = entry.getValue();
            boolean found = false;
            for (int i = 0; i < inv.getSize(); i++) {
                ItemStack chestItem = inv.getItem(i);
                if (chestItem != null && chestItem.isSimilar(shopItem.getItem())) {
                    found = true;
                    break;
                }
            }
            if (!found && shopItem.getStock() <= 0) {
                shop.removeItem(entry.getKey());
            }
        }
    }
    

}
