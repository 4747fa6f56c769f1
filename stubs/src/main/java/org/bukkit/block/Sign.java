// Stand-in for the Bukkit API's Sign: the state of a sign block, its four lines of text.
package org.bukkit.block;

public class Sign extends BlockState {
    private final String[] lines = {"", "", "", ""};

    public Sign(Block block) {
        super(block);
    }

    public String[] getLines() {
        return lines.clone();
    }

    public String getLine(int index) {
        return lines[index];
    }

    public void setLine(int index, String line) {
        lines[index] = line;
    }

    /** The lines are kept by the block itself, so there is nothing left to write. */
    public boolean update() {
        // Always true here; Bukkit returns false once the block's type has changed.
        return true;
    }
}
