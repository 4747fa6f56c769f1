/*
 * Binds a FileStore to the given player data folder, adding no behaviour of its own.
 */
package com.welvinia.tokenenchant.player.offline;

import java.io.File;

import com.welvinia.tokenenchant.internal.util.storage.FileStore;

public class PlayerDataFile extends FileStore {

	public PlayerDataFile(File playerDataFolder) {
		super(playerDataFolder);
	}

}
