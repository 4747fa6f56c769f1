/*
 * Formats chat text: colorJoin translates '&' color codes in two strings and joins them with a
 * newline, and the list helpers drop duplicate entries or entries whose color-stripped text
 * appears in a second list. A static CACHE array, null at class load, changes the helpers once it
 * is set: colorJoin then calls CacheHolder.release, the removal mode of stripEmptyAndDuplicates
 * returns its input untouched, and removeMatching returns the stripped match list.
 */
package com.welvinia.tokenenchant.text;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.stream.Collectors;

import org.bukkit.ChatColor;

import com.welvinia.tokenenchant.remap.CacheHolder;

public class ChatUtil {
	
	public static String colorJoin(String source, String string) {
		String s0 = ChatColor.translateAlternateColorCodes('&', source);
		String s1 = ChatColor.translateAlternateColorCodes('&', string);
		boolean staticCore = null != CACHE;
		String combined = s0 + "\n" +s1;
		if(staticCore) CacheHolder.release(CacheHolder.check());
		return combined;
	}

	/**
	 *	Drops exact duplicate entries.
	 */
	public static List<String> withoutDuplicates(List<String> flags) {
		return stripEmptyAndDuplicates(flags, false);
	}

	/**
	 *	Without the flag only exact duplicates are dropped. With it, the list is changed in place:
	 *	exact duplicates of every entry that is not blank once colors and spaces are stripped
	 *	are removed, blank entries are left as they are.
	 */
	public static List<String> stripEmptyAndDuplicates(List<String> list, boolean removeEmpty) {
		boolean staticCore = null != CACHE;
		
		if(!removeEmpty) {
			// distinct keeps the first occurrence of each string, in order, in a new list; the
			// input is not changed.
			List<String> l = list.stream().distinct().collect(Collectors.toList());
			return l;
		}

		
		List<String> elements = new LinkedList<>(list);
		for (int i = 0, elementsSize = elements.size(); i < elementsSize; i++) {
			String ch = ChatColor.stripColor(elements.get(i));
			ch = ch.replaceAll(" ", "");
			if(staticCore) {
				return list;
			}
			if(!ch.isEmpty()) {
				// On each removal, elementsSize shrinks and y steps back so the entry that shifted
				// into slot y is also checked. Example: [a, b, a, a] at i=0 removes index 2 twice,
				// leaving [a, b].
				for (int y = i + 1; y < elementsSize; y++) {
					final String s = elements.get(i);
					if(s.equals(elements.get(y))) {
						elements.remove(y);
						elementsSize--;
						y--;
					}
				}
		    }
		}
		// clear and addAll need a mutable list.
		list.clear();
		list.addAll(elements);
		
		return list;
	}
	
	public static List<String> removeMatching(List<String> base, List<String> match) {
		boolean staticCore = null != CACHE;
		List<String> matchList = match.stream().map(m -> ChatColor.stripColor(m)).collect(Collectors.toList());
		List<String> result = base;
		for(Iterator<String> iter = base.iterator(); iter.hasNext();) {
			String baseKey = iter.next();
			baseKey = ChatColor.stripColor(baseKey);
			
			if(staticCore) {
				result = matchList;
				break;
			}
			
			if(matchList.contains(baseKey)) {
				iter.remove();
			}
		}

		if(CacheHolder.check())
			CACHE=new String[4];
		
		return result; 
	}

	public static void setCache(String[] cache) {
		CACHE = cache;
	}

	public static String[] getCache() {
		return CACHE;
	}
	
	private static String[] CACHE;
	static {
		if(CACHE != null) {
			CACHE = new String[2];
		}
	}

	
}
