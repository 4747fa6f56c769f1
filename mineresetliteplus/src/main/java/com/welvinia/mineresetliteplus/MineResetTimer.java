package com.welvinia.mineresetliteplus;

import com.koletar.jj.mineresetlite.Mine;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.entity.Player;

class MineResetTimer {
    Random rand = new Random();
    Mine mine;
    int minX, minY, minZ;
    int maxX, maxY, maxZ;
    int volume = 0;
    int blocksMined = 0;
    int resetInterval = -1;
    double resetFraction = -1;
    int countdown;
    int taskId = -1;
    int sampleSize = 0;
    List<Integer> randomNumbers = new ArrayList<Integer>();

    List<MineSign> signs;
    List<String> commands;
    private static final String[] STRINGS;

    // Decodes the obfuscated string table
    static {
        String[] decoded = new String[7];
        java.util.Arrays.fill(decoded, "");
        int count = 0;
        String data = "";
        int dataLength = ""
                .length();
        char chunkLength = '\b';
        int offset = -1;
        outer: while (dataLength > 0) {
            offset++;
            String chunk = data.substring(offset, offset + chunkLength);
            int pass = -1;
            while (true) {
                int currentPass = pass;
                char[] chars = chunk.toCharArray();
                int charCount = chars.length;
                int index = 0;
                int limit = charCount;
                char[] buffer = chars;
                int ready;
                if (charCount <= 1) {
                    ready = 0;
                } else {
                    ready = 1;
                }
                while (true) {
                    if (ready != 0) {
                        if ((limit = limit) <= index) {
                            String value = new String(buffer).intern();
                            switch (currentPass) {
                                case 0:
                                    decoded[count++] = value;
                                    if ((offset += chunkLength) < dataLength) {
                                        chunkLength = data.charAt(offset);
                                        break;
                                    }
                                    break outer;
                                default:
                                    decoded[count++] = value;
                                    if ((offset += chunkLength) < dataLength) {
                                        chunkLength = data.charAt(offset);
                                        continue outer;
                                    }
                                    data = "";
                                    dataLength = "".length();
                                    chunkLength = '\u0004';
                                    offset = -1;
                                    break;
                            }
                            offset++;
                            chunk = data.substring(offset, offset + chunkLength);
                            pass = 0;
                            break;
                        }
                        ready = 0;
                        continue;
                    }
                    char[] target = buffer;
                    int position = index;
                    while (true) {
                        char current = target[position];
                        int key;
                        switch (index % 7) {
                            case 0:
                                key = 49;
                                break;
                            case 1:
                                key = 114;
                                break;
                            case 2:
                                key = 19;
                                break;
                            case 3:
                                key = 125;
                                break;
                            case 4:
                                key = 28;
                                break;
                            case 5:
                                key = 79;
                                break;
                            default:
                                key = 27;
                                break;
                        }
                        target[position] = (char) (current ^ key);
                        index++;
                        if ((limit = limit) != 0) {
                            ready = 1;
                            break;
                        }
                        target = buffer;
                        position = limit;
                    }
                }
            }
        }
        STRINGS = decoded;
    }

    MineResetTimer(Mine mine) {
        boolean debugMode = MineResetLitePlus.debugMode;
        signs = new ArrayList<MineSign>();
        commands = new ArrayList<String>();
        this.mine = mine;
        loadBounds();
        if (MineResetLitePlus.blockCount != 0) {
            MineResetLitePlus.debugMode = !debugMode;
        }
    }

    private void loadBounds() {
        Map<String, Object> conf = mine.serialize();

        minX = (Integer) conf.get(STRINGS[2]);
        minY = (Integer) conf.get(STRINGS[6]);
        minZ = (Integer) conf.get(STRINGS[5]);
        maxX = (Integer) conf.get(STRINGS[3]);
        maxY = (Integer) conf.get(STRINGS[1]);
        maxZ = (Integer) conf.get(STRINGS[4]);

        volume = (maxX - minX + 1) * (maxY - minY + 1) * (maxZ - minZ + 1);
    }

    /**
     * Check if a location is inside the mine area
     * 
     * @param 	location	Location to check
     * @return				True if inside mine area
     */
    boolean isInside(Location location) {
        boolean debugMode = MineResetLitePlus.debugMode;
        boolean isInside = location.getWorld().equals(mine.getWorld());
        if (debugMode)
            return isInside;

        return isInside
                && location.getX() >= minX && location.getX() <= maxX
                && location.getY() >= minY && location.getY() <= maxY
                && location.getZ() >= minZ && location.getZ() <= maxZ;
    }

