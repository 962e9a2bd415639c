/*
 * Holds one typed value whose kind is fixed either when it is constructed or by its first write.
 * Integral kinds and booleans go in a long slot, float and double in a double slot, and everything
 * else in an object slot. Typed setters and getters check the kind exactly under the monitor of
 * the lock field, throw InvalidTypeException on a mismatch, and fire their write and read events
 * after leaving that monitor. With locking enabled, each accepted write re-arms the lock for every
 * registered subscriber, and the next write waits in awaitUnlocked until each of them has read
 * through a getter naming itself as subject, or until the lock is released another way.
 * convertType re-types a value and moves its content between slots, while toString and fromString
 * turn the content into text and back.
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
 * This is a container for different Object types and provides a set of methods to access each of the types.
 * 
 * Following types are supported:<BR>
 * byte<BR>
 * char<BR>
 * double<BR>
 * float<BR>
 * short<BR>
 * int<BR>
 * long (32 and 64 bit)<BR>
 * Object<BR>
 * value<BR>
 * Timestamp: type is used to configure that value is holding a timestamp<BR>
 * String
 * memory (byte[] array)<BR>
 * 
 * Applications can register {@link EventListener}s to receive status
 * notification, if values have been set.
 * 
 */
public class Value implements EventHandler<Value.Event, Value>, Serializable
{
	private static final long serialVersionUID = 2972376166151162424L;

	/**
	 * VALID after each accepted typed write; INVALID initially, after a rejected write, or when
	 * set through setValid.
	 */
	public static enum ValidState
	{
		VALID,
		INVALID
	}

	/**
	 * Event ids carry a category in the top byte and a distinct number in the lower bits; the
	 * constants whose lower bits are zero are the categories themselves.
	 */
	public static class Event extends EventType
	{
		private static final long serialVersionUID = 4839752733910116967L;

		public static final int CONTAINMENT = 0x04000000;

		public static final int ACCESS = 0x02000000;
		public static final int STATE = 0x03000000;
		public static final int ERROR = 0x01000000;

		public static final int INVALID_KEY = 0x01000001;

		public static final int WRITTEN = 0x02000001;
		public static final int READ = 0x02000002;
		public static final int TYPE_CHANGED = 0x02000003;

		public static final int VALID = 0x03000004;
		public static final int INVALID = 0x03000005;
		public static final int LOCK_ON = 0x03000006;
		public static final int LOCK_OFF = 0x03000007;
		public static final int LOCKED = 0x03000008;
		public static final int UNLOCKED = 0x03000009;

		public static final int ADDED = 0x0400000A;
		public static final int REMOVED = 0x0400000B;

		protected Event(int id, String name)
		{
			super(id, name);
		}

		/**
		 * Masks off the lower 24 bits to give the category: WRITTEN 0x02000001 & 0xff000000 =
		 * 0x02000000, which is ACCESS, while INVALID_KEY gives ERROR and ADDED gives CONTAINMENT.
		 */
		public int getType()
		{
			return getId() & 0xff000000;
		}

		@Override
		public Class getRegistrationClassType()
		{
			return Event.class;
		}
	}

	/**
	 * Every Value fires these same shared instances, and listeners subscribe with them through
	 * addListener.
	 */
	public static final Event eError = new Event(Event.ERROR, "ERROR");
	public static final Event eInvalidKey = new Event(Event.INVALID_KEY, "INVALID_KEY");

	public static final Event eWritten = new Event(Event.WRITTEN, "WRITTEN");
	public static final Event eRead = new Event(Event.READ, "READ");
	public static final Event eTypeChanged = new Event(Event.TYPE_CHANGED, "TYPE_CHANGED");

	public static final Event eValid = new Event(Event.VALID, "VALID");
	public static final Event eInvalid = new Event(Event.INVALID, "INVALID");
	public static final Event eLockOn = new Event(Event.LOCK_ON, "LOCK_ON");
	public static final Event eLockOff = new Event(Event.LOCK_OFF, "LOCK_OFF");
	public static final Event eLocked = new Event(Event.LOCKED, "LOCKED");
	public static final Event eUnlocked = new Event(Event.UNLOCKED, "UNLOCKED");

	public static final Event eAdded = new Event(Event.ADDED, "ADDED");
	public static final Event eRemoved = new Event(Event.REMOVED, "REMOVED");

	/**
	 * Storage for long integer values
	 */
	private long longValue;
	/**
	 * storage for double floating point values
	 */
	private double doubleValue;
	/**
	 * Storage for all Objects, except any long integer and any floating point
	 * values.
	 */
	private Object objectValue;

	/**
	 * Used only to label mismatch messages; it plays no part in storage or equality.
	 */
	private String name = "unnamed";
	/**
	 * Null means untyped, so the first typed setter adopts its own kind through convertType; once
	 * non-null, every setter of another kind throws.
	 */
	private Class type = null;
	private ValidState validState = ValidState.INVALID;

	/**
	 * Counts accepted writes through the typed setters; fromString without the constructor flag
	 * stores directly and leaves it unchanged.
	 */
	private long writeCount = 0;
	/**
	 * Off by default, so setLock returns false and awaitUnlocked never waits until
	 * enableLocking(true) is called.
	 */
	private boolean lockingEnabled = false;
	/**
	 * Serves both as the monitor guarding all state and as the signal awaitUnlocked waits on; in
	 * setLock a signaled event means unlocked and a reset one means a write is waiting to be read.
	 */
	protected final transient com.av.base.sync.Event lock = new com.av.base.sync.Event(false, true);
	/**
	 * Subscribers are kept as System.identityHashCode values, so a getter releases a subscriber
	 * only when it is passed the same object as subject that was registered.
	 */
	private transient HashSet<Integer> subscriberIds = new HashSet<Integer>();
	/**
	 * Subscribers that have not read since the last lock; always a subset of subscriberIds, since
	 * every path adding here already holds the id there and unregistering removes it from both.
	 */
	private transient HashSet<Integer> pendingIds = new HashSet<Integer>();

	private final transient EventHandlerImpl<Event, Value> eventHandler = new EventHandlerImpl<Event, Value>(Event.class);

	public Value()
	{
		// create an empty Value with no type
	}

	/**
	 * Only records the kind; the slots keep their defaults of 0, 0.0 and null and the value stays
	 * INVALID until written. For example new Value(int.class) rejects setString with
	 * InvalidTypeException.
	 */
	public Value(Class type)
	{
		this.type = type;
	}

