/*
 * Holds one typed value that callers share by reference. The type field picks which of three
 * storage slots is meaningful, typed setters and getters check it, and each typed setter or getter
 * that succeeds fires a listener event. A Val with no type adopts the type of its first write; a
 * later write of another kind throws and marks the value invalid, while changeType converts the
 * held value in place. All state is guarded by the monitor of the lock field, which is also a
 * signal: with locking enabled each write re-arms it for every registered subscriber, each getter
 * releases its caller, and the next write waits in waitUnlocked until all have read. Setters and
 * getters fire WRITTEN, VALID, READ and TYPE_CHANGED outside their own synchronized blocks, while
 * LOCKED and UNLOCKED come from setLock inside them.
 */
package com.av.base.types;

import com.av.base.event.EventHandler;
import com.av.base.event.EventHandlerImpl;
import com.av.base.event.EventListener;
import com.av.base.event.EventType;
import com.av.base.exception.rt.InvalidFormatException;
import com.av.base.exception.rt.InvalidTypeException;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.lang.reflect.Field;
import java.sql.Timestamp;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;

/**
 * Value holder that can be passed around by reference.
 * 	
 * Hint: 
 * Have a look on the different set and get methods.
 * You will find setters and getters for several Java types.
 * 
 * Further you can react on the change and read state of the value using the EventListener.
 * 
 */
public class Val implements EventHandler<Val.Event, Val>, Serializable {
	
    private static final long serialVersionUID = 2972376166151162424L;

	public enum ValidState { VALID, INVALID };
	
    /**
     * Event ids carry their group in the top byte and a member number in the low three bytes: 0x01
     * for errors, 0x02 for accesses, 0x03 for state and lock changes, 0x04 for containment. The
     * group constants such as ERROR and ACCESS have their low bytes zero.
     */
    public static class Event extends EventType {
    	
        public static final int STATE = 0x03000000;
        
        public static final int ERROR   	    = 0x01000000;
        public static final int INVALID_KEY   	= 0x01000001;
        
        public static final int ACCESS      	= 0x02000000;
        public static final int WRITTEN   		= 0x02000001;
        public static final int TYPE_CHANGED 	= 0x02000003;
        public static final int READ  		    = 0x02000002;
        
        
        public static final int VALID 	        = 0x03000004;
        public static final int INVALID 	    = 0x03000005;
        
        public static final int LOCK_ON 		= 0x03000006;
        public static final int LOCK_OFF 		= 0x03000007;
        
        public static final int LOCKED 		   	= 0x03000008;
        public static final int UNLOCKED    	= 0x03000009;
        
        public static final int CONTAINMENT 	= 0x04000000;
        public static final int ADDED   		= 0x0400000A;
        public static final int REMOVED 		= 0x0400000B;
        
        private static final long serialVersionUID = 4839752733910116967L;
        
        protected Event(int id, String name) {
        	super(id, name);
        }
        
        @Override
        public Class getRegistrationClassType() {
        	 return Event.class;
        }
        
        /**
         * Clears the low 24 bits to leave the group id. WRITTEN 0x02000001 gives 0x02000000, equal
         * to ACCESS, and LOCK_ON 0x03000006 gives 0x03000000, equal to STATE.
         */
        public int getType() {
        	return getId() & (~0x00FFFFFF) ;
        }
    }
    
    /**
     * Shared event instances that every Val fires through its handler; each pairs one id constant
     * above with its printable name.
     */
    public static final Event eError         = new Event(Event.ERROR      , "ERROR");
  	public static final Event eInvalidKey    = new Event(Event.INVALID_KEY, "INVALID_KEY");
  	public static final Event eWritten       = new Event(Event.WRITTEN      , "WRITTEN");
  	public static final Event eRead          = new Event(Event.READ        , "READ");
  	public static final Event eTypeChanged   = new Event(Event.TYPE_CHANGED, "TYPE_CHANGED");
  	public static final Event eValid         = new Event(Event.VALID       , "VALID");
  	public static final Event eInvalid       = new Event(Event.INVALID     , "INVALID");
  	public static final Event eLockOn        = new Event(Event.LOCK_ON     , "LOCK_ON");
  	public static final Event eLockOff       = new Event(Event.LOCK_OFF    , "LOCK_OFF");
  	public static final Event eLocked        = new Event(Event.LOCKED      , "LOCKED");
  	public static final Event eUnlocked      = new Event(Event.UNLOCKED    , "UNLOCKED");
  	public static final Event eAdded         = new Event(Event.ADDED       , "ADDED");
  	public static final Event eRemoved       = new Event(Event.REMOVED     , "REMOVED");
    
	/**
	 * Collection of event types whose mutators return the set itself so calls can be chained;
	 * adding an event already present leaves it where it was.
	 */
	public static class EventSet {

		/**
		 * Declared as HashSet but built as LinkedHashSet, so iterator, getEvents and toString
		 * follow first-insertion order.
		 */
		private final HashSet<EventType> events = new LinkedHashSet<EventType>();
	
		public EventSet() {
		}
		
		public EventSet add(EventType event) {
			events.add(event);
			return this;
		}
		
		public EventSet add(EventSet eventSet) {
			events.addAll(eventSet.events);
			return this;
		}
		
		public EventSet remove(EventType event) {
			events.remove(event);
			return this;
		}
		
		public EventSet clear()	{
			events.clear();
			
			return this;
		}
		
		public Iterator<EventType> iterator() {
			return events.iterator();
		}
		
		/**
		 * Returns a new array each call, so later changes to the set do not show in an array
		 * already handed out.
		 */
		public EventType[] getEvents() {
			return events.toArray(new EventType[events.size()]);
		}
		
		public boolean containts(EventType event) {
			return events.contains(event);
		}
		
		public int size() {
			return events.size();
		}
		
		public boolean isEmpty() {
			return events.isEmpty();
		}
	
		/**
		 * Offsets the set's hash by 267; set hashes ignore order, so two sets that equals accepts
		 * always hash the same.
		 */
		@Override
		public int hashCode() {
		    int hash = 267;
		    hash += (events != null ? events.hashCode() : 0);
				return hash;
		}
	
		/**
		 * Equal only to an EventSet of exactly the same class with the same members; order is
		 * ignored, as Set.equals compares contents.
		 */
		@Override
		public boolean equals(Object object)
		{
			if(object == null || getClass() != object.getClass())
				return false;
			
			EventSet eventSet = (EventSet)object;
	
			if(events != eventSet.events && (events == null || !events.equals(eventSet.events)))
					return false;
			else
				return true;
		}
	
		@Override
		public String toString() {
			return events.toString();
		}
	}

    /**
     * Appears in the messages that describeAssignmentError builds for rejected writes.
     */
    private String name = "unnamed";

