/*
 * Groups signal names by a shared prefix that contains a configured protocol tag.
 * getCommonPrefixes copies the names into a Vector and reloads the underscore setting and tag list
 * through initialize. It then builds a trie of the names, collects from it the prefixes shared by
 * two or more names that contain a tag, and maps each name starting with such a prefix to its
 * prefix and tag. The static _useUnderscore and _protocolTags are shared by every method, so
 * initialize must run before findProtocolTag is used.
 */
package com.raltetor.svassist.core.utils;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

public class ProtocolUtils
{
	/**
	 * Number of child slots per trie node, one per 8-bit character code.
	 */
	public static final int ALPHABET_SIZE = 256;
	
	public static boolean _useUnderscore;
	public static List<String> _protocolTags;

	public static void initialize() {
		_useUnderscore = ProtocolsPrefs.isProtocolUnderscoreSeparator();
		_protocolTags = ProtocolsPrefs.getProtocolList();
	}
	
	/**
	 * Returns the first tag in list order that appears in key, ignoring case. With the underscore
	 * separator on, only keys ending in '_' can match, so "axi" gets no tag but "axi_" does.
	 */
	private static String findProtocolTag(String key) {
		int mode = EcCoreUtilities.getMode();
		if(key == null || key.isEmpty())
			return null;
		if(_useUnderscore && key.charAt(key.length() - 1) != '_')
			return null;
		Iterator<String> iterator = _protocolTags.iterator();
		boolean checkNext = mode != 0;
		while(true) {
			if(checkNext && !iterator.hasNext())
				return null;
			String tag = iterator.next();
			if(key.toLowerCase().contains(tag.toLowerCase())) {
				return tag;
			}
			checkNext = true;
		}
	}
	
	private static void collectPrefixes(TrieNode node, String prefix, Set<Pair<String, String>> result) {
		int mode = EcCoreUtilities.getMode();
		if(node == null)
			return;
		// Stops at branches used by only one inserted key, so a kept prefix is shared by at least
		// two names; the root's empty prefix is exempt. The count includes duplicates, so one name
		// inserted twice also passes.
		if(prefix != null && !prefix.isEmpty() && node.count <= 1)
			return;
		String tag = findProtocolTag(prefix);
		// Descent stops at the first tagged prefix on a branch, so the shortest one is recorded
		// and its longer extensions are not.
		if(tag != null) {
			result.add(new Pair<String, String>(prefix, tag));
		} else {
			int i = 0;
			boolean checkBounds = mode != 0;
			do {
				if(checkBounds && i >= ALPHABET_SIZE)
					break;
				if(node.children.get(i) != null)
					collectPrefixes(node.children.get(i), prefix + (char)i, result);
				i++;
				checkBounds = true;
			} while(true);
		}
	}

	private static void matchPrefixes(Set<Pair<String, String>> prefixes, Vector<String> strings, Map<String, Pair<String, String>> commons) {
		int mode = EcCoreUtilities.getMode();
		if(prefixes == null || prefixes.isEmpty())
			return;
		if(commons == null)
			return;
		Iterator<String> iterator = strings.iterator();
		boolean checkNext = mode != 0;
		while(true) {
			if(checkNext && !iterator.hasNext())
				return;
			checkNext = true;
			String str = iterator.next();
			if(str == null || (str.isEmpty() && mode != 0))
				continue;
			Iterator<Pair<String, String>> prefixIterator = prefixes.iterator();
			boolean checkNextPrefix = mode != 0;
		    while(true)
		    {
		        if(checkNextPrefix && !prefixIterator.hasNext())
		            break;
		        checkNextPrefix = true;
		        Pair<String, String> pair = prefixIterator.next();
		        String prefix = pair.getFirst();
		        String tag = pair.getSecond();
		        if(str.startsWith(prefix))
		        {
		            // Example: the names "axi_awaddr" and "axi_awvalid" with tag "axi" collect the
		            // prefix "axi_". Because the tag has no trailing underscore, the separator is
		            // dropped and both names map to ("axi", "axi").
		            if(_useUnderscore && tag != null && !tag.isEmpty())
		                if(tag.charAt(tag.length() - 1) != '_')
		                    prefix = prefix.substring(0, prefix.length() - 1);
		            commons.put(str, new Pair<String, String>(prefix, tag));
		            if(mode != 0)
		                break;
		        }
		    }

		}

	}

	private static void findCommonPrefixes(TrieNode node, Vector<String> strings, Map<String, Pair<String, String>> commonPrefixPairs) {
		Set<Pair<String, String>> prefixes = new HashSet<Pair<String, String>>();
		collectPrefixes(node, "", prefixes);
		matchPrefixes(prefixes, strings, commonPrefixPairs);
	}

	public static void getCommonPrefixes(Vector<String> strings, Map<String, Pair<String, String>> commonPrefixPairs) {
		int mode = EcCoreUtilities.getModeMask();
		initialize();
		TrieNode root = new TrieNode();
		Iterator<String> iterator = strings.iterator();
		boolean checkNext = mode == 0;
		while(true)
		{
		    if(checkNext && !iterator.hasNext())
		    	break;
		    checkNext = true;
		    String str = iterator.next();
		    if(str != null && (!str.isEmpty() || mode != 0))
		    	TrieNode.insertKey(root, str);
		}

		findCommonPrefixes(root, strings, commonPrefixPairs);
	}
	
	public static String[][] getCommonPrefixes(String[] str) {
		Map<String, Pair<String, String>> commonPrefixPairs = new HashMap<String, Pair<String, String>>();
		int mode = EcCoreUtilities.getModeMask();
		Vector<String> items = new Vector<String>();
		int index = 0;
		boolean checkBounds = mode == 0;
		while(true) {
			if(checkBounds && index >= str.length)
				break;
			items.add(str[index]);
			index++;
			checkBounds = true;
		}
		getCommonPrefixes(items, commonPrefixPairs);
		// When no shared tagged prefix is found, the result is null, not an empty array.
		if (commonPrefixPairs.isEmpty())
			return null;
		// There is one row per distinct name, holding the name, its prefix and its tag.
		String [][] twoDStr = new String[commonPrefixPairs.size()][3];
		int i = 0;
		Iterator<Map.Entry<String, Pair<String, String>>> iterator = commonPrefixPairs.entrySet().iterator();
		boolean checkNext = mode == 0;
		while(true) {
			if(checkNext && !iterator.hasNext())
				return twoDStr;
			Map.Entry<String, Pair<String, String>> entry = iterator.next();
			String name = entry.getKey();
			String prefix = entry.getValue().getFirst();
			String tag = entry.getValue().getSecond();
			twoDStr[i][0] = name;
			twoDStr[i][1] = prefix;
			twoDStr[i++][2] = tag;
			checkNext = true;
		}
	}
}