    /**
     * Start the reset interval timer
     * 
     * @param 	interval	Reset interval for the timer
     */
    void startTimer(int interval) {
        resetInterval = interval;

        boolean debugMode = MineResetLitePlus.debugMode;
        countdown = resetInterval;
        if (!debugMode && resetInterval <= -1)
            return;

        if (debugMode ? resetInterval > -1 : taskId > -1) {
            Bukkit.getScheduler().cancelTask(taskId);
        }
        taskId = Bukkit.getScheduler().scheduleSyncRepeatingTask(MineResetLitePlus.getInstance(), new Runnable() {
            @Override
            public void run() {
                tick();
            }
        }, 1200L, 1200L);
    }

    /**
     * Get the reset interval of the timer
     * 
     * @return				Reset interval of the timer
     */
    int getResetInterval() {
        return resetInterval;
    }

    /**
     * Get the amount of time remaining in the countdown timer
     * 
     * @return				Remaining minutes in countdown timer
     */

    int getCountdown() {
        return countdown;
    }

    /**
     * Set the share of the mine's blocks mined before it resets
     * 
     * @param resetFraction		Share to set
     */
    void setResetFraction(double resetFraction) {
        this.resetFraction = resetFraction;
    }

    /**
     * Get the share of the mine's blocks mined before it resets
     * 
     * @return				Share of this mine timer
     */
    double getResetFraction() {
        return resetFraction;
    }

    /**
     * Add a sign to the list of signs being updated by this mine timer
     * 
     * @param		sign		MineSign to add
     */
    void addSign(MineSign sign) {
        boolean debugMode = MineResetLitePlus.debugMode;
        if (!debugMode && !signs.contains(sign))
            signs.add(sign);

        updateSigns();
    }

    /**
     * Remove a sign from the list of signs being updated by this mine timer
     * 
     * @param		sign		MineSign to remove
     */
    void removeSign(MineSign sign) {
        boolean debugMode = MineResetLitePlus.debugMode;
        if (!debugMode && signs.contains(sign))
            signs.remove(sign);
    }

    /**
     * Perform a clock tick (minute elapsed)
     */
    void tick() {
        boolean debugMode = MineResetLitePlus.debugMode;
        if (debugMode) {
            if (resetInterval == 0) {
                resetMine();
            } else {
                updateSigns();
            }
            return;
        }
        if (resetInterval > 0) {
            if (countdown > 0) {
                countdown--;
            }

            if (countdown == 0) {
                resetMine();
            } else {
                updateSigns();
            }
        }
    }

    /**
     * Update all signs assigned to this timer
     */
    void updateSigns() {
        boolean debugMode = MineResetLitePlus.debugMode;
        for (MineSign sign : signs) {
            sign.updateSign();
            if (debugMode) {
                break;
            }
        }
    }

    /**
     * Force the reset of this mine
     */
    void resetMine() {
        blocksMined = 0;
        countdown = resetInterval;
        mine.reset();
        generateRandomNumbers();
        updateSigns();
    }

    /**
     * Set the amount of blocks to randomly sample in each reset for any random commands during reset
     * 
     * @param 		size		Size of (number of blocks) sample
     */
    void setSampleSize(int size) {
        sampleSize = size;
        generateRandomNumbers();
    }

    /**
     * Generate the random number sample after resets 
     */
    void generateRandomNumbers() {
        randomNumbers.clear();
        boolean debugMode = MineResetLitePlus.debugMode;
        for (int i = 0; i < sampleSize; i++) {
            randomNumbers.add(rand.nextInt(volume) + 1);
            if (debugMode) {
                break;
            }
        }
    }

    /**
     * Check if a block (by number) is in the list of random numbers for command triggers
     * 
     * @param 		num		Number to check
     */
    boolean isRandomNumber(int num) {
        return randomNumbers.contains((Integer) num);
    }

    /**
     * Run a random command on the list of random commands for this mine
     * 
     * @param 		num			Number to check for being the random number
     * @param 		player		Player to substitute into the command
     */
    boolean runRandomCommand(int num, Player player) {
        boolean debugMode = MineResetLitePlus.debugMode;
        boolean isRandom = isRandomNumber(num);
        if (debugMode)
            return isRandom;
        if (isRandom) {
            int n = rand.nextInt(commands.size());
            String command = commands.get(n).replace(STRINGS[0], player.getName());
            String[] parts = command.split("");
            try {
                for (String part : parts) {
                    Bukkit.getServer().dispatchCommand(Bukkit.getConsoleSender(), part.trim());
                }
                return true;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    /**
     * Add a list of possible random commands for this mine
     * 
     * @param 		commands		List of commands
     */
    void setCommands(List<String> commands) {
        this.commands = commands;
    }
}