	/**
	 * The lock, the event handler and both subscriber sets are transient, so they are absent after
	 * defaultReadObject and are rebuilt here. A deserialized Value starts with no subscribers and
	 * no listeners.
	 */
	private void readObject(ObjectInputStream stream) throws IOException, ClassNotFoundException, IllegalAccessException, NoSuchFieldException
	{
		// Restores the non-transient fields: the three slots, name, type, validState, writeCount
		// and lockingEnabled.
		stream.defaultReadObject();
		// lock and eventHandler are final, so a plain assignment cannot restore them. Reflection
		// sets the fields on this instance instead, looked up on Value, which declares them.
		final Field lockField = Value.class.getDeclaredField("lock");
		lockField.setAccessible(true);
		lockField.set(Value.this, new com.av.base.sync.Event(false, true));
		final Field handlerField = Value.class.getDeclaredField("eventHandler");
		handlerField.setAccessible(true);
		handlerField.set(Value.this, new EventHandlerImpl<Event, Value>(Event.class));
		subscriberIds = new HashSet<Integer>();
		pendingIds = new HashSet<Integer>();
	}

	private void writeObject(ObjectOutputStream stream) throws IOException
	{
		// Writes the same non-transient fields by default serialization and skips the lock,
		// handler and subscriber sets; a non-serializable object in objectValue makes this throw
		// NotSerializableException.
		stream.defaultWriteObject();
	}

	/**
	 * Listeners live in the transient handler, so they are not carried through serialization.
	 */
	@Override
	public boolean addListener(EventListener<Event, Value> eventListener, Event... events)
	{
		return eventHandler.addListener(eventListener, events);
	}

	@Override
	public boolean removeListener(EventListener<Event, Value> eventListener, Event... events)
	{
		return eventHandler.removeListener(eventListener, events);
	}

	protected boolean fireEvent(final Event event, final Object subject, final Value object, final Object details, final boolean error)
	{
		return eventHandler.fireEvent(event, subject, object, details, error);
	}

	/**
	 * Same as the five-argument form with null details.
	 */
	protected boolean fireEvent(final Event event, final Object subject, final Value object, final boolean error)
	{
		return eventHandler.fireEvent(event, subject, object, null, error);
	}

	/**
	 * Passes the throwable as the details argument and endsListening in the error position of the
	 * handler call.
	 */
	protected boolean fireError(final Event event, final Object subject, final Value object, final Throwable e, final boolean endsListening)
	{
		return eventHandler.fireEvent(event, subject, object, e, endsListening);
	}

	/**
	 * Maps the eight primitive keywords to their Class objects because Class.forName does not
	 * resolve primitive names; any other name, such as "java.lang.String", is loaded through
	 * Class.forName, and an unknown one throws ClassNotFoundException.
	 */
	public static Class getTypeByName(String name) throws ClassNotFoundException
	{
		Class type = null;

		switch (name)
		{
		case "boolean":
			type = boolean.class;
			break;
		case "char":
			type = char.class;
			break;
		case "byte":
			type = byte.class;
			break;
		case "short":
			type = short.class;
			break;
		case "int":
			type = int.class;
			break;
		case "long":
			type = long.class;
			break;
		case "float":
			type = float.class;
			break;
		case "double":
			type = double.class;
			break;
		}
		return (type == null) ? Class.forName(name) : type;
	}

	/**
	 * Returns true only for a newly added subscriber; registering the same object twice returns
	 * false and changes nothing.
	 */
	public boolean registerSubcriber(Object subscriber)
	{
		synchronized (lock)
		{
			boolean b = false;
			final int id = System.identityHashCode(subscriber);
			// A subscriber joining while the lock is held must also read the pending write before
			// the next write may go ahead, so it is marked pending too; one joining while unlocked
			// waits for the next setLock(true) to mark it.
			if ((b = subscriberIds.add(id)) && !lock.isSignaled())
				pendingIds.add(id);
			return b;
		}
	}

	/**
	 * Returns false for an object never registered. When removing a subscriber leaves nobody
	 * pending, the lock is released so the next write need not wait for it; setLock ignores this
	 * while locking is disabled.
	 */
	public boolean unregisterSubscriber(Object subscriber)
	{
		synchronized (lock)
		{
			boolean b = false;
			if (subscriberIds != null)
			{
				final int id = System.identityHashCode(subscriber);
				if ((b = subscriberIds.remove(id)))
				{
					pendingIds.remove(id);
					if (pendingIds.isEmpty())
						setLock(false, subscriber);
				}
			}
			return b;
		}
	}

	// marks the subscriber as having read the value; unlocks once no
	// subscriber is pending any more
	private void releaseSubscriber(Object subscriber)
	{
		if (lock != null)
		{
			// Only the first read after a lock counts; further reads by the same subscriber, or
			// reads by an unregistered subject, remove nothing and change no state.
			if (pendingIds.remove(System.identityHashCode(subscriber)))
			{
				// The lock is released only by the last pending subscriber to read.
				if (pendingIds.isEmpty() && !subscriberIds.isEmpty())
					setLock(false, subscriber);
			}
		}
	}

	/**
	 * Enabling from the disabled state signals the event first, so the value starts unlocked
	 * rather than blocking the next write; disabling signals it too, leaving the value unlocked.
	 * Enabling while already enabled changes nothing.
	 */
	public void enableLocking(boolean enable, Object subject)
	{
		boolean lastState;
		synchronized (lock)
		{
			lastState = lockingEnabled;
			// if lock not yet turned on
			if (!lockingEnabled)
			{
				// if enable == true, then unlock, since lock is disabled
				if (enable)
					lock.setEvent();
				lockingEnabled = enable;
				// if it wasn't disabled, then enabling doesn't block
			}
			else
			{
				// if lock, then disabling will unlock
				lockingEnabled = enable;
				if (!lockingEnabled)
					lock.setEvent();
			}
		}
		// LOCK_ON or LOCK_OFF is fired outside the monitor and only when the flag actually
		// changed.
		if (lastState != enable)
			fireEvent(enable ? eLockOn : eLockOff, subject, this, false);
	}

	public boolean isLockingEnabled()
	{
		synchronized (lock)
		{
			return lockingEnabled;
		}
	}

	/**
	 * Returns false without firing anything while locking is disabled. Locking resets the event
	 * and marks every subscriber pending, and unlocking signals it whatever is still pending; both
	 * return true.
	 */
	public boolean setLock(boolean lock, Object subject)
	{
		synchronized (this.lock)
		{
			if (!lockingEnabled)
				return false;

			if (lock)
			{
				// A signaled lock means unlocked. awaitUnlocked waits while it is not signaled.
				// With no subscriber nobody could read and release it, so it stays unlocked.
				if (!subscriberIds.isEmpty())
				{
					this.lock.resetEvent();
					pendingIds.addAll(subscriberIds);
				}
			}
			else
				this.lock.setEvent();
		}
		// Fired for every call that got past the enabled check.
		fireEvent(lock ? eLocked : eUnlocked, subject, this, false);
		return true;
	}

