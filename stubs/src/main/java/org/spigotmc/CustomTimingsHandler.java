// Stand-in for Spigot's CustomTimingsHandler: adds up how often and how long a piece of work runs (and its parent's).
package org.spigotmc;

public class CustomTimingsHandler {
    private final String name;
    private final CustomTimingsHandler parent;
    private long count;
    private long totalTime;
    private long start;

    public CustomTimingsHandler(String name, CustomTimingsHandler parent) {
        this.name = name;
        this.parent = parent;
    }

    public void startTiming() {
        start = System.nanoTime();
        if (parent != null) {
            parent.startTiming();
        }
    }

    public void stopTiming() {
        count++;
        totalTime += System.nanoTime() - start;
        if (parent != null) {
            parent.stopTiming();
        }
    }

    @Override
    public String toString() {
        return name + ": " + count + " runs, " + totalTime / 1_000_000 + " ms";
    }
}
