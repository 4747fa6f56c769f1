/*
 * Player data file that adds nothing to DataFile beyond its constructor.
 */
package com.welvinia.tokenenchant.playerdata;

import java.io.File;

public class PlayerFile extends com.welvinia.tokenenchant.lib.core.storage.DataFile {

	public PlayerFile(File file) {
		super(file);
	}

}