	/**
	 * Every setter calls this first while holding the monitor; it returns at once when locking is
	 * disabled and otherwise loops on waitFor until the event is signaled, re-checking after each
	 * wakeup.
	 */
	private void awaitUnlocked()
	{
		synchronized (lock)
		{
			if (lockingEnabled)
				while (!lock.isSignaled())
					try
					{
						lock.waitFor();
					}
					catch (InterruptedException e)
					{
						// An interrupt becomes an unchecked RuntimeException carrying only the
						// message, so the setters need not declare InterruptedException.
						throw new RuntimeException(e.getMessage());
					}
		}
	}

	/**
	 * Compares Class objects by identity, which matches exact classes only:
	 * matchesAnyType(Integer.class, Number.class) is false. A null type matches only a null entry,
	 * and an empty list gives false.
	 */
	private static boolean matchesAnyType(Class type, Class... types)
	{
		boolean match = false;
		for (final Class t : types)
			if (type == t)
			{
				match = true;
				break;
			}
		return match;
	}

	/**
	 * The same exact-class test against this value's type, read under the monitor.
	 */
	public boolean isTypeOf(Class... types)
	{
		synchronized (lock)
		{
			return matchesAnyType(type, types);
		}
	}

	/**
	 * Returns false and changes nothing when the type is already the target; otherwise moves
	 * content between slots as far as the branches handle it, sets the type to the target and
	 * returns true. A byte[] turned numeric throws InvalidTypeException, and String or Object
	 * content that does not parse lets the parser's exception through.
	 */
	private boolean convertType(Class to)
	{
		boolean modified = false;
		if (type != to)
		{
			// Boolean and char count as integral targets here, so they take the longValue path.
			final boolean toIntegral = matchesAnyType(to, boolean.class, char.class, byte.class, short.class, int.class, long.class);
			// if value is un-typed, or an integral type is requested
			if (type == null || toIntegral)
			{
				if (toIntegral)
				{
					// Integral targets read from the source slot. Double 3.9 gives longValue 3 by
					// truncation, and a Timestamp gives its epoch milliseconds; integral sources
					// keep longValue as it is, so int 7 becomes long 7 with no change to the slot.
					if (matchesAnyType(type, float.class, double.class))
						longValue = (long) doubleValue;
					else if (type == Timestamp.class)
						longValue = ((Timestamp) objectValue).getTime();
					else if (type == byte[].class)
						throw new InvalidTypeException("can't convert " + type + " to " + to);
					// String and Object values are parsed from their string
					// form
					else if (type == String.class || type == Object.class)
						longValue = Long.parseLong(objectValue.toString());
					// The interim null is overwritten by the final assignment of the target type
					// further down.
					type = null;
				}
				else if (matchesAnyType(to, float.class, double.class))
				{
					// Integral sources pass through a float cast, so int 5 gives 5.0; a boolean
					// becomes 0.0 or -1.0, matching the -1 stored for true.
					if (matchesAnyType(type, char.class, byte.class, short.class, int.class, long.class))
						doubleValue = (float) longValue;
					else if (type == boolean.class)
						doubleValue = longValue == 0 ? 0 : -1;
					else if (type == Timestamp.class)
						doubleValue = ((Timestamp) objectValue).getTime();
					else if (type == byte[].class)
						throw new InvalidTypeException("can't convert " + type + " to " + to);
					// String and Object values are parsed from their string
					// form
					else if (type == String.class || type == Object.class)
						doubleValue = Double.parseDouble(objectValue.toString());
					type = null;
				}
				else if (matchesAnyType(to, Timestamp.class))
				{
					// On this path the type is null, so the final else applies and an untyped
					// value starts at epoch time 0.
					if (matchesAnyType(type, float.class, double.class))
						objectValue = new Timestamp((long) doubleValue);
					else if (matchesAnyType(type, boolean.class, byte.class, char.class, short.class, int.class, long.class))
						objectValue = new Timestamp(longValue);
					else if (type == String.class)
						objectValue = new Timestamp(0);
					// any other type starts with an epoch timestamp
					else
						objectValue = new Timestamp(0);
					type = Timestamp.class;
				}
				else if (to == null)
				{
					type = null;
				}
				// boolean is a special case, because 0 is false and anything
				// else is true
				else if (type == boolean.class)
				{
					objectValue = longValue == 0;
					type = Boolean.class;
				}
				else if (type == char.class)
				{
					objectValue = (char) (longValue & 0xffff);
					type = Character.class;
				}
				else if (type == byte.class)
				{
					objectValue = (byte) (longValue & 0xff);
					type = Byte.class;
				}
				else if (type == short.class)
				{
					objectValue = (short) (longValue & 0xffff);
					type = Short.class;
				}
				else if (type == int.class)
				{
					objectValue = (short) (longValue & 0xffffffff);
					type = Integer.class;
				}
				else if (type == long.class)
				{
					objectValue = longValue;
					type = Long.class;
				}
				else if (type == float.class)
				{
					objectValue = (float) doubleValue;
					type = Float.class;
				}
				else if (type == double.class)
				{
					objectValue = doubleValue;
					type = Float.class;
				}
				else
					type = (objectValue == null) ? null : objectValue.getClass();
			}
			// value is not null and not un-typed, and a Any-Object type is
			// requested
			else if (matchesAnyType(to, Object.class))
			{
				// Boxes the slot content so the value can be read with getObject afterwards. Int
				// 42 becomes Integer 42, a boolean becomes Boolean true for any non-zero slot, and
				// reference content is kept as it is.
				if (type == boolean.class)
					objectValue = (longValue != 0);
				else if (type == byte.class)
					objectValue = (byte) (longValue & 0xff);
				else if (type == char.class)
					objectValue = (char) (longValue & 0xffff);
				else if (type == short.class)
					objectValue = (short) (longValue & 0xffff);
				else if (type == int.class)
					objectValue = (int) (longValue & 0xffffffff);
				else if (type == long.class)
					objectValue = longValue;
				else if (type == float.class)
					objectValue = (float) doubleValue;
				else if (type == double.class)
					objectValue = doubleValue;
			}
			// value is not null and not un-typed, and the Floating Point type
			// is being converted to by using the Double class instance
			else if (matchesAnyType(to, float.class, double.class))
			{
				// boolean converts to -1.0 or 0.0
				final String s = matchesAnyType(type, boolean.class) ? ((longValue & 0xff) != 0 ? "-1.0" : "0.0")
				// a char converts as its unsigned code
						: matchesAnyType(type, char.class) ? Long.toString(longValue & 0xffff)
						// use string conversion
								: toString();
				// Sources go through text. Boolean 0 or -1 becomes "0.0" or "-1.0", char 'A'
				// becomes "65" and so 65.0, int 5 becomes "5" and 5.0, and String "2.5" becomes
				// 2.5; text that is not a number throws NumberFormatException. The object slot is
				// left as it was.
				doubleValue = Double.parseDouble(s);
			}
			// if String conversion and type should not be Object, then convert
			// to String
			else if (matchesAnyType(to, String.class))
				objectValue = toString();
			// a Timestamp is built from the current value
			else if (matchesAnyType(to, Timestamp.class))
			{
				// Integral content is taken as epoch milliseconds and float or double content is
				// truncated to milliseconds. A String is parsed as a date through the static parse
				// inherited from java.util.Date, and any other kind becomes epoch 0.
				if (matchesAnyType(type, boolean.class, char.class, byte.class, short.class, int.class, long.class))
					objectValue = new Timestamp(longValue);
				else if (matchesAnyType(type, float.class, double.class))
					objectValue = new Timestamp((long) doubleValue);
				// strings are parsed as a date
				else if (matchesAnyType(type, String.class))
					objectValue = new Timestamp(Timestamp.parse(objectValue.toString()));
				else
					objectValue = new Timestamp(0);
			}
			// a byte[] starts as an empty array
			else if (matchesAnyType(to, byte[].class))
				objectValue = new byte[0];
			// Every branch ends here, so the type becomes the target even when no branch moved any
			// content, as for a target class the chain does not list.
			type = to;
			modified = true;
		}
		return modified;
	}

