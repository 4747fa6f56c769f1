/*
 * A FileStorage bound to one player data file, adding nothing of its own.
 */
package com.welvinia.tokenenchant.player.loader;

import java.io.File;

import com.welvinia.tokenenchant.lib.util.storage.FileStorage;

public class PlayerDataFile extends FileStorage {

    public PlayerDataFile(File file) {
        super(file);
    }
}
