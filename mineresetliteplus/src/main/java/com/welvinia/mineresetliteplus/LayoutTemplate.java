package com.welvinia.mineresetliteplus;

import java.beans.ConstructorProperties;
import java.util.ArrayList;
import java.util.List;

import org.bukkit.ChatColor;

class LayoutTemplate {
    private static final String[] texts;

    // Fills the placeholders of each line with the timer's values and translates '&' color codes
    public List<String> parseLayout(final MineResetTimer t, final MineResetLitePlus plugin) {
        final List<String> list = new ArrayList<>();
        final int volume = t.volume;
        final int blocksMined = Math.max(t.blocksMined, 0);
        final double resetFraction = t.resetFraction;
        for (final String str : this.lines) {
            final String replaced = str.replace(texts[1], t.mine.getName())
                    .replace(texts[3], "" + volume)
                    .replace(texts[4], "" + blocksMined)
                    .replace(texts[0], "" + (int) (resetFraction * 100.0))
                    .replace(texts[6], "" + (int) (blocksMined * 100.0 / volume))
                    .replace(texts[7], "" + t.getCountdown());
            list.add(ChatColor.translateAlternateColorCodes('&', replaced));
        }
        return list;
    }

    private final String name;

    private final List<String> lines;

    @ConstructorProperties({ "name" })
    LayoutTemplate(final String name, final List<String> lines) {
        this.name = name;
        this.lines = lines;
    }

    public String getName() {
        return this.name;
    }

    public List<String> getLines() {
        return this.lines;
    }

    @Override
    public boolean equals(final Object other) {
        if (other == this) {
            return true;
        }
        if (!(other instanceof LayoutTemplate)) {
            return false;
        }
        final LayoutTemplate otherElement = (LayoutTemplate) other;
        if (!otherElement.canEqual(this)) {
            return false;
        }
        final Object name = this.getName();
        final Object name2 = otherElement.getName();
        if (name == null) {
            return name2 == null;
        }
        return name.equals(name2);
    }

    public boolean canEqual(final Object other) {
        return other instanceof LayoutTemplate;
    }

    @Override
    public int hashCode() {
        final int offset = 0;
        int result = 1;
        final Object name = this.getName();
        result = result * 31 + ((name == null) ? offset : name.hashCode());
        return result;
    }

    @Override
    public String toString() {
        return new StringBuilder().append(texts[5]).append(this.getName()).append(texts[2]).append(this.getLines()).append("").toString();
    }

    static {
        final String[] parts = new String[8];
        java.util.Arrays.fill(parts, "");
        int count = 0;
        // Two encoded blobs; each is a series of XOR-masked chunks, every chunk after the first prefixed by its length
        final String[] blobs = { "", "" };
        final char[] firstLengths = { '\u000b', '\r' };
        for (int blobIndex = 0; blobIndex < blobs.length; blobIndex++) {
            final String blob = blobs[blobIndex];
            char chunkLength = firstLengths[blobIndex];
            int pos = -1;
            while (blob.length() > 0) {
                pos++;
                final char[] chars = blob.substring(pos, pos + chunkLength).toCharArray();
                int k = 0;
                do {
                    final int key;
                    switch (k % 7) {
                        case 0:
                            key = 106;
                            break;
                        case 1:
                            key = 39;
                            break;
                        case 2:
                            key = 78;
                            break;
                        case 3:
                            key = 87;
                            break;
                        case 4:
                            key = 99;
                            break;
                        case 5:
                            key = 100;
                            break;
                        default:
                            key = 71;
                            break;
                    }
                    chars[k] = (char) (chars[k] ^ key);
                    k++;
                } while (k < chars.length);
                parts[count++] = new String(chars).intern();
                pos += chunkLength;
                if (pos >= blob.length()) {
                    break;
                }
                chunkLength = blob.charAt(pos);
            }
        }
        texts = parts;
    }
}
