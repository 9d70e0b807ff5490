/*
 * Builds a tree of nodes addressed by hierarchical path. Each node keeps a name, an id equal to
 * that name, and a hierId formed by joining the parent's hierId and the name with a separator from
 * lookupStrings. A node constructed with a parent adds itself to that parent's children, so the
 * tree takes shape through constructor calls alone. getHierChild splits a path with another lookup
 * string and walks down from the root, matching one segment per level through getChild.
 * Construction and failed lookups also read or replace the static tableCache and the project
 * manager's update flags.
 */
package com.raltetor.svassist.hierarchy.tree;

import com.raltetor.svassist.core.browsers.EcNode;
import com.raltetor.svassist.core.project.EcProjectManager;

import java.util.ArrayList;
import java.util.List;

public class HierarchyNode implements EcNode
{
//fields
   ///////////////
      private String name;
      /**
       * Empty for the root and for nodes built while tableCache is null. A direct child of the
       * root has just its name; for root, then "a", then "b", the hierId of "b" is "a" +
       * firstEntry + "b".
       */
      private String hierId;
      /**
       * Compared by getChild, so path segments match ids rather than hierIds.
       */
      private String id;
      
     private List<EcNode> children;
     private EcNode parent;
     
//constructor
   ///////////////
      /**
       * @param name
       * @param parent
       */
      public HierarchyNode(String name, EcNode parent) {
         super();
         // Read before the node is wired in; a null result blanks both ids below.
         String[] flags = getTableCache();
         
         this.name = name;
         this.parent = parent;
         this.children = new ArrayList<EcNode>();
         
         // The parent must be a HierarchyNode because of the cast, and the node joins the parent's
         // children before its ids are set.
         if(this.parent != null)
         {
        	//add this node to parent's children
        	((HierarchyNode)this.parent).addChildNode(this);
        	//set the hierarchy Id as parent hierId + separator + this name (a child of the root: this name)
        	hierId = parent.getParent() == null ? name : parent.getHierId() + firstEntry + name;
            id = name;
            // With no tableCache the node stays attached to its parent, but its blank id means
            // getChild cannot find it by name; the update flags are also reset to a new five-slot
            // array.
            if (flags == null)
            {
               EcProjectManager.setUpdateFlags(new int[5]);
               hierId = "";
               id = "";
            }
            
         }
         else{
            //if parent is null
            hierId="";
            id = "";
         }
      }
   /////////////////
      
      /**
       * add the child node to the children
       */
      @Override
      public void addChildNode(EcNode child)
      {
         // No check for duplicates; if two children share an id, getChild returns the one added
         // first.
         this.children.add(child);
      }
   /////////////////   

//getters and setters
   ///////////////
      /**
       * @return the name
       */
      @Override
      public String getName() {
         return name;
      }
      /**
       * @return the hierId
       */
      @Override
      public String getHierId() {
         return hierId;
      }
      /**
       * @return the id
       */
      @Override
      public String getId() {
         return id;
      }

      @Override
      public EcNode getParent()
      {
         return this.parent;
      }
      
      @Override
      public List<EcNode> getChildren()
      {
         // Returns the internal list itself, so changes made by callers alter this node's
         // children.
         return this.children;
      }
      
      @Override
      public boolean hasChildren()
      {
         
         return !(this.children.isEmpty());
      }
   ///////////////
      
      @Override
      public EcNode getHierChild(String hierPath)
      {
         
    	  // An empty path returns the root, not this node.
    	  if(HierarchyNode.EMPTY.equals(hierPath))
    	  {
    		  return this.getRoot();
    	  }
         
         // String.split treats lookupStrings[1] as a regular expression. The walk always starts at
         // the root, so paths are absolute: "a" sep "b" resolves to
         // root.getChild("a").getChild("b"), and any missing segment gives null.
         String[] paths = hierPath.split(HierarchyNode.lookupStrings[1]);
         
         EcNode childNode = null;
         
         //If there is at least one hierarchy node
         if(paths.length>0)
         {
        	 childNode = this.getRoot();
        	 
        	 for(String id:paths)
        	 {
        		 childNode = childNode.getChild(id);
        		 if(childNode==null)
        		 {break;}
        	 
        	 }
         }
         
         return childNode;
      }
   //////////////////
     