	/**
	 * Conversion runs under the monitor; TYPE_CHANGED is fired outside it and only when the type
	 * actually changed, and an exception from convertType ends the call before any event.
	 */
	public boolean changeType(Class to, Object subject)
	{
		boolean hasChanged = false;
		synchronized (lock)
		{
			hasChanged = convertType(to);
		}
		if (hasChanged)
			fireEvent(eTypeChanged, subject, this, false);
		return hasChanged;
	}

	public Class getType()
	{
		synchronized (lock)
		{
			return type;
		}
	}

	/**
	 * Builds for example "Value speed is a int but a String (value=x) was assigned by " followed
	 * by the subject's class name and its text in parentheses. A primitive type prints as its
	 * keyword and a class as "class " plus its name, except Object, which prints by name alone.
	 */
	private String typeMismatchMessage(String setType, Object subject)
	{
		final Class t = getType();
		final String className = t.toString();
		return getClass().getSimpleName() + " " + name + " is a " + (t == Object.class ? type.getName() : className) + " but a " + setType
				+ " was assigned" + (subject == null ? "" : " by " + subject.getClass().getName() + "(" + subject.toString() + ")");
	}

	/**
	 * Gives for example "can't return long since value is of int type"; a reference type prints as
	 * "class " plus its name.
	 */
	private String cantReturnMessage(String requestedType)
	{
		return "can't return " + requestedType + " since value is of " + getType() + " type";
	}

	public void setName(String name)
	{
		synchronized (lock)
		{
			this.name = name;
		}
	}

	public String getName()
	{
		synchronized (lock)
		{
			return name;
		}
	}

	/**
	 * An untyped value becomes boolean on the first call, and true is stored as -1 and false as 0.
	 * Like every typed setter, it waits for the lock and rejects another kind by marking the value
	 * INVALID and throwing. It then counts the write, marks it VALID and re-arms the lock, and
	 * finally fires TYPE_CHANGED (only on adoption), WRITTEN and VALID outside the monitor.
	 */
	public Value setBoolean(boolean b, Object subject)
	{
		boolean typeChanged = false;
		synchronized (lock)
		{
			// Waiting comes before the type check, so a mismatched write may still wait for
			// subscribers before it throws.
			awaitUnlocked();
			if (type == null)
				typeChanged = convertType(boolean.class);
			else if (type != boolean.class)
			{
				validState = ValidState.INVALID;
				throw new InvalidTypeException(typeMismatchMessage("boolean (value=" + b + ")", subject));
			}
			longValue = b ? -1L : 0;
			++writeCount;
			validState = ValidState.VALID;
			// When locking is enabled, LOCKED is fired here, before WRITTEN and VALID; with no
			// subscribers the event stays signaled.
			setLock(true, subject);
		}
		if (typeChanged)
			fireEvent(eTypeChanged, subject, this, false);
		fireEvent(eWritten, subject, this, false);
		fireEvent(eValid, subject, this, false);
		return this;
	}

	/**
	 * Sign-extends the byte into the long slot, so (byte) -1 is stored as -1 and getByte masks it
	 * back.
	 */
	public Value setByte(byte b, Object subject)
	{
		boolean typeChanged = false;
		synchronized (lock)
		{
			awaitUnlocked();
			if (type == null)
				typeChanged = convertType(byte.class);
			else if (type != byte.class)
			{
				validState = ValidState.INVALID;
				throw new InvalidTypeException(typeMismatchMessage("byte (value=" + b + ")", subject));
			}
			longValue = b;
			++writeCount;
			validState = ValidState.VALID;
			setLock(true, subject);
		}
		if (typeChanged)
			fireEvent(eTypeChanged, subject, this, false);
		fireEvent(eWritten, subject, this, false);
		fireEvent(eValid, subject, this, false);
		return this;
	}

	/**
	 * Stores the UTF-16 code unit unsigned, for example 'A' as 65.
	 */
	public Value setChar(char ch, Object subject)
	{
		boolean typeChanged = false;
		synchronized (lock)
		{
			awaitUnlocked();
			if (type == null)
				typeChanged = convertType(char.class);
			else if (type != char.class)
			{
				validState = ValidState.INVALID;
				throw new InvalidTypeException(typeMismatchMessage("char (value=" + ch + ")", subject));
			}
			longValue = ch;
			++writeCount;
			validState = ValidState.VALID;
			setLock(true, subject);
		}
		if (typeChanged)
			fireEvent(eTypeChanged, subject, this, false);
		fireEvent(eWritten, subject, this, false);
		fireEvent(eValid, subject, this, false);
		return this;
	}

	/**
	 * Stored sign-extended and read back by masking the low 16 bits.
	 */
	public Value setShort(short s, Object subject)
	{
		boolean typeChanged = false;
		synchronized (lock)
		{
			awaitUnlocked();
			if (type == null)
				typeChanged = convertType(short.class);
			else if (type != short.class)
			{
				validState = ValidState.INVALID;
				throw new InvalidTypeException(typeMismatchMessage("short (value=" + s + ")", subject));
			}
			longValue = s;
			++writeCount;
			validState = ValidState.VALID;
			setLock(true, subject);
		}
		if (typeChanged)
			fireEvent(eTypeChanged, subject, this, false);
		fireEvent(eWritten, subject, this, false);
		fireEvent(eValid, subject, this, false);
		return this;
	}

