/*
 * Gives each instance a numeric id and a name, and records it in a static registry keyed by a
 * class so it can be found later by id or name. The constructor registers under
 * getRegistrationClassType() and rejects an id already held under that key. Deserialization
 * registers under the runtime class instead, and readResolve swaps in the registered instance.
 * Lookups copy the set to an array under the registry lock, then scan it linearly.
 */
package com.av.base.event;

import com.av.base.exception.rt.InvalidTypeException;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.HashMap;
import java.util.HashSet;

public class EnumType implements Serializable {
	private static final long serialVersionUID = -6988755864185201569L;
	
	private static final transient HashMap<Class, HashSet<EnumType>> registry = new HashMap<Class, HashSet<EnumType>>();
	private static final transient EnumType[] EMPTY = new EnumType[0];
	
	private final int id;
	private final String name;
	
	/**
	 * Registration runs inside this superclass constructor, so an overriding
	 * getRegistrationClassType executes before subclass fields are set. On a duplicate id the
	 * exception is thrown before add, leaving the registry unchanged.
	 */
	protected EnumType(int id, String name) {
		this.id = id;
		this.name = name;
		
		Class cls = getRegistrationClassType();
		synchronized (EnumType.registry) {
			if (!registry.containsKey(cls)) EnumType.registry.put(cls, new HashSet<EnumType>());
			
			for (EnumType type : registry.get(cls)) {
				if (type.getId() == id) {
					throw new InvalidTypeException(getClass().getName() + " tried to register under " + cls.getName() + " " + name + " which is already registered as " + type.getName());
				}
			}
			
			registry.get(cls).add(this);
		}
	}
	
	protected Class getRegistrationClassType() {
		return EnumType.class;
	}
	
	private void readObject(ObjectInputStream stream) throws IOException, ClassNotFoundException {
        stream.defaultReadObject();
        synchronized (EnumType.registry) {
        	// Deserialized instances are keyed by their runtime class, not by
        	// getRegistrationClassType(). An id already in that set is not added again, and
        	// readResolve returns the instance already there.
        	if (!registry.containsKey(getClass())) EnumType.registry.put(getClass(), new HashSet<EnumType>());
        	for (EnumType type : registry.get(getClass())) {
        		if (type.getId() == id) {
        			return;
        		}
        	}
        	
        	registry.get(getClass()).add(this);
        }
	}
	
	/**
	 * readObject has just ensured an entry with this id exists under the runtime class, so this
	 * lookup finds one.
	 */
	protected Object readResolve() {
		return getById(id, getClass());
	}
	
	public int getId() {
		return id;
	}
	
	public String getName() {
		return name;
	}
	
    public static EnumType getByName(String name, Class cls) {
		for (EnumType eType : getRegisteredEnumTypes(cls)) {
			if (eType.name.equals(name)) return eType;
		}
		return null;
	}
	
	/**
	 * Uses O(n) search, keep collections small
	 */
	public static EnumType getById(int id, Class cls) {
		for (EnumType eType : getRegisteredEnumTypes(cls)) {
			if (eType.id == id) return eType; 
		}
		return null;
	}
	
	/**
	 * Returns a fresh array on each call, or the shared EMPTY for an unknown key, in HashSet
	 * order, so callers iterate without holding the lock.
	 */
	public static EnumType[] getRegisteredEnumTypes(Class cls) {
		synchronized (registry) {
			HashSet<EnumType> enumSet = registry.get(cls);
			return (enumSet == null)? EMPTY : enumSet.toArray(new EnumType[enumSet.size()]);
		}
	}
	
	@Override
	public int hashCode() {
		// Depends only on id, matching equals; id 3 gives 259 + 3 = 262.
		return 37*7 + id;
	}
	
	@Override
	public boolean equals(Object obj) {
		if (obj == null || getClass() != obj.getClass()) return false;
		EnumType other = (EnumType)obj;
		if (id == other.id) return true;
		return false;
	}
	
	@Override
	public String toString() {
		return name;
	}
}
