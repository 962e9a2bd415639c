/*
 * Routes log calls from named loggers to Android's Log, filtered by thresholds kept per name in
 * one static trie that all instances share. setupLogSystem puts ALL at the trie root and then
 * stores each property whose value names a Level under its key; setLogLevel can add entries later.
 * Every log or isEnabled call looks up the logger's threshold through getLogLevel before comparing
 * ordinals.
 */
package com.av;

import android.util.Log;

import com.av.base.log.Level;
import com.av.base.log.Logger;
import com.av.base.types.TrieMap;

import java.util.Properties;

public class CommonLogger extends Logger{

	private static final TrieMap<Level> levelTrie = new TrieMap<Level>();
	private static final Level defaultLevel = Level.ALL;
	
	/**
	 * Level.valueOf is case-sensitive, so "WARN" becomes Level.WARN while "warn" comes back
	 * unchanged as a String and the caller's instanceof test skips it.
	 */
	private static Object parseLevel(Object str){
		if(str instanceof String){
			try{
				str = Level.valueOf(str.toString());
			}catch(IllegalArgumentException iae){}
		}
		return str;
	}//parseLevel
	
	private static boolean configured = false;
	
	public static boolean setupLogSystem(Properties props){
		levelTrie.addString("", defaultLevel);
		for(String key : props.stringPropertyNames()){
			Object val = props.get(key);
			if(val != null){
				val = parseLevel(val);
				if(val instanceof Level){
					setLogLevel(key, (Level)val);
				}
			}
		}//for key
		configured = true;
		return true;
	}//setupLogSystem
	
	@Override
	public void setLogLevel(Level level){ CommonLogger.setLogLevel(name, level); }
	public Level getLogLevel(){ return getLogLevel(name); }
	
	public static void setLogLevel(String name, Level level){
		CommonLogger.levelTrie.addString(name, level, true);
	}
	public static Level getLogLevel(String name){
		// The threshold is the value stored at the trie node for the prefix of name that
		// getLeastMatchingPrefix returns; the empty root added by setupLogSystem is a prefix of
		// every name.
		String matchName = levelTrie.getLeastMatchingPrefix(name, true);
		if(matchName == null){
			System.out.println(name);
		}
		TrieMap<Level> node = levelTrie.getTrie(matchName);
		return node.getValue();
	}//getLogLevel
	
	@Override
	public void log(Level level, Object o){
		final Level logLevel = getLogLevel();
		// A message whose ordinal is below the logger's threshold is dropped. Otherwise the chain
		// takes the first threshold it reaches, checked from FATAL down, so an ERROR message goes
		// to Log.e and anything at FATAL or above goes to Log.wtf.
		if(level.ordinal() >= logLevel.ordinal()){
			if     (level.ordinal() >= Level.FATAL.ordinal()){	Log.wtf(name, o.toString());	}
			else if(level.ordinal() >= Level.ERROR.ordinal()){	Log.e(name, o.toString());	}
			else if(level.ordinal() >= Level.WARN.ordinal()){		Log.w(name, o.toString());	}
			else if(level.ordinal() >= Level.INFO.ordinal()){		Log.i(name, o.toString());	}
			else if(level.ordinal() >= Level.DEBUG.ordinal()){	Log.d(name, o.toString());	}
			else if(level.ordinal() >= Level.TRACE.ordinal()){	Log.v(name, o.toString());	}
			else if(level.ordinal() >= Level.ALL.ordinal()){		/* below TRACE: not written */	}
		}
	}//log(Level, Object)
	
	@Override
	public void log(Level level, Object o, Throwable throwable){
		final Level logLevel = getLogLevel();
		if(level.ordinal() >= logLevel.ordinal()){
			if     (level.ordinal() >= Level.FATAL.ordinal()){	Log.wtf(name, o.toString(), throwable);	}
			else if(level.ordinal() >= Level.ERROR.ordinal()){	Log.e(name, o.toString(), throwable);	}
			else if(level.ordinal() >= Level.WARN.ordinal()){		Log.w(name, o.toString(), throwable);	}
			else if(level.ordinal() >= Level.INFO.ordinal()){		Log.i(name, o.toString(), throwable);	}
			else if(level.ordinal() >= Level.DEBUG.ordinal()){	Log.d(name, o.toString(), throwable);	}
			else if(level.ordinal() >= Level.TRACE.ordinal()){	Log.v(name, o.toString(), throwable);	}
			else if(level.ordinal() >= Level.ALL.ordinal()){		/* below TRACE: not written */	}
		}
	}//log(Level, Object, Throwable)
	
	@Override
	public boolean isEnabled(Level level){
		return level.ordinal() >= getLogLevel().ordinal();
	}
	
}//class CommonLogger
