/*
 * Holds an enchant's handler and level, plus deprecated name, permission, description and max
 * values kept through plain getters and setters. Only the description is used further, by the
 * method that builds a string list from it and a caller-chosen argument.
 */
package com.welvinia.tokenenchant.api;

import com.welvinia.tokenenchant.d.b.c;

import java.util.List;

public class EnchantInfo {
	
	/**
	 * Stored as given with no null check, so getHandler returns null until setHandler is called.
	 */
	private CEHandler handler;
	/**
	 * No range check; it is 0 until set.
	 */
	private int level;
	@Deprecated
	private String permissionNode;
	
	@Deprecated
	private String realName;
	@Deprecated
	private String name;
	@Deprecated
	private String description;
	/**
	 * Starts at 0, and the setter accepts any int.
	 */
	@Deprecated
	private int max;
	
	public CEHandler getHandler(){
		return handler;
	}
	
	public void setHandler(CEHandler handler){
		this.handler = handler;
	}
	
	public int getLevel() {
		return level;
	}
	
	public void setLevel(int level) {
		this.level = level;
	}
	
	@Deprecated
	public String getPermissionNode() {
		return permissionNode;
	}
	
	@Deprecated
	public void setPermissionNode(String permissionNode) {
		this.permissionNode = permissionNode;
	}

	@Deprecated
	public String getRealName() {
		return realName;
	}

	@Deprecated
	public void setRealName(String realName) {
		this.realName = realName;
	}

	@Deprecated
	public String getName() {
		return name;
	}

	@Deprecated
	public void setName(String name) {
		this.name = name;
	}

	@Deprecated
	public int getMax() {
		return max;
	}

	@Deprecated
	public void setMax(int max) {
		this.max = max;
	}
	
	@Deprecated
	public String getDescription(){
		return this.description;
	}
	
	/**
	 * Picks one varargs string, passes it with the stored description to c.b and returns that
	 * list; this class has no setter for description.
	 */
	@Deprecated
	public List<String> getLFDescription(String... args){
		// the first argument is used unless the API value is absent and no argument was given
		String fdStr = TokenEnchantAPI.b()==null ? args.length > 0 ? args[0] : "" : args[0];
		return c.b(fdStr, this.description);
	}
	
}
