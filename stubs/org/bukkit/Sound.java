// Stand-in for the Bukkit API (not the real server): the sound constants the plug-in plays.
package org.bukkit;

/** Sounds. */
public enum Sound {
    BLOCK_NOTE_BLOCK_CHIME,
    BLOCK_NOTE_BLOCK_PLING,
    ENTITY_EXPERIENCE_ORB_PICKUP,
    ENTITY_ITEM_PICKUP,
    ENTITY_PLAYER_LEVELUP,
    ENTITY_VILLAGER_HURT,
    ENTITY_VILLAGER_NO,
    ENTITY_VILLAGER_YES,
    UI_BUTTON_CLICK,
    UI_TOAST_CHALLENGE_COMPLETE
}
