// Stand-in for the Bukkit API (not the real server): an ObjectInputStream that reads ItemStacks back.
package org.bukkit.util.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import org.bukkit.inventory.ItemStack;

/** Reads what BukkitObjectOutputStream wrote. */
public class BukkitObjectInputStream extends ObjectInputStream {
    public BukkitObjectInputStream(InputStream in) throws IOException {
        super(in);
        enableResolveObject(true);
    }

    @Override
    protected Object resolveObject(Object obj) throws IOException {
        if (obj instanceof Wrapper) {
            try {
                return ItemStack.deserialize(((Wrapper) obj).map);
            } catch (RuntimeException e) {
                throw new IOException("Failed to deserialize item", e);
            }
        }
        return super.resolveObject(obj);
    }
}