    // Type
    private Class type = null;
  
    // value
    private long longValue;
    /**
     * longValue holds boolean (true as -1, false as 0), char, byte, short, int and long;
     * doubleValue holds float and double; objectValue holds Timestamp, String, byte[] and Object
     * values. Which slot counts depends only on type, and the other slots keep whatever they last
     * held.
     */
    private double doubleValue;
    private Object objectValue;
    
    //Valid state, all values start as invalid until first write
    private ValidState validState = ValidState.INVALID;
  
    //write count
    private long writeCount = 0;

	/**
	 * When false, setLock changes nothing and waitUnlocked never blocks, so writes go ahead
	 * whether or not subscribers have read.
	 */
	private boolean lockingEnabled = false;
    /**
     * Serves two roles: every synchronized block in this class uses it as the monitor for all
     * fields, and its signaled state tells a writer that all pending subscribers have read.
     */
    protected final transient com.av.base.sync.Event lock = new com.av.base.sync.Event(false, true);
    /**
     * Identity hashes of registered subscribers, so one object counts once whatever its equals
     * method says.
     */
    private transient HashSet<Integer> subscriberHashes = new HashSet<Integer>();
    /**
     * Registered subscribers that have not read since the lock was last set; when a read empties
     * it, the lock is signaled again.
     */
    private transient HashSet<Integer> pendingHashes = new HashSet<Integer>();

	// ------ handle (de)serialize of this transient objects ------------------
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException, IllegalAccessException, NoSuchFieldException {
        // Must run first: it restores name, type, the three value slots, validState, writeCount
        // and lockingEnabled before the transient fields are rebuilt below.
        in.defaultReadObject();
    	
        // lock and eventHandler are final, so they are restored through reflection, looked up on
        // Val, which declares them. Default deserialization leaves transient fields null.
        Field eventField = Val.class.getDeclaredField("lock");
        eventField.setAccessible(true);
        eventField.set(this, new com.av.base.sync.Event(false, true) );
        Field handlerField = Val.class.getDeclaredField("eventHandler");
        handlerField.setAccessible(true);
        handlerField.set(this, new EventHandlerImpl<Event, Val>(Event.class));
        
        // Subscriptions and listeners are not serialized; a read copy starts with none.
        subscriberHashes = new HashSet<Integer>();
    	pendingHashes = new HashSet<Integer>();
    }
    
    /**
     * Writes only the non-transient fields, so listeners, subscribers and the signal state of the
     * lock are never written out.
     */
    private void writeObject(ObjectOutputStream out) throws IOException {
        out.defaultWriteObject();
    }
	
    /**
     * Holds the listeners added through addListener; every fire method below delegates to it.
     */
    private final transient EventHandlerImpl<Event, Val> eventHandler = new EventHandlerImpl<Event, Val>(Event.class);
	
    @Override
	public boolean addListener(EventListener<Event, Val> eventListener, Event... events)
	{
		return eventHandler.addListener(eventListener, events);
	}
	
	@Override
	public boolean removeListener(EventListener<Event, Val> eventListener, Event... events)
	{
		return eventHandler.removeListener(eventListener, events);
	}
	
	/**
	 * Every call inside this class passes failSafe as false; the flag and the result are passed
	 * straight through to the handler.
	 */
	protected boolean fireEvent(Event event, Object originator, Val source, Object param, boolean failSafe)
	{
		return eventHandler.fireEvent(event, originator, source, param, failSafe);
	}
	
	protected boolean fireEvent(Event event, Object originator, Val source, boolean failSafe)
	{
		return eventHandler.fireEvent(event, originator, source, null, failSafe);
	}
	
	/**
	 * Puts the Throwable in the same parameter slot that fireEvent uses for param.
	 */
	protected boolean fireError(Event event, Object originator, Val source, Throwable t, boolean failSafe)
	{
		return eventHandler.fireEvent(event, originator, source, t, failSafe);
	}

	/**
	 * Starts untyped: the first typed setter, or changeType, fixes the type.
	 */
	public Val() {
	}
	
	/**
	 * Fixes the type without a value: the slots keep their defaults of 0, 0.0 and null, and the
	 * Val stays INVALID until written. A setter of any other kind then throws, so new
	 * Val(int.class).setBoolean(true, s) throws InvalidTypeException.
	 */
	public Val(Class type) {
		this.type = type;
	}

	/**
	 * Class.forName cannot load primitive names, so the eight primitives are mapped first: "int"
	 * gives int.class, "java.lang.String" goes to Class.forName, and an unknown name throws
	 * ClassNotFoundException. A null name throws NullPointerException from the switch.
	 */
	public static Class getTypeByName(String str) throws ClassNotFoundException {
		Class clazz = null;
		switch (str) {
			case "boolean":    clazz = boolean.class;   	break;
			case "char":       clazz = char.class;  	break;
			case "byte":       clazz = byte.class;    	break;
			case "short":      clazz = short.class;  	break;
			case "int":        clazz = int.class;    	break;
			case "long":       clazz = long.class;     	break;
			case "float":      clazz = float.class;   	break;
			case "double":     clazz = double.class; 	break;
			default:           clazz = null;   			break;
				
		}
		
		return clazz == null ? Class.forName(str) : clazz;
	}
 
    /**
     * Returns false if the identity hash was already registered. If the lock is currently reset,
     * the newcomer also becomes pending, so the next write waits for its read as well.
     */
    public boolean registerSubcriber(Object subscriber) {
    	synchronized (lock) {
    		int hash = System.identityHashCode(subscriber);
    		
			boolean result = subscriberHashes.add(hash);
			if (result && !lock.isSignaled()) 
				pendingHashes.add(hash);
			
			return result;
		}
    }
    
    /**
     * Also drops the subscriber from the pending set; when no pending readers remain,
     * setLock(false) signals the lock and fires UNLOCKED if locking is enabled, so a write held
     * only by this subscriber can proceed. An object never registered gives false and changes
     * nothing.
     */
    public boolean unregisterSubscriber(Object subscriber) {
    	boolean result = false;
    	
    	synchronized (lock) {
    		if (subscriberHashes != null) {
    			int hash = System.identityHashCode(subscriber);
    			
    			result = subscriberHashes.remove(hash);
    			if (result) {
    				 pendingHashes.remove(hash);
    				 if (pendingHashes.isEmpty())
    				 setLock(false, subscriber);
    			}
    		}
		}
    	
		return result;
    }
    
