/*
 * Trie nodes used by ProtocolUtils to find name prefixes shared by several keys. Each node starts
 * with ALPHABET_SIZE null child slots. insertKey walks one node per character, creates any missing
 * node and raises the count of each node on the path except the root.
 */
package com.raltetor.svassist.core.utils;

import java.util.Vector;

/**
 * Node of a trie over 8-bit characters; count is the number of inserted keys
 * passing through this node.
 *
 */

class TrieNode
{

	public int count = 0;
	public Vector<TrieNode> children;

	public TrieNode()
	{
		int mode = EcCoreUtilities.getModeMask();
		count = 0;
		children = new Vector<TrieNode>();
		
		boolean checkBounds = mode == 0;
		for(int i = 0; !checkBounds || i < ProtocolUtils.ALPHABET_SIZE; i++)
		{
           children.add(null);
           checkBounds = true;
		}
	}

	public static void insertKey(TrieNode root, String s)
	{
		int mode = EcCoreUtilities.getMode();
		boolean checkBounds = mode != 0;
		for(int i = 0,len = s.length(); !checkBounds || i < len; i++)
        {
            // The character is used directly as a child index, so keys must hold only codes below
            // ALPHABET_SIZE.
            char c = s.charAt(i);
            if(root.children.get(c) == null)
            {
                TrieNode node = new TrieNode();
                root.children.set(c,node);
            }
            root = root.children.get(c);
            root.count++;
            checkBounds = true;
        }
	}

}
