package com.av.base.types;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Each node holds an optional value and one child per next character. A null value means "no
 * entry", so null cannot be stored.
 */
public class TrieMap<T> { 
  private T value;
  private final HashMap<Character, TrieMap<T>> children =
      new HashMap<Character, TrieMap<T>>();
  
  public boolean hasValue() {
    return value != null;
  }
  
  public T getValue() {
    return value;
  }
  
  public T setValue(T value) {
    T old = this.value;
    this.value = value;
    return old;
  }
  
  /**
   * Returns true only when a new node was created; an empty key targets this node. An existing
   * value is kept unless replaceIfExists is set. Example: after "ab", adding "a" returns false but
   * still sets the value, since that node had none.
   */
  public boolean addString(String key, T value, boolean replaceIfExists) {    
    TrieMap<T> map = this;
    boolean childAdded = false;
    for (int i = 0, n = key.length(); i < n; ++i) {
      Character c = key.charAt(i);
      if (!map.children.containsKey(c)) {
        map.children.put(c, new TrieMap<T>());
        childAdded = true;
      }
      map = map.children.get(c);
    }
    if (map.value == null || childAdded || replaceIfExists) {
      map.value = value;
    }    
    return childAdded;
  }
  
  public boolean addString(String key, T value) {
    return addString(key, value, false);
  }
    
  /**
   * Returns this node for an empty string, and null as soon as a character has no child.
   */
  public TrieMap<T> getTrie(String str) {
    TrieMap<T> map = this;
    for (int i = 0, n = str.length(); i < n && map != null; ++i) {
      Character c = str.charAt(i);
      map = map.children.get(c);
    }
    return map;
  }
  
  public TrieMap<T> getTrie(char c) {    
    return children.get(c);
  }

  /**
   * Gets a matching prefix of <STRING>sym within this trie.
   * @param sym an arbitrary string
   * @param exactMatch if true the longest prefix of <STRING>sym that holds 
   * a value is returned, or a <CODE>null</CODE>-value if there is none; 
   * otherwise the prefix up to the first character not found in the trie 
   * is returned, or an empty string if every character was found
   * @return the matching prefix or <CODE>null</CODE>
   */
  public String getLeastMatchingPrefix(String sym, boolean exactMatch) {
    TrieMap<T> trie = this;
    // -1 means no prefix holding a value has been seen yet; 0 is the empty prefix when this node
    // has a value. Example with "a" and "abc" stored: "abx" yields "a" if exactMatch, else "ab";
    // "abc" yields "abc" or "".
    int matching = hasValue() ? 0 : -1;
    String ret = null;
    for (int i = 0, n = sym.length(); i < n; ++i) {
      trie = trie.getTrie(sym.charAt(i));
      if (trie != null) {
        if (trie.value != null) {
          matching = i + 1;
        }
      } else if (!exactMatch) {
        ret = sym.substring(0, i);
        break;
      } else {
        break;
      }             
    }
    if (ret == null) {
      if (exactMatch) {
        ret = matching >= 0 ? 
          sym.substring(0, matching) : null;
      } else {
        ret = "";
      }      
    }
    return ret;
  }
  
  /**
   * Gets each string holding a value within this trie that starts with 
   * <STRING>token.
   * @param token the prefix of the wanted strings
   * @return the list of matching strings
   */
  public ArrayList<String> getStrings(String token) {
    // token comes first if it holds a value. The rest follows HashMap order, which is unspecified.
    final ArrayList<String> ret = new ArrayList<String>();
    TrieMap<T> trie = getTrie(token);
    if (trie != null) {
      if (trie.value != null) {
        ret.add(token);
      }
      collectStrings(token, trie, ret);
    }
    return ret;
  }
  
  /**
   * Depth-first; recursion depth equals the longest remaining key length below token.
   */
  private ArrayList<String> collectStrings(String token, TrieMap<T> trie, 
    ArrayList<String> ref) {
    for (Map.Entry<Character, TrieMap<T>> child : trie.children.entrySet()) {
      String accum = token + child.getKey();      
      if (child.getValue().value != null) {
        ref.add(accum);
      }
      collectStrings(accum, child.getValue(), ref);
    }
    return ref;
  }
} // class