    /**
     * Called by every getter that succeeds. Only a reader that was pending counts. The last
     * pending reader unlocks, but only while some subscriber is registered. With none registered
     * setLock(true) leaves the lock unlocked, so there is nothing to release.
     */
    private void releaseSubscriber(Object subscriber) {
    	if (lock != null) {
    		boolean removed = pendingHashes.remove(System.identityHashCode(subscriber));
    		if (removed && pendingHashes.isEmpty() && !subscriberHashes.isEmpty())
    			setLock(false, subscriber);
    	}
    }
    
    /**
     * Turning locking on signals the lock first, so the first write after enabling does not block
     * on readers marked pending before; turning it off signals it as well, so a writer looping in
     * waitUnlocked finds it signaled. LOCK_ON or LOCK_OFF is fired outside the monitor, and only
     * when the setting actually changes.
     */
    public void enableLocking(boolean enable,  Object subscriber) {
    	boolean previousLockingEnabled;
    	
    	synchronized (lock) {
			previousLockingEnabled = lockingEnabled;
			
			if (lockingEnabled) {
				lockingEnabled = enable;
				if (!lockingEnabled)
					lock.setEvent();
			} else {
				if (enable)
					lock.setEvent();
				lockingEnabled = enable;
			}
		}
    	
    	if (previousLockingEnabled != enable)
    		fireEvent(enable ? eLockOn : eLockOff, subscriber, this, false);
    }
    
    public boolean isLockingEnabled() {
    	synchronized (lock) {
    		return lockingEnabled;
		}
    }
    
	/**
	 * setLock(true) resets the event and marks every registered subscriber pending, so the next
	 * write blocks until each of them has read; with no subscriber it leaves the event signaled.
	 * setLock(false) signals the event. When locking is disabled it changes nothing, fires nothing
	 * and returns false.
	 */
	public boolean setLock(boolean setLock, Object subscriber) {
    	synchronized (lock) {
    		if (!lockingEnabled)
    			return false;
    		
    		if (setLock) {
    			if (!subscriberHashes.isEmpty()) {
    				lock.resetEvent();
    				pendingHashes.addAll(subscriberHashes);
    			}
    		} else 
    			lock.setEvent();
    	}
    	
    	// Fired even when no subscriber is registered and the lock stays signaled. When setLock is
    	// called from a setter or getter, this runs while the caller still holds the monitor,
    	// before that caller's own events.
    	fireEvent(setLock ? eLocked : eUnlocked, subscriber, this, false);
    	return true;
	}
	
	/**
	 * Called by setters that already hold the monitor; it rechecks the signal after each wake-up
	 * and returns at once when locking is off. An interrupt is rethrown as a RuntimeException
	 * carrying only the message.
	 */
	private  void waitUnlocked() {
		
		synchronized (lock) {
			if (lockingEnabled) {
				while (!lock.isSignaled()) {
					try {
						lock.waitFor();
					} catch (InterruptedException e) {
						throw new RuntimeException(e.getMessage());
					}
				}
			}	
		}
	}

	/**
	 * Compares by identity, which is exact for Class objects; a null type matches only when null
	 * is listed, and an empty list gives false.
	 */
	private static boolean matchesAnyType(Class type, Class ... classes) {
		boolean result = false;
		for (Class classType : classes) {
			if (type == classType) {
				result = true;
				break;
			}
		}
		
		return result;
	}
	
	public boolean isTypeOf(Class ... classes) {
		synchronized (lock) {
			return matchesAnyType(type, classes);
		}
	}
	
