/*
 * Base for byte-buffer message formats, whose subclasses read and write header fields, names and
 * payload stored in mDataBuffer. A static trie maps string keys to concrete subclasses.
 * createInstance builds one of them reflectively through its public byte[] constructor and returns
 * null, after logging, on any reflection failure. getUID joins the source-name hash, sequence
 * number, fragment and timestamp as hex.
 */
package com.av.comm.types;

import com.av.base.log.Log;
import com.av.base.types.TrieMap;
import com.av.comm.Connection;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

public abstract class MappedData {
	
	public static TrieMap<Class> getTrie() {
		return trie;
	}
	
	@SuppressWarnings("unchecked")
	public static <T extends MappedData> T createInstance(Class<T> clazz, byte[] buffer) {
		try {
			Constructor<T> ctor = clazz.getConstructor(byte[].class);
			return ctor.newInstance(buffer);
		} catch( NoSuchMethodException ex ) {
			Log.e(MappedData.class.getName(), "no such method error: Ctor(byte[]) for " + clazz.getName(), ex);
		} catch( InstantiationException ex ) {
			Log.e(MappedData.class.getName(), "unable to instanciate " + clazz.getName(), ex);
		} catch( IllegalAccessException ex ) {
			Log.e(MappedData.class.getName(), "unable to access constructor of " + clazz.getName(), ex);
		} catch( InvocationTargetException ex ) {
			Log.e(MappedData.class.getName(), "InvocationTargetException for " + clazz.getName(), ex);
		}
		return null;
	}
	
	/**
	 * Both transient fields are left out of Java serialization, while mDataBuffer is not.
	 */
	public transient Connection mConn;
	
	protected transient boolean mReallocatedBuffer;
	protected byte[] mDataBuffer;
	
	public abstract void init();
	public abstract int  getSize(); 
	public abstract int  getType();
	public abstract void setType(final int type);
	public abstract int  getFragment();
	public abstract void setFragment(final int nr);
	public abstract long getSeqNo();
	public abstract int  getLength();
	public abstract byte[] getBuffer();
	public abstract boolean setBuffer(byte[] buffer, boolean keyMode);
	public abstract int  getDataLength();
	public abstract int  getData(byte[] buffer, int attr, int offset);
	public abstract byte[] setData(byte[] data, int attr, int offset);
	public abstract String getSrcName();
	public abstract byte[] setSrcName(String src);
	public abstract String getDstName();
	public abstract byte[] setDstName(String dst);
	public abstract String getDataAsString();
	public abstract byte[] setDataLength(final int length);
	public abstract long getTimestamp();
	public abstract boolean isReallocatedBuffer(boolean flag);
	
	/**
	 * Each part is in hex, separated by dashes. For example, seqNo 255 and fragment 1 give
	 * "...-ff-1-...", and a negative name hash such as -1 gives "ffffffff".
	 */
	public String getUID() {
		return Integer.toHexString(getSrcName().hashCode()) + "-" + Long.toHexString(getSeqNo()) + 
			   "-" + Integer.toHexString(getFragment()) + "-" + Long.toHexString(getTimestamp());
	}
	
    /**
     * The base implementation reports VALID for every instance, and subclasses may override it
     * with a real check.
     */
    public State isValid() {
    	return State.VALID;
    }
    
	public static enum State {
		VALID, INVALID_TYPE, INVALID_SRC_LENGTH, 
		INVALID_DST_LENGTH, INVALID_DATA_LENGTH; 
	}
    
    /**
     * This initializer runs before the static block below because it appears earlier in the class,
     * so trie exists when the keys are added.
     */
    private final static TrieMap<Class> trie = new TrieMap<Class>();
	
    static {
    	trie.addString("AVMD", MappedData1.class);
    	trie.addString("AVMD0100", MappedData2.class);
    }
}