	public Value setInt(int i, Object subject)
	{
		boolean typeChanged = false;
		synchronized (lock)
		{
			awaitUnlocked();
			if (type == null)
				typeChanged = convertType(int.class);
			else if (type != int.class)
			{
				validState = ValidState.INVALID;
				throw new InvalidTypeException(typeMismatchMessage("int (value=" + i + ")", subject));
			}
			longValue = i;
			++writeCount;
			validState = ValidState.VALID;
			setLock(true, subject);
		}
		if (typeChanged)
			fireEvent(eTypeChanged, subject, this, false);
		fireEvent(eWritten, subject, this, false);
		fireEvent(eValid, subject, this, false);
		return this;
	}

	/**
	 * Uses the whole 64-bit slot, so reading needs no masking.
	 */
	public Value setLong(long l, Object subject)
	{
		boolean typeChanged = false;
		synchronized (lock)
		{
			awaitUnlocked();
			if (type == null)
				typeChanged = convertType(long.class);
			else if (type != long.class)
			{
				validState = ValidState.INVALID;
				throw new InvalidTypeException(typeMismatchMessage("long (value=" + l + ")", subject));
			}
			longValue = l;
			++writeCount;
			validState = ValidState.VALID;
			setLock(true, subject);
		}
		if (typeChanged)
			fireEvent(eTypeChanged, subject, this, false);
		fireEvent(eWritten, subject, this, false);
		fireEvent(eValid, subject, this, false);
		return this;
	}

	/**
	 * The float widens exactly into the double slot and getFloat narrows it back.
	 */
	public Value setFloat(float f, Object subject)
	{
		boolean typeChanged = false;
		synchronized (lock)
		{
			awaitUnlocked();
			if (type == null)
				typeChanged = convertType(float.class);
			else if (type != float.class)
			{
				validState = ValidState.INVALID;
				throw new InvalidTypeException(typeMismatchMessage("float (value=" + f + ")", subject));
			}
			doubleValue = f;
			++writeCount;
			validState = ValidState.VALID;
			setLock(true, subject);
		}
		if (typeChanged)
			fireEvent(eTypeChanged, subject, this, false);
		fireEvent(eWritten, subject, this, false);
		fireEvent(eValid, subject, this, false);
		return this;
	}

	public Value setDouble(double d, Object subject)
	{
		boolean typeChanged = false;
		synchronized (lock)
		{
			awaitUnlocked();
			if (type == null)
				typeChanged = convertType(double.class);
			else if (type != double.class)
			{
				validState = ValidState.INVALID;
				throw new InvalidTypeException(typeMismatchMessage("double (value=" + d + ")", subject));
			}
			doubleValue = d;
			++writeCount;
			validState = ValidState.VALID;
			setLock(true, subject);
		}
		if (typeChanged)
			fireEvent(eTypeChanged, subject, this, false);
		fireEvent(eWritten, subject, this, false);
		fireEvent(eValid, subject, this, false);
		return this;
	}

	/**
	 * An untyped value adopts the runtime class of a non-null argument, so a java.util.Date makes
	 * the type Date, while null cannot type it and is rejected. A typed value accepts null or any
	 * instance of its type, subclasses included, so a Number-typed value takes an Integer.
	 * Primitive types reject every call, since no primitive class is assignable to Object.
	 */
	public Value setObject(Object o, Object subject)
	{
		boolean typeChanged = false;
		synchronized (lock)
		{
			awaitUnlocked();
			if (type == null && o != null)
				typeChanged = convertType(o.getClass());
			else if (type == null || !Object.class.isAssignableFrom(type) || o != null && !type.isInstance(o))
			{
				validState = ValidState.INVALID;
				throw new InvalidTypeException(typeMismatchMessage("Object (value=" + o + ")", subject));
			}
			objectValue = o;
			++writeCount;
			validState = ValidState.VALID;
			setLock(true, subject);
		}
		if (typeChanged)
			fireEvent(eTypeChanged, subject, this, false);
		fireEvent(eWritten, subject, this, false);
		fireEvent(eValid, subject, this, false);
		return this;
	}

	/**
	 * An untyped value becomes String; null is accepted and stored.
	 */
	public Value setString(String s, Object subject)
	{
		boolean typeChanged = false;
		synchronized (lock)
		{
			awaitUnlocked();
			if (type == null)
				typeChanged = convertType(String.class);
			else if (type != String.class)
			{
				validState = ValidState.INVALID;
				throw new InvalidTypeException(typeMismatchMessage("String (value=" + s + ")", subject));
			}
			objectValue = s;
			++writeCount;
			validState = ValidState.VALID;
			setLock(true, subject);
		}
		if (typeChanged)
			fireEvent(eTypeChanged, subject, this, false);
		fireEvent(eWritten, subject, this, false);
		fireEvent(eValid, subject, this, false);
		return this;
	}

	/**
	 * Stores the caller's Timestamp reference, so later changes to that object through either side
	 * show on both.
	 */
	public Value setTimestamp(Timestamp ts, Object subject)
	{
		boolean typeChanged = false;
		synchronized (lock)
		{
			awaitUnlocked();
			if (type == null)
				typeChanged = convertType(Timestamp.class);
			else if (type != Timestamp.class)
			{
				validState = ValidState.INVALID;
				throw new InvalidTypeException(typeMismatchMessage("Timestamp (value=" + ts + ")", subject));
			}
			objectValue = ts;
			++writeCount;
			validState = ValidState.VALID;
			setLock(true, subject);
		}
		if (typeChanged)
			fireEvent(eTypeChanged, subject, this, false);
		fireEvent(eWritten, subject, this, false);
		fireEvent(eValid, subject, this, false);
		return this;
	}

	/**
	 * Shares the waiting, type check, counting, lock and events of setTimestamp, taking epoch
	 * milliseconds instead of an object.
	 */
	public Value setTimestampAsLong(long ts, Object subject)
	{
		boolean typeChanged = false;
		synchronized (lock)
		{
			awaitUnlocked();
			if (type == null)
				typeChanged = convertType(Timestamp.class);
			else if (type != Timestamp.class)
			{
				validState = ValidState.INVALID;
				throw new InvalidTypeException(typeMismatchMessage("Timestamp (value=" + ts + ")", subject));
			}
			// The existing Timestamp is changed in place, so a reference returned earlier by
			// getTimestamp sees the new time. On an untyped value, convertType has just created a
			// Timestamp(0) to mutate; a value typed without one gets a Timestamp(0) here.
			if (objectValue == null)
				objectValue = new Timestamp(0);
			((Timestamp) objectValue).setTime(ts);
			++writeCount;
			validState = ValidState.VALID;
			setLock(true, subject);
		}
		if (typeChanged)
			fireEvent(eTypeChanged, subject, this, false);
		fireEvent(eWritten, subject, this, false);
		fireEvent(eValid, subject, this, false);
		return this;
	}