	// Converts the held value to the new type; returns true if the type changed.
	private boolean convertType(Class newType) {

		boolean typeChanged = false;

		// An unchanged type returns false and touches nothing. Otherwise the value is converted
		// below, and type is always set to newType after the branches.
		if (type != newType) {

			// The first branch handles an untyped source or any integral target; the chain after
			// it handles typed sources going to Object, float or double, String, Timestamp and
			// byte[], and for any other target only type changes.
			final boolean toIntegral = matchesAnyType(newType, boolean.class, char.class, byte.class, short.class, int.class, long.class);
			// Untyped values, and any value going to an integral type, are converted here.
			if (type == null || toIntegral) {
				Class resolvedType;
			
				// To an integral type, floats truncate toward zero (3.9 gives 3, -3.9 gives -3), a
				// Timestamp gives epoch milliseconds, String and Object text is parsed as a
				// decimal long so "12" gives 12 and "1.5" throws NumberFormatException, and byte[]
				// is refused. An untyped or already integral source keeps longValue.
				if (toIntegral) {
					if (matchesAnyType(type, float.class, double.class)) {
						longValue = (long)doubleValue;
					} else if (type == Timestamp.class) {
						longValue = ((Timestamp)objectValue).getTime();
					} else if (type == byte[].class) {
						throw new InvalidTypeException("can't convert "+type+" to "+newType);
					} else if (type == String.class || type == Object.class) {
						longValue = Long.parseLong(objectValue.toString());
					}
					
					resolvedType = null;
				} else if (matchesAnyType(newType, float.class, double.class)) {
					// Here type is always null, because typed sources reach float or double
					// through the string route further down, so doubleValue is kept as it was.
					// Likewise in the branches that follow, an untyped Val moved to Timestamp gets
					// Timestamp(0), and one moved to any other class keeps its slots.
					if (matchesAnyType(type, char.class, byte.class, short.class, int.class, long.class)) {
						doubleValue = (float)longValue;
					} else if (type == boolean.class) {
						doubleValue = longValue == 0 ? 0 : -1;
					} else if (type == Timestamp.class) {
						doubleValue = ((Timestamp)objectValue).getTime();
					} else if (type == byte[].class) {
						throw new InvalidTypeException("can't convert "+type+" to "+newType);
					} else if (type == String.class || type == Object.class) {
						doubleValue = Double.parseDouble(objectValue.toString());
					}
					
					resolvedType = null;
				} else if (matchesAnyType(newType, Timestamp.class)) {
					if (matchesAnyType(type,  float.class, double.class)) {
						objectValue = new Timestamp((long)doubleValue);
					} else if (matchesAnyType(type, boolean.class, byte.class, char.class, short.class, int.class, long.class)) {
						objectValue = new Timestamp(longValue);
					} else if (type == String.class) {
						objectValue = new Timestamp(0);
					} else {
						objectValue = new Timestamp(0);
					}
					
					resolvedType = Timestamp.class;
				} else if (newType == null) {
					resolvedType = newType;
				} else if (type == boolean.class) {
					objectValue = Boolean.valueOf(longValue == 0);
					resolvedType = Boolean.class;
				} else if (type == char.class) {
					objectValue = Character.valueOf((char)(longValue & 0xffff));
					resolvedType = Character.class;
				} else if (type == byte.class) {
					objectValue = Byte.valueOf((byte)(longValue & 0xff));
					resolvedType = Byte.class;
				} else if (type == short.class) {
					objectValue = Short.valueOf((short) (longValue & 0xffff));
					resolvedType = Short.class;
				} else if (type == int.class) {
					objectValue = Short.valueOf((short) (longValue & 0xffffffff));
					resolvedType = Integer.class;
				} else if (type == long.class) {
					objectValue = Long.valueOf(longValue);
					resolvedType = Long.class;
				} else if (type == float.class) {
					objectValue = Float.valueOf((float)doubleValue);
					resolvedType = Float.class;
				} else if (type == double.class) {
					objectValue = Double.valueOf(doubleValue);
					resolvedType = Float.class;
				} else {
					resolvedType = objectValue == null ? null : objectValue.getClass();
				}

				type = resolvedType;

			} else if (matchesAnyType(newType, Object.class)) {
				// Boxes the primitive from its slot into objectValue so getObject can return it; a
				// boolean boxes as longValue != 0, so a stored -1 gives TRUE. Sources that already
				// are objects keep objectValue as it is.
				if (type == boolean.class) {
					objectValue = Boolean.valueOf(longValue != 0);
				} else if (type == byte.class) {
					objectValue = Byte.valueOf((byte)(longValue & 0xff));
				} else if (type == char.class) {
					objectValue = Character.valueOf((char)(longValue & 0xffff));
				} else if (type == short.class) {
					objectValue = Short.valueOf((short)(longValue & 0xffff));
				} else if (type == int.class) {
					objectValue = Integer.valueOf((int)(longValue & 0xffffffff));
				} else if (type == long.class) {
					objectValue = Long.valueOf(longValue);
				} else if (type == float.class) {
					objectValue = Float.valueOf((float)doubleValue);
				} else if (type == double.class) {
					objectValue = Double.valueOf(doubleValue);
				}
			} else if (matchesAnyType(newType, float.class, double.class)) {
				// Converts through the string form. A boolean true (stored -1) gives -1.0, an int 42
				// gives 42.0 and a char its unsigned code. Text that is not a number throws
				// NumberFormatException.
				doubleValue = Double.parseDouble(matchesAnyType(type, boolean.class) ? String.valueOf((byte)(longValue & 0xff)) 
								: matchesAnyType(type, char.class) ? String.valueOf(longValue & 0xffff) : toString());

			} else if (matchesAnyType(newType, String.class)) {
				// Uses the display form of toString, read while type is still the old one, so an
				// int 42 becomes "42" and a byte[] {10, -1} becomes "0A FF".
				objectValue = this.toString();
			} else if (matchesAnyType(newType, Timestamp.class)) {
				// Numbers are taken as epoch milliseconds, so an int 42 gives 42 ms after the
				// epoch. A String must be in the yyyy-[m]m-[d]d hh:mm:ss[.f...] form that
				// Timestamp.valueOf accepts, or IllegalArgumentException is thrown; other sources
				// give Timestamp(0).
				if (matchesAnyType(type,  boolean.class, char.class, byte.class, short.class, int.class, long.class)) {
					objectValue = new Timestamp(longValue);
				} else if (matchesAnyType(type,  float.class, double.class)) {
					objectValue = new Timestamp((long)doubleValue);
				} else if (matchesAnyType(type, String.class)) {
					objectValue = Timestamp.valueOf(objectValue.toString());
				} else {
					objectValue = new Timestamp(0);
				}	

			} else if (matchesAnyType(newType, byte[].class)) {
				// Any typed source becomes an empty array; none of the old value is carried over.
				objectValue = new byte[0];
			}
				
			type = newType;
			typeChanged = true;
		}
			
		return typeChanged;
	}

	/**
	 * Converts under the monitor but does not wait for readers, count a write, change validState
	 * or re-arm the lock. TYPE_CHANGED is fired outside the monitor only when the type differed; a
	 * conversion that throws leaves type as it was.
	 */
	public boolean changeType(Class newType, Object subscriber) {
		boolean typeChanged;
		
		synchronized (lock) {
			typeChanged = convertType(newType);
		}
		
		if (typeChanged)
			fireEvent(eTypeChanged, subscriber, this, false);
		
		return typeChanged;
	}
	  
	public Class getType() {
		synchronized (lock) {
			return this.type;
		}
	}
	  
  
	/**
	 * For an Object-typed Val the class name is used, otherwise Class.toString, so an int Val
	 * reads "int" and a String Val "class java.lang.String". Example: "Val speed is a int but a
	 * boolean (value=true) was assigned by " followed by the originator's class and toString.
	 */
	private String describeAssignmentError(String typeName, Object originator) {
		Class type = getType();
		String typeString = type.toString();
		String typeNamePlusOriginator = (type == Object.class ? this.type.getName() : typeString) + 
							" but a " + typeName + " was assigned" +
							(originator == null ? "" : " by " + originator.getClass().getName() + "(" + originator.toString() + ")");
		return getClass().getSimpleName() + " " + name + " is a " + typeNamePlusOriginator;
	}
  
	private String describeReadError(String typeName) {
		return "can't return " + typeName + " since value is of " + getType() + " type";
	}
  
	public void setName(String name) {
		synchronized (lock) {
			this.name = name;
		}
	}
	
	public String getName() {
		synchronized (lock) {
			return this.name;
		}
	}

	/**
	 * Each typed setter below repeats these steps under the monitor: wait until readers release
	 * the lock, fix the type if untyped or reject another kind, store the value, count the write,
	 * mark VALID and re-arm the lock for all subscribers. A rejected write sets INVALID and throws
	 * before storing, without firing INVALID. TYPE_CHANGED, WRITTEN and VALID then fire in that
	 * order outside the monitor.
	 */
	public Val setBoolean(boolean value, Object subscriber) {
		boolean typeChanged;
		
		synchronized(lock) {  
			waitUnlocked();

			if (type == null) {
				typeChanged = convertType(boolean.class);
			} else if (type != boolean.class) {
				validState = ValidState.INVALID;
				throw new InvalidTypeException(describeAssignmentError("boolean (value=" + value + ")", subscriber));
			} else {
				typeChanged = false;
			}
		
			// True is stored as -1 and false as 0; getBoolean and toString treat any nonzero value
			// as true.
			this.longValue = value ? -1 : 0;
			this.writeCount++;
			this.validState = ValidState.VALID;
			
			setLock(true, subscriber);
		}
		
		if (typeChanged) 
			fireEvent(eTypeChanged, subscriber, this, false);
		
		fireEvent(eWritten, subscriber, this, false);
		fireEvent(eValid, subscriber, this, false);
		
		return this;
	}

