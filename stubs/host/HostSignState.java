// Stand-in for the server (not a real Bukkit server): a snapshot of a sign's lines.
package host;

import org.bukkit.Location;
import org.bukkit.block.Sign;

/** Sign snapshot; update() writes the lines to the block. */
public class HostSignState implements Sign {
    private final HostBlock block;
    private final String[] lines;

    HostSignState(HostBlock block, String[] lines) {
        this.block = block;
        this.lines = lines;
    }

    @Override
    public String getLine(int index) {
        return lines[index];
    }

    @Override
    public void setLine(int index, String line) {
        lines[index] = line == null ? "" : line;
    }

    @Override
    public Location getLocation() {
        return block.getLocation();
    }

    @Override
    public boolean update() {
        return block.writeLines(lines);
    }
}