	/**
	 * Stores the caller's array without copying, so later changes to it by the caller show in
	 * getMemory and toString.
	 */
	public Value setMemory(byte[] m, Object subject)
	{
		boolean typeChanged = false;
		synchronized (lock)
		{
			awaitUnlocked();
			if (type == null)
				typeChanged = convertType(byte[].class);
			else if (type != byte[].class)
			{
				validState = ValidState.INVALID;
				throw new InvalidTypeException(typeMismatchMessage("byte array (memory: value=" + Arrays.toString(m) + ")", subject));
			}
			objectValue = m;
			++writeCount;
			validState = ValidState.VALID;
			setLock(true, subject);
		}
		if (typeChanged)
			fireEvent(eTypeChanged, subject, this, false);
		fireEvent(eWritten, subject, this, false);
		fireEvent(eValid, subject, this, false);
		return this;
	}

	/**
	 * Copies another value's kind and content: an untyped target adopts v's type, and a typed one
	 * must match it exactly. Integral kinds copy longValue, float and double copy doubleValue, and
	 * any other kind shares v's object reference.
	 */
	public Value setValue(Value v, Object subject)
	{
		boolean typeChanged = false;
		synchronized (lock)
		{
			awaitUnlocked();
			if (type == null)
				typeChanged = convertType(v.type);
			else if (type != v.type)
			{
				validState = ValidState.INVALID;
				throw new InvalidTypeException(typeMismatchMessage(v.type.getName() + " Value (value=" + v + ")", subject));
			}

			if (type == null || matchesAnyType(type, boolean.class, byte.class, char.class, short.class, int.class, long.class))
				longValue = v.longValue;
			else if (matchesAnyType(type, float.class, double.class))
				doubleValue = v.doubleValue;
			else if (isTypeOf(type, Timestamp.class, String.class, byte[].class, Object.class))
				objectValue = v.objectValue;
			else
				throw new InvalidTypeException(typeMismatchMessage("Value has invalid Type: " + type.getName(), subject));
			++writeCount;
			validState = ValidState.VALID;
			setLock(true, subject);
		}
		// v is told it was read, with v as the event object, after this value's monitor is
		// released; v's subscribers are not released by this read.
		v.fireEvent(eRead, subject, v, false);
		if (typeChanged)
			fireEvent(eTypeChanged, subject, this, false);
		fireEvent(eWritten, subject, this, false);
		fireEvent(eValid, subject, this, false);
		return this;
	}

	/**
	 * Dispatches on the runtime class to the matching typed setter, so a boxed Integer writes an
	 * int and another Value is copied through setValue, while unlisted classes go to setObject.
	 * Returns this, or null for a null argument, which leaves the value untouched.
	 */
	public Value set(Object obj, Object subject)
	{
		Value v = this;
		if (obj == null)
			v = null;
		else if (obj instanceof Boolean)
			v.setBoolean(((Boolean) obj).booleanValue(), subject);
		else if (obj instanceof Byte)
			v.setByte(((Byte) obj).byteValue(), subject);
		else if (obj instanceof Character)
			v.setChar(((Character) obj).charValue(), subject);
		else if (obj instanceof Short)
			v.setShort(((Short) obj).shortValue(), subject);
		else if (obj instanceof Integer)
			v.setInt(((Integer) obj).intValue(), subject);
		else if (obj instanceof Long)
			v.setLong(((Long) obj).longValue(), subject);
		else if (obj instanceof Float)
			v.setFloat(((Float) obj).floatValue(), subject);
		else if (obj instanceof Double)
			v.setDouble(((Double) obj).doubleValue(), subject);
		else if (obj instanceof Timestamp)
			v.setTimestamp((Timestamp) obj, subject);
		else if (obj instanceof String)
			v.setString((String) obj, subject);
		else if (obj instanceof byte[])
			v.setMemory((byte[]) obj, subject);
		else if (obj instanceof Value)
			v.setValue((Value) obj, subject);
		else
			v.setObject(obj, subject);

		return v;
	}

	/**
	 * Like every getter, checks the exact type, reads under the monitor, releases the subject if
	 * it is a pending subscriber and fires READ outside the monitor; a mismatch throws before
	 * anything is released. Any non-zero slot reads as true.
	 */
	public boolean getBoolean(Object subject)
	{
		boolean b = false;
		synchronized (lock)
		{
			if (type != boolean.class)
				throw new InvalidTypeException(cantReturnMessage("boolean"));
			b = longValue != 0;
			releaseSubscriber(subject);
		}
		fireEvent(eRead, subject, this, false);
		return b;
	}

	public byte getByte(Object subject)
	{
		byte b = 0;
		synchronized (lock)
		{
			if (type != byte.class)
				throw new InvalidTypeException(cantReturnMessage("byte"));
			// Masking the low byte and casting gives back the stored value: -1 is 0xff after the
			// mask and (byte) 0xff is -1.
			b = (byte) (longValue & 0xff);
			releaseSubscriber(subject);
		}
		fireEvent(eRead, subject, this, false);
		return b;
	}

	public char getChar(Object subject)
	{
		char ch = 0;
		synchronized (lock)
		{
			if (type != char.class)
				throw new InvalidTypeException(cantReturnMessage("char"));
			// char is unsigned, so the low 16 bits read back as stored.
			ch = (char) (longValue & 0xffff);
			releaseSubscriber(subject);
		}
		fireEvent(eRead, subject, this, false);
		return ch;
	}

	public short getShort(Object subject)
	{
		short s = 0;
		synchronized (lock)
		{
			if (type != short.class)
				throw new InvalidTypeException(cantReturnMessage("short"));
			s = (short) (longValue & 0xffff);
			releaseSubscriber(subject);
		}
		fireEvent(eRead, subject, this, false);
		return s;
	}

	public int getInt(Object subject)
	{
		int i = 0;
		synchronized (lock)
		{
			if (type != int.class)
				throw new InvalidTypeException(cantReturnMessage("int"));
			// 0xffffffff is the int -1, which widens to a long with all 64 bits set, so the mask
			// keeps every bit and the (int) cast alone keeps the low 32.
			i = (int) (longValue & 0xffffffff);
			releaseSubscriber(subject);
		}
		fireEvent(eRead, subject, this, false);
		return i;
	}

