// Stand-in for the Bukkit API (not the real server): an ObjectOutputStream that can write ItemStacks.
package org.bukkit.util.io;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import org.bukkit.inventory.ItemStack;

/** Writes ItemStacks as their ordered serialize() maps, so equal items give equal bytes. */
public class BukkitObjectOutputStream extends ObjectOutputStream {
    public BukkitObjectOutputStream(OutputStream out) throws IOException {
        super(out);
        enableReplaceObject(true);
    }

    @Override
    protected Object replaceObject(Object obj) throws IOException {
        if (obj instanceof ItemStack) {
            return new Wrapper(((ItemStack) obj).serialize());
        }
        return super.replaceObject(obj);
    }
}