	public Val setByte(byte value, Object subscriber) {
		  boolean typeChanged;
		 
		  synchronized(lock) { 
			waitUnlocked();
			  
			if (type == null) {
				typeChanged = convertType(byte.class);
			} else if (type != byte.class) {
				validState = ValidState.INVALID;
				throw new InvalidTypeException(describeAssignmentError("byte (value=" + value + ")", subscriber));
			} else {
				typeChanged = false;
			}
	
			// Stored sign-extended, so (byte)-1 is kept as -1L, and getByte masks and casts it
			// back to -1.
			this.longValue = value;
			this.writeCount++;
			this.validState = ValidState.VALID;
	
			setLock(true, subscriber);
		}
		
		if(typeChanged) 
			fireEvent(eTypeChanged, subscriber, this, false);
		
		fireEvent(eWritten, subscriber, this, false);
		fireEvent(eValid, subscriber, this, false);
		
		return this;
	}

	public Val setChar(char value, Object subscriber) {
		 boolean typeChanged;
		 
		 synchronized(lock) { 
			waitUnlocked();
			
			if (type == null) {
				typeChanged = convertType(char.class);
			} else if(type != char.class) {
				validState = ValidState.INVALID;
				throw new InvalidTypeException(describeAssignmentError("char (value=" + value + ")", subscriber));
			} else {
				typeChanged = false;
			}
	
			// The char's unsigned code is stored, so the highest char value is kept as 65535 and
			// never as a negative number.
			this.longValue = value;
			this.writeCount++;
			this.validState = ValidState.VALID;
	
			setLock(true, subscriber);
		}
		
		if (typeChanged) 
			fireEvent(eTypeChanged, subscriber, this, false);
	
		fireEvent(eWritten, subscriber, this, false);
		fireEvent(eValid, subscriber, this, false);
	
		return this;
	}
	  
	public Val setShort(short value, Object subscriber) {
		  boolean typeChanged;
		 
		  synchronized(lock) { 
			waitUnlocked();
			  
			if (type == null) {
				typeChanged = convertType(short.class);
			} else if (type != short.class) {
				validState = ValidState.INVALID;
				throw new InvalidTypeException(describeAssignmentError("short (value=" + value + ")", subscriber));
				
			} else {
				typeChanged = false;
			}
	
			this.longValue = value;
			this.writeCount++;
			this.validState = ValidState.VALID;
	
			setLock(true, subscriber);
		}
		
		  if (typeChanged) 
			 fireEvent(eTypeChanged, subscriber, this, false);
			
		  fireEvent(eWritten, subscriber, this, false);
		  fireEvent(eValid, subscriber, this, false);
		  
		  return this;
	  }
	  
	public Val setInt(int value, Object subscriber) {
		 boolean typeChanged;
		 
		 synchronized(lock) { 
			waitUnlocked();
			 
			 if (type == null) {
				typeChanged = convertType(int.class);
			 } else if (type != int.class) {
				validState = ValidState.INVALID;
				throw new InvalidTypeException(describeAssignmentError("int (value=" + value + ")", subscriber));
			 } else {
				typeChanged = false;
			 }
	
			this.longValue = value;
			this.writeCount++;
			this.validState = ValidState.VALID;
	
			setLock(true, subscriber);
		}
		
		 if(typeChanged) 
			fireEvent(eTypeChanged, subscriber, this, false);
					 
		 fireEvent(eWritten, subscriber, this, false);
		 fireEvent(eValid, subscriber, this, false);
		
		 return this;
	 }
	

	public Val setLong(long value, Object subscriber) {
		boolean typeChanged;

		synchronized(lock) { 
			waitUnlocked();
			
			if (type == null) {
				typeChanged = convertType(long.class);
			} else if (type != long.class) {
				validState = ValidState.INVALID;
				throw new InvalidTypeException(describeAssignmentError("long (value=" + value + ")", subscriber));
			} else {
				typeChanged = false;
			}
	
			this.longValue = value;
			this.writeCount++;
			this.validState = ValidState.VALID;
	
			setLock(true, subscriber);
		}
		
		if (typeChanged) 
			fireEvent(eTypeChanged, subscriber, this, false);
				
		fireEvent(eWritten, subscriber, this, false);
		fireEvent(eValid, subscriber, this, false);
			
		return this;
	} 
	 
	public Val setFloat(float value, Object subscriber) {
		 boolean typeChanged;
	
		 synchronized(lock) { 
			waitUnlocked();

			if (type == null) {
				typeChanged = convertType(float.class);
			} else if (type != float.class) {
				validState = ValidState.INVALID;
				throw new InvalidTypeException(describeAssignmentError("float (value=" + value + ")", subscriber));
			} else {
				typeChanged = false;
			}
	
			// A float widens exactly into doubleValue, so getFloat narrows it back without loss.
			this.doubleValue = value;
			this.writeCount++;
			this.validState = ValidState.VALID;
	
			setLock(true, subscriber);
		}
		
		if (typeChanged) 
			fireEvent(eTypeChanged, subscriber, this, false);
	
		fireEvent(eWritten, subscriber, this, false);
		fireEvent(eValid, subscriber, this, false);
		
		return this;
	 }
	 
	public Val setDouble(double value, Object subscriber) {
		 boolean typeChanged;

		 synchronized(lock) { 
			waitUnlocked();
			
			if (type == null) {
					typeChanged = convertType(double.class);
			} else if(type != double.class) {
				validState = ValidState.INVALID;
				throw new InvalidTypeException(describeAssignmentError("double (value=" + value + ")", subscriber));
			} else {
				typeChanged = false;
			}
	
			this.doubleValue = value;
			this.writeCount++;
			this.validState = ValidState.VALID;
	
			setLock(true, subscriber);
		}
		
		if (typeChanged) 
			fireEvent(eTypeChanged, subscriber, this, false);
		
		fireEvent(eWritten, subscriber, this, false);
		fireEvent(eValid, subscriber, this, false);
		
		return this;
	 }
	
	/**
	 * Only an untyped or Object-typed Val accepts this write, so a String-typed Val rejects even a
	 * String passed here. A null value is accepted and stored.
	 */
	public Val setObject(Object value, Object subscriber) {
		  boolean typeChanged;
		
		  synchronized(lock) { 
			waitUnlocked();
			  
			if (type == null) {
				typeChanged = convertType(Object.class); 
			} else if (type != Object.class || value != null && type != null && !type.isInstance(value)) {
				validState = ValidState.INVALID;
				throw new InvalidTypeException(describeAssignmentError("Object (value=" + value + ")", subscriber));
			} else {
				typeChanged = false;
			}
	
			this.objectValue = value;
			this.writeCount++;
			this.validState = ValidState.VALID;
	
			setLock(true, subscriber);
		}
		
		if (typeChanged) 
			fireEvent(eTypeChanged, subscriber, this, false);
			
		fireEvent(eWritten, subscriber, this, false);
		fireEvent(eValid, subscriber, this, false);
	
		return this;
	}