	public long getLong(Object subject)
	{
		long l = 0;
		synchronized (lock)
		{
			if (type != long.class)
				throw new InvalidTypeException(cantReturnMessage("long"));
			l = longValue;
			releaseSubscriber(subject);
		}
		fireEvent(eRead, subject, this, false);
		return l;
	}

	public float getFloat(Object subject)
	{
		float f = 0.0f;
		synchronized (lock)
		{
			if (type != float.class)
				throw new InvalidTypeException(cantReturnMessage("float"));
			// Narrowing returns exactly the float that setFloat widened.
			f = (float) doubleValue;
			releaseSubscriber(subject);
		}
		fireEvent(eRead, subject, this, false);
		return f;
	}

	public double getDouble(Object subject)
	{
		double d = 0.0;
		synchronized (lock)
		{
			if (type != double.class)
				throw new InvalidTypeException(cantReturnMessage("double"));
			d = doubleValue;
			releaseSubscriber(subject);
		}
		fireEvent(eRead, subject, this, false);
		return d;
	}

	public Object getObject(Object subject)
	{
		final Object o;
		synchronized (lock)
		{
			// Accepts any reference type, including String, Timestamp and byte[], so getObject
			// reads those too; a primitive type throws.
			if (!Object.class.isAssignableFrom(type))
				throw new InvalidTypeException(cantReturnMessage("Object"));
			o = objectValue;
			releaseSubscriber(subject);
		}
		fireEvent(eRead, subject, this, false);
		return o;
	}

	public String getString(Object subject)
	{
		final String s;
		synchronized (lock)
		{
			if (type != String.class)
				throw new InvalidTypeException(cantReturnMessage("String"));
			s = objectValue.toString();
			releaseSubscriber(subject);
		}
		fireEvent(eRead, subject, this, false);
		return s;
	}

	public Timestamp getTimestamp(Object subject)
	{
		final Timestamp ts;
		synchronized (lock)
		{
			if (type != Timestamp.class)
				throw new InvalidTypeException(cantReturnMessage("Timestamp"));
			// Returns the stored reference, the same object that setTimestampAsLong later changes
			// in place.
			ts = (Timestamp) objectValue;
			releaseSubscriber(subject);
		}
		fireEvent(eRead, subject, this, false);
		return ts;
	}

	public byte[] getMemory(Object subject)
	{
		final byte[] m;
		synchronized (lock)
		{
			if (type != byte[].class)
				throw new InvalidTypeException(cantReturnMessage("byte[] (memory)"));
			// Returns the stored array itself, not a copy.
			m = (byte[]) objectValue;
			releaseSubscriber(subject);
		}
		fireEvent(eRead, subject, this, false);
		return m;
	}

	@Override
	public int hashCode()
	{
		// can't calculate the hashCode from any value, hence every value shares
		// same hashCode to allow a correct equals() implementation
		return 5;
	}

	/**
	 * Two Values are equal when they share class and type and have equal content in the slot their
	 * type uses; the other slots are ignored, so leftovers from earlier conversions do not count.
	 */
	@Override
	public boolean equals(Object o)
	{
		boolean b = false;
		synchronized (lock)
		{
			if (o != null && getClass() == o.getClass())
			{
				final Value v = (Value) o;
				// An untyped pair passes this test but matches no branch below, so it compares
				// unequal.
				if (type != v.type && (type == null || !type.equals(v.type)))
					return false;

				if (isTypeOf(boolean.class, byte.class, char.class, short.class, int.class, long.class))
				{
					if (longValue == v.longValue)
						b = true;
				}
				else if (isTypeOf(float.class, double.class))
				{
					// Comparing by difference makes 0.0 and -0.0 equal and NaN unequal to
					// everything, itself included.
					if (doubleValue - v.doubleValue == 0.0)
						b = true;
				}
				else if (isTypeOf(byte[].class))
					b = Arrays.equals((byte[]) objectValue, (byte[]) v.objectValue);
				else if (type != null)
					b = objectValue == v.objectValue || objectValue != null && objectValue.equals(v.objectValue);
			}
		}
		return b;
	}

	/**
	 * 
	 * @return a representation of the current value of the {@link Value}
	 */
	@Override
	public String toString()
	{
		String ret = "";
		synchronized (lock)
		{
			// Each primitive is rendered from its slot with the same masks as the getters, giving
			// the text fromString expects for that type; boolean prints "true" for any non-zero
			// slot. An untyped value, or one typed with a class such as Integer adopted by
			// setObject, prints "ILLEGAL".
			if (type == boolean.class)
				ret = longValue == 0 ? "false" : "true";
			else if (type == byte.class)
				ret += (byte) (longValue & 0xff);
			else if (type == char.class)
				ret += (char) (longValue & 0xffff);
			else if (type == short.class)
				ret += (short) (longValue & 0xffff);
			else if (type == int.class)
				ret += (int) (longValue & 0xffffffff);
			else if (type == long.class)
				ret += longValue;
			else if (type == float.class)
				ret += (float) doubleValue;
			else if (type == double.class)
				ret += doubleValue;
			else if (isTypeOf(Object.class, Timestamp.class, String.class))
				ret = String.valueOf(objectValue);
			else if (type == byte[].class)
			{
				// Each byte prints as two uppercase hex digits with a space before all but the
				// first; Formatter prints a negative Byte unsigned, so {1, -86} gives "01 AA" and
				// an empty array gives "".
				final StringBuilder s = new StringBuilder();
				final byte[] m = (byte[]) objectValue;
				for (int x = 0; x < m.length; ++x)
				{
					if (s.length() > 0)
						s.append(String.format(" %02X", m[x]));
					else
						s.append(String.format("%02X", m[x])); // without space
				}
				ret = s.toString();
			}
			else
				ret = "ILLEGAL";
		}
		return ret;
	}