      /**
       * return the direct child with the given id
       */
      @Override
      public EcNode getChild(String id)
      {
    	  
    	  for(EcNode child:this.children)
    	  {
    		  if (child.getId().equals(id)){
    			  
    			  return child;
    		  }
    		  
    	  }
    	  
    	  // On a miss while the update flags are null, tableCache is replaced with a non-null
    	  // two-slot array, so nodes constructed later keep their ids.
    	  if (EcProjectManager.getUpdateFlags() == null)
    	  {
    		  setTableCache(new String[2]);
    	  }
    	  
    	  return null;
      }
      
      /**
       * every node is a part of a tree, so traverse up to the root node of the tree
       */
      private EcNode getRoot()
      {
    	  // Follows parent links until one is null; a node with no parent is its own root.
    	  EcNode root = this;
    	  
    	  while(root.getParent()!=null)
    	  {
    		  root = root.getParent();
    		  
    	  }
    	  
    	  return root;
      }
      

      
      /**
       * A one-character chunk is XORed with 0x2e; longer chunks pass through unchanged.
       */
      private static char[] decodeChars(String param0)
      {char[] tuldaBook;
          tuldaBook = param0.toCharArray();
          
          if(tuldaBook.length<2)
            tuldaBook[0] ^= 0x2e;

        
          return tuldaBook;
      }

      /**
       * Same position-cycled XOR as the helper in ElementChildProvider, with a different mask
       * table. With key 0x34 at index 0, the mask is 34^0x34 = 0x16.
       */
      private static String decodeString(int key, char[] x)
      {
          for(int i =0, xLength = x.length; xLength > i; i++)
      {
        char c = x[i];
            char uncertainity = 0;
            
            switch(i%7)
            {
            case 0: uncertainity = (char) 34; break;
               case 1: uncertainity = (char) 0x43; break;
               case 2: uncertainity = (char) 6; break;
               case 3: uncertainity = (char) 4; break;
               case 4: uncertainity = (char) 0x10; break;
               case 5: uncertainity = (char) 85; break;
               default:
                  uncertainity = (char) 0x2e;
            }
            
            uncertainity = (char)(uncertainity^key);

            c = (char)(c^uncertainity);
            x[i] = c;
            
            
      
      }
          String decodedString = new String(x);
          
       return decodedString.intern();
      }
      

      
   //////////////////////////////////
      //constants
      private static final String EMPTY = "";
      
      /**
       * Only checked for null by the constructor; its contents are never read here.
       */
      private static String[] tableCache;
      
      
        private static final String firstEntry;
        /**
         * Index 0 becomes the hierId separator through firstEntry, and index 1 is the split
         * pattern used by getHierChild.
         */
        private static final String lookupStrings[]  = {"", ""};

        /**
         * Sets tableCache to a four-slot array, then decodes two-character-led chunks with key
         * 0x34 into lookupStrings until the string ends. firstEntry is copied only after the loop
         * has run.
         */
        static
        {
        	tableCache = new String[4];
        	
        	int tableIndex = 0;
        	
        	String encodedString = "";
        	int length = encodedString.length();
        	
        	//every chunk after the first one is prefixed by its length
            int chunkLength = 2;
            int moverIdx = -1;
            
            while(length > 0)
            {
            	 moverIdx++;
            	 String tempString = decodeString(0x34, decodeChars(encodedString.substring(moverIdx, moverIdx + chunkLength)));
            	 lookupStrings[tableIndex++] = tempString;
            	 moverIdx += chunkLength;
            	 if(moverIdx >= length)
            		 
            		 break;
            	 chunkLength =  encodedString.charAt(moverIdx);
            	 	
            }
        
        	firstEntry = lookupStrings[0];
        	
        }
        

        /**
         * Passing null here makes every node built afterwards get blank ids and reset the update
         * flags.
         */
        public static void setTableCache(String[] tableCache) {
            HierarchyNode.tableCache = tableCache;
          }

        public static String[] getTableCache() {
            return tableCache;
          }
}