	public Val setString(String value, Object subscriber) {
		boolean typeChanged;
		
		synchronized(lock) { 
			waitUnlocked();
			  
			if (type == null) {
				typeChanged = convertType(String.class); 
			} else if (type != String.class) {
				validState = ValidState.INVALID;
				throw new InvalidTypeException(describeAssignmentError("String (value=" + value + ")", subscriber));
			} else {
				typeChanged = false;
			}
	
			// A null String is stored as is; getString on it then throws NullPointerException from
			// toString.
			this.objectValue = value;
			this.writeCount++;
			this.validState = ValidState.VALID;
	
			setLock(true, subscriber);
		}
		
		if (typeChanged) 
			fireEvent(eTypeChanged, subscriber, this, false);
			
		fireEvent(eWritten, subscriber, this, false);
		fireEvent(eValid, subscriber, this, false);
		
		return this;
	}

	public Val setTimestamp(Timestamp value, Object subscriber) {
		boolean typeChanged;
	
		synchronized(lock) { 
			waitUnlocked();
			
			if (type == null) {
				typeChanged = convertType(Timestamp.class); 
			} else if (type != Timestamp.class) {
				validState = ValidState.INVALID;
				throw new InvalidTypeException(describeAssignmentError("Timestamp (value=" + value + ")", subscriber));
			} else {
				typeChanged = false;
			}
	
			// Keeps the caller's Timestamp reference, so later changes the caller makes to that
			// object show through getTimestamp.
			this.objectValue = value;
			this.writeCount++;
			this.validState = ValidState.VALID;
	
			setLock(true, subscriber);
		}
		
		if (typeChanged) 
			fireEvent(eTypeChanged, subscriber, this, false);

		fireEvent(eWritten, subscriber, this, false);
		fireEvent(eValid, subscriber, this, false);
		
		return this;
	}

	/**
	 * Updates the Timestamp held in objectValue in place, so a reference earlier passed to
	 * setTimestamp or returned by getTimestamp sees the new time. A value typed without one gets a
	 * Timestamp(0) first.
	 */
	public Val setTimestampAsLong(long value, Object subscriber) {
		boolean typeChanged;
	
		synchronized(lock) { 
			waitUnlocked();
			
			if (type == null) {
				typeChanged = convertType(Timestamp.class); 
			} else if (type != Timestamp.class) {
				validState = ValidState.INVALID;
				throw new InvalidTypeException(describeAssignmentError("Timestamp (value=" + value + ")", subscriber));
			} else {
				typeChanged = false;
			}

			if (this.objectValue == null)
				this.objectValue = new Timestamp(0);
			((Timestamp)this.objectValue).setTime(value);
			this.writeCount++;
			this.validState = ValidState.VALID;
	
			setLock(true, subscriber);
		}
		
		if (typeChanged) 
			fireEvent(eTypeChanged, subscriber, this, false);

		fireEvent(eWritten, subscriber, this, false);
		fireEvent(eValid, subscriber, this, false);
		
		return this;
	}

	public Val setMemory(byte[] value, Object subscriber) {
		boolean typeChanged;
		
		synchronized(lock) { 
			waitUnlocked();
			
			if (type == null) {
				typeChanged = convertType(byte[].class); 
			} else if (type != byte[].class) {
				validState = ValidState.INVALID;
				throw new InvalidTypeException(describeAssignmentError("byte array (memory: value=" + Arrays.toString(value) + ")", subscriber));
			} else {
				typeChanged = false;
			}
	
			// Keeps the caller's array reference, and getMemory returns that same array, so edits
			// through either side change the held value.
			this.objectValue = value;
			this.writeCount++;
			this.validState = ValidState.VALID;
	
			setLock(true, subscriber);
		}
		
		if (typeChanged) 
			fireEvent(eTypeChanged, subscriber, this, false);

		fireEvent(eWritten, subscriber, this, false);
		fireEvent(eValid, subscriber, this, false);
		
		return this;
	}

	/**
	 * Copies the slot that belongs to the shared type, so the source must have exactly this Val's
	 * type, or any type if this Val is untyped; copying an int Val into a long Val throws. READ is
	 * fired on the source after the monitor is left, before this Val's own TYPE_CHANGED, WRITTEN
	 * and VALID.
	 */
	public Val setValue(Val value, Object subscriber) {
		boolean typeChanged;
	
		synchronized(lock) { 
			waitUnlocked();
			
			if(type == null) {
				typeChanged = convertType(value.type);
			} else if (type != value.type) {
				validState = ValidState.INVALID;
				throw new InvalidTypeException(describeAssignmentError(value.type.getName() + " Value (value=" + value + ")", subscriber));
			} else {
				typeChanged = false;
			}

			if (matchesAnyType(type, boolean.class, byte.class, char.class, short.class, int.class, long.class)) {
				this.longValue = value.longValue;
			} else if (matchesAnyType(type, float.class, double.class)) {
				this.doubleValue = value.doubleValue;
			} else if (matchesAnyType(type, Timestamp.class, String.class, byte[].class, Object.class)){
				this.objectValue = value.objectValue;
			} else {
				// Reached for a type with no slot rule, such as a class that changeType allowed
				// but no setter covers; unlike the mismatch above, validState is left as it was.
				throw new InvalidTypeException(describeAssignmentError("Value has invalid Type: " + this.type.getName(), subscriber));
			}

			this.writeCount++;
			this.validState = ValidState.VALID;
	
			setLock(true, subscriber);
		}
		
		value.fireEvent(eRead, subscriber, value, false);
		
		if(typeChanged) 
			fireEvent(eTypeChanged, subscriber, this, false);
		
		fireEvent(eWritten, subscriber, this, false);
		fireEvent(eValid, subscriber, this, false);
		
		return this;
	}

	/**
	 * Dispatches on the runtime class to the matching typed setter, so an Integer needs an
	 * int-typed or untyped Val and any unlisted class goes to setObject. A null object changes
	 * nothing and returns null instead of this.
	 */
	public Val set(Object object, Object subscriber) {
		Val replacedVal = this;
		
		if (object == null) {
			replacedVal = null;
		} else if (object instanceof Boolean) {
			setBoolean(((Boolean)object).booleanValue(), subscriber);
		} else if (object instanceof Byte) {
			setByte(((Byte)object).byteValue(), subscriber);
		} else if (object instanceof Character) {
			setChar(((Character)object).charValue(), subscriber);
		} else if (object instanceof Short) {
			setShort(((Short)object).shortValue(), subscriber);
		} else if (object instanceof Integer) {
			setInt(((Integer)object).intValue(), subscriber);
		} else if (object instanceof Long) {
			setLong(((Long)object).longValue(), subscriber);
		} else if (object instanceof Float) {
			setFloat(((Float)object).floatValue(), subscriber);
		} else if (object instanceof Double) {
			setDouble(((Double)object).doubleValue(), subscriber);
		} else if (object instanceof Timestamp) {
			setTimestamp((Timestamp)object, subscriber);
		} else if (object instanceof String) {
			setString((String)object, subscriber);
		} else if (object instanceof byte[]) {
			setMemory((byte[])object, subscriber);
		} else if (object instanceof Val) {
			setValue((Val)object, subscriber);
		} else {
			setObject(object, subscriber);
		}
		
		return replacedVal;
	}
  
