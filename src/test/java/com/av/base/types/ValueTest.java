/*
 * Unit tests for Val, Value and ValueMap: adopting an object type and comparing by it, listener
 * events, Java serialization round trips through copy, type changes that convert the held value,
 * locking with no subscriber, and timestamp setters. Each test builds its own values, and most
 * check Val and Value side by side.
 */
package com.av.base.types;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

public class ValueTest {

	/**
	 * Empty subclasses, so that deserialization is checked for subclasses and not only for the
	 * base types.
	 */
	static class SubVal extends Val {
	}

	static class SubValue extends Value {
	}

	static class SubValueMap extends ValueMap {
	}

	@SuppressWarnings("unchecked")
	private static <T> T copy(T o) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
			out.writeObject(o);
		}
		return (T) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
	}

	@Test
	public void setObjectTakesAnotherObjectOfTheAdoptedType() {
		Value v = new Value().setObject(new ArrayList<String>(), null);
		// A second object of the same class, set after the first one made the value adopt its
		// type.
		v.setObject(new ArrayList<String>(), null);
		assertTrue(v.isValid());
	}

	@Test
	public void equalsComparesObjectsOfAnAdoptedType() {
		ArrayList<String> list = new ArrayList<String>();
		assertEquals(new Value().setObject(list, null), new Value().setObject(list, null));
		// Both start typed as Object and are moved to ArrayList before being compared.
		Val a = new Val(Object.class).setObject(list, null), b = new Val(Object.class).setObject(list, null);
		a.changeType(ArrayList.class, null);
		b.changeType(ArrayList.class, null);
		assertEquals(a, b);
	}

	@Test
	public void mapListenerHearsAnAddedValueOnce() {
		AtomicInteger added = new AtomicInteger();
		ValueMap map = new ValueMap();
		// The lambda always returns true; the counter counts calls, and exactly one is expected
		// for one added value.
		map.addListener((e, source, value, details, committed) -> added.incrementAndGet() > 0, Value.eAdded);
		map.addValue("a", new Value(), null);
		assertEquals(1, added.get());
	}

	@Test
	public void deserializedValuesFireEvents() throws Exception {
		AtomicInteger written = new AtomicInteger();
		// Listeners are added to the copies, so the test shows that deserialized values still fire
		// events; one write on each type gives the total of 2.
		Val val = copy(new Val().setInt(1, null));
		val.addListener((e, source, v, details, committed) -> written.incrementAndGet() > 0, Val.eWritten);
		val.setInt(2, null);
		Value value = copy(new Value().setInt(1, null));
		value.addListener((e, source, v, details, committed) -> written.incrementAndGet() > 0, Value.eWritten);
		value.setInt(2, null);
		assertEquals(2, written.get());
	}

	@Test
	public void subclassesDeserialize() throws Exception {
		assertEquals(7, copy((Val) new SubVal().setInt(7, null)).getInt(null));
		assertEquals(7, copy((Value) new SubValue().setInt(7, null)).getInt(null));
		SubValueMap map = new SubValueMap();
		map.setName("m");
		assertEquals("m", copy(map).getName());
	}

	@Test
	public void changeTypeToIntConvertsTheHeldValue() {
		Val val = new Val().setDouble(3.7, null);
		// 3.7 becomes 3, so the conversion drops the fraction rather than rounding.
		val.changeType(int.class, null);
		assertEquals(3, val.getInt(null));
		Value value = new Value().setString("42", null);
		// The string "42" is converted to the long 42.
		value.changeType(long.class, null);
		assertEquals(42L, value.getLong(null));
	}

	/**
	 * The timeout turns a write that blocks into a failure instead of a hang.
	 */
	@Test(timeout = 10000)
	public void lockingWithNoSubscriberDoesNotBlockTheNextWrite() {
		Val val = new Val();
		val.enableLocking(true, null);
		// The second write in each chain must return, which shows the first one left nothing
		// blocking it.
		val.setInt(1, null).setInt(2, null);
		Value value = new Value();
		value.enableLocking(true, null);
		value.setInt(1, null).setInt(2, null);
		assertEquals(2, val.getInt(null));
		assertEquals(2, value.getInt(null));
	}

	@Test
	public void objectTypedNullShowsAsString() {
		// A null object in an Object-typed value prints as "null".
		assertEquals("null", new Val(Object.class).setObject(null, null).toString());
		assertEquals("null", new Value(Object.class).setObject(null, null).toString());
	}

	@Test
	public void setTimestampAsLongOnATimestampTypedValue() {
		// The long is read as milliseconds, so 1000 comes back from getTime unchanged.
		assertEquals(1000L, new Val(Timestamp.class).setTimestampAsLong(1000, null).getTimestamp(null).getTime());
		assertEquals(1000L, new Value(Timestamp.class).setTimestampAsLong(1000, null).getTimestamp(null).getTime());
	}
}