	/**
	 * Set this Value by parsing the specified String according to the current
	 * type. The String should look like it was generated using
	 * {@link #toString()}. All numbers are interpreted as decimal numbers;
	 * except, that the byte[] type must be separated by spaces ' ', where each
	 * byte is written as two hex digits (0-9 or A-F, uppercase or lowercase).
	 * 
	 * @param value the string to parse
	 * @param constructor if true, the typed setter is used; otherwise the
	 *            parsed value is stored directly
	 * @return false if the string is null or empty or the type is Object,
	 *         otherwise true
	 */
	public boolean fromString(String value, boolean constructor)
	{
		boolean parsed = false;
		synchronized (lock)
		{
			// fast exit
			if (value == null || value.isEmpty())
				return parsed;

			try
			{
				// With constructor true, the typed setter runs with this Value as subject, so it
				// waits for the lock, counts the write and fires events. With false only the slot
				// is overwritten, and writeCount, validity, lock state and listeners stay
				// untouched.
				if (type == boolean.class)
				{
					if (constructor)
						setBoolean(Boolean.parseBoolean(value), this);
					else
						longValue = Boolean.parseBoolean(value) ? -1L : 0;
				}
				else if (type == byte.class)
				{
					if (constructor)
						setByte(Byte.parseByte(value), this);
					else
						longValue = Byte.parseByte(value);
				}
				else if (type == char.class)
				{
					// Only the first character is used, so "xyz" stores 'x'.
					if (constructor)
						setChar(value.charAt(0), this);
					else
						longValue = value.charAt(0);
				}
				else if (type == short.class)
				{
					if (constructor)
						setShort(Short.parseShort(value), this);
					else
						longValue = Short.parseShort(value);
				}
				else if (type == int.class)
				{
					if (constructor)
						setInt(Integer.parseInt(value), this);
					else
						longValue = Integer.parseInt(value);
				}
				else if (type == long.class)
				{
					if (constructor)
						setLong(Long.parseLong(value), this);
					else
						longValue = Long.parseLong(value);
				}
				else if (type == float.class)
				{
					if (constructor)
						setFloat(Float.parseFloat(value), this);
					else
						doubleValue = Float.parseFloat(value);
				}
				else if (type == double.class)
				{
					if (constructor)
						setDouble(Double.parseDouble(value), this);
					else
						doubleValue = Double.parseDouble(value);
				}
				else if (type == Timestamp.class)
				{
					// Timestamp.valueOf expects the JDBC form yyyy-[m]m-[d]d hh:mm:ss[.f...],
					// which is what Timestamp.toString produces.
					if (constructor)
						setTimestamp(Timestamp.valueOf(value), this);
					else
						objectValue = Timestamp.valueOf(value);
				}
				else if (type == String.class)
				{
					if (constructor)
						setString(value, this);
					else
						objectValue = value;
				}
				else if (type == byte[].class)
				{
					// The pattern requires pairs of hex digits separated by single spaces, so "0a
					// FF" passes while "0A  FF" or "0AF" fails with NumberFormatException,
					// rewrapped as InvalidFormatException below.
					if (!value.matches("\\p{XDigit}{2}( \\p{XDigit}{2})*"))
						throw new NumberFormatException("not hex bytes separated by spaces: " + value);
					// count separators
					int count = 0;
					// After validation every third character from index 2 is a space, so counting
					// them plus one gives the byte count. "0A FF 10" has spaces at 2 and 5, the
					// loop stops at x = 6 because 8 < 8 fails, and count becomes 3.
					for (int x = 0; x + 2 < value.length(); x = x + 3)
						if (value.charAt(x + 2) == ' ')
							++count;
					++count;

					final byte[] b = new byte[count];
					// The first byte is read separately. A string of another form, such as "A" or
					// "0G", fails the check above and is reported as InvalidFormatException.
					b[0] = (byte) ((Character.digit(value.charAt(0), 16) << 4) + Character.digit(value.charAt(1), 16));
					// Byte x starts at index 3x. For "0A FF 10", b[1] comes from "FF", which is
					// 255 and casts to -1, and b[2] comes from "10", which is 16.
					for (int x = 1; x < b.length; ++x)
						b[x] = (byte) ((Character.digit(value.charAt(x * 3 + 0), 16) << 4) + Character.digit(value.charAt(x * 3 + 1), 16));
					if (constructor)
						setMemory(b, this);
					else
						objectValue = b;
				}
				// Object values can't be parsed from a string
				else if (type == Object.class)
					return parsed;
			}
			catch (final RuntimeException e)
			{
				// Every runtime failure, including library parse errors and exceptions from the
				// setters, is rewrapped with the type and the original exception's class and
				// message; the original is not attached as the cause.
				throw new InvalidFormatException("can't parse string as " + type.toString() + ", reason: " + e.getClass().getName() + ", "
						+ e.getMessage());
			}
			parsed = true;
		}
		return parsed;
	}

	public ValidState getValid()
	{
		return validState;
	}

	public boolean isValid()
	{
		return validState == ValidState.VALID;
	}

	/**
	 * Fires VALID or INVALID on every call, even when the state was already that value, and
	 * touches neither the lock nor writeCount.
	 */
	public void setValid(ValidState state, Object subject)
	{
		validState = state;
		fireEvent(state == ValidState.VALID ? eValid : eInvalid, subject, this, false);
	}

	/**
	 * An ordered set of event types for building event lists; every mutator returns this, so calls
	 * chain, as in new EventSet().add(eWritten).add(eRead).
	 */
	public static class EventSet
	{
		/**
		 * LinkedHashSet keeps first-insertion order, so iterator, getEvents and toString list
		 * events in that order, and re-adding an event leaves its place unchanged.
		 */
		private final HashSet<EventType> events = new LinkedHashSet<EventType>();

		public EventSet add(EventType event)
		{
			events.add(event);
			return this;
		}

		/**
		 * Appends the other set's events that are not already present, in that set's order.
		 */
		public EventSet add(EventSet eventSet)
		{
			events.addAll(eventSet.events);
			return this;
		}

		public EventSet remove(EventType event)
		{
			events.remove(event);
			return this;
		}

		public EventSet clear()
		{
			events.clear();
			return this;
		}

		public Iterator<EventType> iterator()
		{
			return events.iterator();
		}

		/**
		 * Returns a fresh array on each call, so changes to it do not affect the set.
		 */
		public EventType[] getEvents()
		{
			return events.toArray(new EventType[events.size()]);
		}

		public boolean containts(EventType event)
		{
			return events.contains(event);
		}

		public int size()
		{
			return events.size();
		}

		public boolean isEmpty()
		{
			return events.isEmpty();
		}

		/**
		 * Built from the set's hash, which depends only on content, so it stays consistent with
		 * equals.
		 */
		@Override
		public int hashCode()
		{
			return (events != null ? events.hashCode() : 0) + 267;
		}

		/**
		 * Set equality ignores order, so two EventSets holding the same events added in different
		 * orders are equal.
		 */
		@Override
		public boolean equals(Object obj)
		{
			boolean equal = false;
			if (obj != null)
				if (getClass() == obj.getClass())
				{
					final EventSet es = (EventSet) obj;
					equal = events == es.events || (events != null && events.equals(es.events));
				}
			return equal;
		}

		@Override
		public String toString()
		{
			return events.toString();
		}
	}
}