	 /**
	  * Each getter below requires the exact stored type with no conversion, so getInt on a short
	  * Val throws. On success it releases the caller from the pending set, which can unlock the
	  * next write, and fires READ outside the monitor. Getters neither wait on the lock nor check
	  * validState, so an unwritten typed Val returns 0, 0.0 or null.
	  */
	 public boolean getBoolean(Object subscriber) {
		 boolean value;
		
		 synchronized(lock) { 
			if(type != boolean.class)
				throw new InvalidTypeException(describeReadError("boolean"));
	
			value = longValue != 0;
			releaseSubscriber(subscriber);
		}

		fireEvent(eRead, subscriber, this, false);
		
		return value;
	}
	
	public byte getByte(Object subscriber) {
		  byte value;
		  
		  synchronized(lock) { 
		
			if(this.type != byte.class)
				throw new InvalidTypeException(describeReadError("byte"));
	
			value = (byte)(longValue & 0xff);
			releaseSubscriber(subscriber);
		}
		
		fireEvent(eRead, subscriber, this, false);
		
		return value;
	  }
	  
	public char getChar(Object subscriber) {
		char value;
		synchronized(lock) { 
			
			if (type != char.class)
				throw new InvalidTypeException(describeReadError("char"));
	
			value = (char)(longValue & 0xffff);
	
			releaseSubscriber(subscriber);
		}
		
		fireEvent(eRead, subscriber, this, false);
		
		return value;
	  }
	  
	public short getShort(Object subscriber) {
		short value;
		
		synchronized(lock) { 
			if (type != short.class)
				throw new InvalidTypeException(describeReadError("short"));
	
			value = (short)(longValue & 0xffff);
			releaseSubscriber(subscriber);
		}
		
		fireEvent(eRead, subscriber, this, false);
		
		return value;
	  }
	  
	 public int getInt(Object subscriber) {

		 int value;
		
		 synchronized(lock) { 
			if (type != int.class)
				throw new InvalidTypeException(describeReadError("int"));
	
			value = (int)(longValue & 0xffffffff);
			releaseSubscriber(subscriber);
		 }
	
		 fireEvent(eRead, subscriber, this, false);
	
		 return value;
	}
	 
	 public long getLong(Object subscriber) {
		 long value;
		
		 synchronized(lock) { 
			if (type != long.class)
				throw new InvalidTypeException(describeReadError("long"));
	
			value = longValue;
			releaseSubscriber(subscriber);
		 }
		
		 fireEvent(eRead, subscriber, this, false);
		
		 return value;
	}
	 
	 public float getFloat(Object subscriber) {
		float value;
		
		synchronized(lock) { 
			if(type != float.class)
				throw new InvalidTypeException(describeReadError("float"));
			
			// Narrows the double slot back to float; values written by setFloat come back
			// unchanged.
			value = (float)doubleValue;
			releaseSubscriber(subscriber);
		}
		
		fireEvent(eRead, subscriber, this, false);
		
		return value;
	}
	 
	 public double getDouble(Object subscriber) {
		double value;
		
		synchronized(lock) { 
			if(type != double.class)
				throw new InvalidTypeException(describeReadError("double"));
			
			value = this.doubleValue;
			releaseSubscriber(subscriber);
		}
		
		fireEvent(eRead, subscriber, this, false);
		
		return value;
	 }
	 
	 public Object getObject(Object subscriber) {
		 Object value;
		
		 synchronized(lock) { 
			if(type != Object.class)
				throw new InvalidTypeException(describeReadError("Object"));
			 
			value = this.objectValue;
			releaseSubscriber(subscriber);
		 }
		
		 fireEvent(eRead, subscriber, this, false);
		
		 return value;
	 }
	 
	 public String getString(Object subscriber) {
		 String value;
		
		 synchronized(lock) { 
			if(type != String.class)
				throw new InvalidTypeException(describeReadError("String"));
		
			value = objectValue.toString();
			releaseSubscriber(subscriber);
		 }
		
		 fireEvent(eRead, subscriber, this, false);
		
		 return value;
	}
	 
	 public Timestamp getTimestamp(Object subscriber) {
		 Timestamp value;
		
		 synchronized(lock) { 
			if(type != Timestamp.class)
				throw new InvalidTypeException(describeReadError("Timestamp"));
			 
			value = (Timestamp)this.objectValue;
			releaseSubscriber(subscriber);
			}
		
			fireEvent(eRead, subscriber, this, false);
			
			return value;
	 }
	 
	 public byte[] getMemory(Object subscriber) {
		byte[] value;
		
		synchronized(lock) { 
			if(type != byte[].class)
				throw new InvalidTypeException(describeReadError("byte[] (memory)"));
	
			value = (byte[])this.objectValue;
			releaseSubscriber(subscriber);
		}
		
		fireEvent(eRead, subscriber, this, false);
		
		return value;
	 }
  
	 /**
	  * Stays constant while the value that equals compares changes, so every Val lands in the same
	  * hash bucket.
	  */
	 @Override
	 public int hashCode() {
		 return 5;
	 }
	  
	 @Override
	 public boolean equals(Object object) {
		boolean valueEquals = false;
		synchronized(lock) { 
			// Needs the same class and type, then compares only the slot that type uses. Floats
			// compare by subtraction, so 0.0 equals -0.0 and NaN never equals NaN; byte arrays
			// compare by content and other objects by equals.
			if (object != null && getClass() == object.getClass()) {
				Val val = (Val)object;
			
				if (type == val.type || type != null && type.equals(val.type)) {
					if (isTypeOf(boolean.class, byte.class, char.class, short.class, int.class, long.class)) {
						valueEquals = longValue == val.longValue;
					} else if (isTypeOf(float.class, double.class)) {
						valueEquals = doubleValue - val.doubleValue == 0;
					} else if (isTypeOf(byte[].class)) {
						valueEquals = Arrays.equals((byte[])objectValue, (byte[])val.objectValue);
					} else if (type != null) {
						valueEquals = objectValue == val.objectValue || objectValue != null && objectValue.equals(val.objectValue);
					} 
				}
			}
		}
	
		return valueEquals;
	 }
  
	  @Override
	  public String toString() {
		// Formats by type: int takes the low 32 bits, float prints at float precision so 0.1f
		// gives "0.1", objects use String.valueOf so null prints "null", and an untyped Val or any
		// other class gives "ILLEGAL".
		String str; 
		synchronized(lock) { 
	
			if (type == boolean.class) {
				str = longValue == 0 ? "false" : "true";
			} else if (type == byte.class){
				str = ""+(byte)(longValue & 0xff);
			} else if (type == char.class){
				str = ""+(char)(longValue & 0xffff);
			} else if (type == short.class) {
				str = ""+(short)(longValue & 0xffff);
			} else if (type == int.class){
				str = ""+(int)(longValue & 0xffffffffL);
			} else if (type == long.class){
				str = ""+longValue;
			} else if (type == float.class){
				str = ""+(float)doubleValue;
			} else if (type == double.class){
				str = ""+doubleValue;
			} else if (isTypeOf(Object.class, Timestamp.class, String.class)){
				str = String.valueOf(objectValue);
			} else if (type == byte[].class){
				// Bytes print as two uppercase hex digits separated by single spaces, so {10, -1}
				// gives "0A FF", the form the byte[] branch of fromString reads back; an empty
				// array gives an empty string.
				StringBuilder sb = new StringBuilder();
				byte[] dataArray = (byte[])objectValue;
				for (int i = 0; i < dataArray.length; i++) {
					if (sb.length() > 0)
						sb.append(String.format(" %02X", dataArray[i]));
					else
						sb.append(String.format("%02X", dataArray[i]));
				}
				str = sb.toString();
			} else { 
				str = "ILLEGAL";
			}
		}
		
		return str;
	  }
	 
	 /**
	  * Parses text in the form toString produces for the current type. With setterCall true the
	  * value goes through the typed setter with this as subscriber, so it waits for readers,
	  * counts the write, marks VALID and fires events; with false only the raw slot is
	  * overwritten, with no event, lock or validState change. Null or empty data returns false and
	  * changes nothing.
	  */
	 public boolean fromString(String data, boolean setterCall) {
		 boolean parsed = false;

		 synchronized(lock) { 
			 if (data != null && !data.isEmpty()) {
				 try {
					 // Boolean.parseBoolean gives true only for "true" in any letter case; any
					 // other text becomes false, not an error.
					 if (type == boolean.class) {
						 if (setterCall)
							 setBoolean(Boolean.parseBoolean(data), this);
						 else
							 longValue = Boolean.parseBoolean(data) ? -1 : 0;
					 } else if (type == byte.class) {
						 if (setterCall)
							 setByte(Byte.parseByte(data), this);
						 else
							 longValue = Byte.parseByte(data);
					 } else if (type == char.class) {
						 // Only the first character is used, so "xyz" stores 'x'.
						 if (setterCall)
							 setChar(data.charAt(0), this);
						 else
							 longValue = data.charAt(0);
					 } else if (type == short.class) {
						 if (setterCall)
							 setShort(Short.parseShort(data), this);
						 else
							 longValue = Short.parseShort(data);
					 } else if (type == int.class) {
						 if (setterCall)
							setInt(Integer.parseInt(data), this);
						 else
							 longValue = Integer.parseInt(data);
					 } else if (type == long.class) {
						 if (setterCall)
							 setLong(Long.parseLong(data), this);
						 else
							 longValue = Long.parseLong(data);
					 } else if (type == float.class) {
						 if (setterCall)
							 setFloat(Float.parseFloat(data), this);
						 else
							 doubleValue = Float.parseFloat(data);
					 } else if (type == double.class) {
						 if (setterCall)
							 setDouble(Double.parseDouble(data), this);
						 else
							 doubleValue = Double.parseDouble(data);
					 } else if (type == Timestamp.class) {
						 if (setterCall)
							 setTimestamp(Timestamp.valueOf(data), this);
						 else
							 objectValue = Timestamp.valueOf(data);
					 } else if (type == String.class) {
						 if (setterCall)
							 setString(data, this);
						 else
							 objectValue = data;
					 } else if (type == byte[].class) {
				    	// Byte count is one plus the number of spaces found every third position.
				    	// "0A FF" gives 2 bytes, 0x0A and (byte)0xFF = -1. Input of another form,
				    	// such as "A" or "0G", is reported as InvalidFormatException.
				    	if (!data.matches("\\p{XDigit}{2}( \\p{XDigit}{2})*"))
				    		throw new NumberFormatException("not hex bytes separated by spaces: " + data);
				    	int len = 0;
				    	
				    	// hex bytes separated by single spaces
				    	for (int i = 0; i+2 < data.length(); i += 3) {
				    		if (data.charAt(i+2) == ' ')
				    			len++;
				    	}
				    	
				    	len++;
				    	byte[] dataArray = new byte[len];
				        // Byte i comes from the two digits at positions i*3 and i*3+1; for "0A
				        // FF", byte 1 reads positions 3 and 4, and 15 shifted left by 4 plus 15
				        // gives 255.
				        dataArray[0] = (byte)((Character.digit(data.charAt(0), 16) << 4)	+ Character.digit(data.charAt(1), 16));
				        for (int i = 1; i < dataArray.length; i++) {
				        	dataArray[i] = (byte)((Character.digit(data.charAt(i*3), 16) << 4)	+ Character.digit(data.charAt(i*3+1), 16));
				        }
				        
						if (setterCall)
							setMemory(dataArray, this);
						else
							objectValue = dataArray;
					} 
				} catch (RuntimeException e) {
					// Any RuntimeException from parsing or from a nested setter is rethrown as
					// InvalidFormatException, with the cause's class name and message kept in the
					// text.
					throw new InvalidFormatException("can't parse string as " + type.toString() + ", reason: " + e.getClass().getName() + ", " + e.getMessage());
				}
				
				// True for any non-empty data that did not throw, except when the type is Object,
				// which has no parsing branch above.
				parsed = type != Object.class;
			 }
	 
		 }
		 
		return parsed;
	}
	 
	/**
	 * Read without taking the monitor, unlike the typed getters.
	 */
	public ValidState getValid() 
	{
		return this.validState;
	}
	
	public boolean isValid() {
		return this.validState == ValidState.VALID;
	}
	
	/**
	 * Sets the state directly and fires VALID or INVALID on every call, even when the state does
	 * not change; the stored value, writeCount and lock are left alone.
	 */
	public void setValid(ValidState newValidState, Object subscriber) 
	{
		this.validState = newValidState;
		
		fireEvent(newValidState == ValidState.VALID ? eValid : eInvalid, subscriber, Val.this, false);
	}
	
}
