package com.av.base.types;

import com.av.base.event.EventHandlerImpl;
import com.av.base.event.EventListener;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A named map of values whose listeners are shared with each contained value.
 */
public class ValueMap implements IValueMap, Serializable {
  private static final long serialVersionUID = -8633866445790545475L;
  /*
   * Not serialized; readObject installs a fresh handler, so listeners 
   * are lost when the map is de-serialized.
   */
  private final transient ValueEventHandler eventHandler = 
    new ValueEventHandler(Value.Event.class);
  /**
   * Keeps insertion order for iteration, getKeySet and toString. The map object also serves as the
   * lock guarding it.
   */
  private final LinkedHashMap<String, Value> values = new LinkedHashMap<String, Value>();
  private String name = "anonymous";
  /**
   * When null, every key is passed on to the null-key check alone.
   */
  private KeyValidator keyValidator;

  /**
   * eventHandler is final and transient, so it is null after defaultReadObject. Reflection is the
   * only way to assign a final field outside a constructor.
   */
  private void readObject(ObjectInputStream in) 
    throws IOException, ClassNotFoundException, IllegalAccessException, NoSuchFieldException {

    in.defaultReadObject();
    Field field = 
        ValueMap.class.getDeclaredField("eventHandler");
    field.setAccessible(true);
    field.set(this, new ValueEventHandler(Value.Event.class));
  }
  
  @Override
  public void setKeyValidator(final KeyValidator validator) {
    keyValidator = validator;
  }
  
  @SuppressWarnings({"serial","rawtypes","unchecked"})
  final class ValueEventHandler extends EventHandlerImpl<Value.Event, Value> { 
    public ValueEventHandler(Class<Value.Event> type) { super(type); }
    /**
     * Copies the listeners registered with this map to <STRING>value.
     * @param value the variable to copy the listeners of this map to
     */
    public final void copyListenersTo(Value value) {
      // Holding the listener map's lock keeps registrations from changing while they are copied.
      synchronized(listenerMap) {    
        for (Value.Event event : listenerMap.keySet()) {
          for (Iterator it = listenerMap.get(event).iterator(); it.hasNext();) {
            EventListener listener = (EventListener)it.next();
            value.addListener(listener, event);
          }
        }
      }
    }

    /**
     * Removes the listeners registered with this map from <STRING>value.
     * @param value the variable to remove the listeners of this map from
     */
    public final void removeListenersFrom(Value value) {
      synchronized(listenerMap) {
        for (Value.Event event : listenerMap.keySet()) {
          for (Iterator it = listenerMap.get(event).iterator(); it.hasNext();) {
            EventListener listener = (EventListener)it.next();
            value.removeListener(listener, event);
          }
        }
      }
    }
  }
  
  /**
   * The listener is put on the map first, then on every current value; values added later receive
   * it through copyListenersTo. Values are copied out under the lock so no Value call runs while
   * holding it.
   */
  @Override
  public boolean addListener(EventListener listener, Value.Event... events) {
    final boolean added = eventHandler.addListener(listener, events);
    final Value [] args;
    synchronized(values) {
      args = values.values().toArray(new Value[values.size()]);
    }
    for (Value arg : args) {
      arg.addListener(listener, events);
    }
    return added;
  }

  /**
   * Mirror of addListener: detaches from the map, then from every current value.
   */
  @Override
  public boolean removeListener(EventListener listener, Value.Event... events) {
    final boolean removed = eventHandler.removeListener(listener, events);
    final Value [] args; 
    synchronized(values) {
      args = values.values().toArray(new Value[values.size()]);
    }
    for (Value arg : args) {
      arg.removeListener(listener, events);
    }
    return removed;
  }
    
  protected boolean fireEvent(Value.Event eventID, Object source, Value value, 
      Object args, boolean throwEx) {
    return eventHandler.fireEvent(eventID, source, value, args, throwEx);
  }

  protected boolean fireError(Value.Event eventID, Object source, Value value, 
      Throwable ex, boolean throwEx) {
    return eventHandler.fireEvent(eventID, source, value, ex, throwEx);
  }
  
  /**
   * Adds the entries of the specified map to this map. Entries that are no 
   * <CODE>Value</CODE> are wrapped into a new <CODE>Value</CODE>.
   *
   * @param map a <CODE>HashMap</CODE>-map
   * @param notifyBy the source of the fired events or a <CODE>null</CODE>-pointer 
   * if <OBJECT>this is to set as source
   * @return false if <STRING>map is <CODE>null</CODE>
   */
  public boolean addValues(HashMap<String, Object> map, Object notifyBy) {
    // Value entries are added as they are; other objects are wrapped in a new Value named by their
    // key. Keys already present are skipped by addValue. The result is true for any non-null map,
    // even if nothing was added.
    boolean success = false;
    if (map != null) {
      for (Map.Entry<String, Object> entry : map.entrySet()) {
          Value val = entry.getValue() instanceof Value ?
            (Value)entry.getValue() : new Value();
        if (!(entry.getValue() instanceof Value)) {
          val.setName(entry.getKey());
          val.set(entry.getValue(), this);
        }
        addValue(entry.getKey(), val, (notifyBy == null ? this : notifyBy));
      }
      success = true;
    }
    return success;
  }

  /**
   * Adds the specified value to this map. If a value exists with the same 
   * name it won't be overwritten.
   *
   * @param key the name of the value to add
   * @param value the value to add to the list of values 
   * @param notifyBy the source being reported with the 
   * <CODE>add()</CODE>-event or a <CODE>null</CODE>-pointer 
   * if <OBJECT>this is to set as source
   */
  public boolean addValue(String key, Value value, Object notifyBy) {
    // A rejected or null key fires eInvalidKey with the key in a one-element array; adding
    // continues only if that call returns true. A null value or an existing key returns false
    // without events.
    boolean success = false;    
    if ((keyValidator != null && keyValidator.accept(key) == false)
        || key == null) {
      String [] msg = new String[] { key };
    if (!fireEvent(Value.eInvalidKey, this, value, msg, false)) {
        return success;
      }
    }
    if (value != null) {
      Object source = (notifyBy != null) ? notifyBy : this;
      synchronized(values) {
        // Check and put under one lock, so of two callers racing on a key only one adds.
        if (values.containsKey(key)) return success;
        values.put(key, value);
      }
      // The map's listeners are copied after the events fire, so they hear ADDED once, from the
      // map, and not again from the value.
      eventHandler.fireEvent(Value.eAdded, source, value, null, false);
      value.fireEvent(Value.eAdded, source, value, false);
      eventHandler.copyListenersTo(value);
      success = true;
    }
    return success;
  }
  
  /**
   * Removes the value named as specified by <STRING>key from 
   * the underlying map.
   * @param key the name of the value to remove
   * @param notifyBy to specify the source of the events to be fired 
   * to listeners or a <CODE>null</CODE> pointer if <OBJECT>this is to set 
   * @return the removed <CODE>Value</CODE>
   */
  public Value removeValue(String key, Object notifyBy) {
    Object source = (notifyBy != null) ? notifyBy : this;
    Value removed = null;
    boolean containsValue = false;
    synchronized(values) {
      removed = values.remove(key);
      // One Value may be stored under several keys; the map's listeners stay on it while another
      // key still refers to it.
      containsValue = values.containsValue(removed);
    }
    if (containsValue == false && removed != null) {
      eventHandler.removeListenersFrom(removed);    
    }
    // Fires even when nothing was stored under key, with a null value.
    eventHandler.fireEvent(Value.eRemoved, source, removed, null, false);
    if (removed != null) {      
      removed.fireEvent(Value.eRemoved, source, removed, false);
    }
    return removed;
  }

  /**
   * Gets the size of the underlying map.
   *
   * @return the size of the map
   */
  public int size() {
    synchronized(values) {
      return values.size();
    }
  }
  
  public boolean isEmpty() {
    return size() == 0;
  }
  
  /**
   * Iterates over the live entries; removing through the iterator fires no events and detaches no
   * listeners.
   */
  public Iterator<Map.Entry<String, Value>> iterator() {
    synchronized(values) {
      return values.entrySet().iterator();
    }
  }

  /**
   * Gets the set of keys of the underlying map.
   *
   * @return the key set of the map
   */
  public String [] getKeySet() {
    synchronized(values) {
      return values.keySet().toArray(new String[values.size()]);
    }
  }

  /**
   * Gets the value associated with the key.
   *
   * @param key the name of the wanted value
   * @return the value or a <CODE>NULL</CODE> pointer it 
   * there is no value with the specified key
   */
  public Value getValue(String key) {
    synchronized(values) {
      return values.get(key);
    }
  }

  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append(name).append('{');
    int start = sb.length();
    final LinkedHashMap<String, Value> copy;
    synchronized(values) {
      copy = new LinkedHashMap<String, Value>(values);
    }
    for (Map.Entry<String, Value> entry : copy.entrySet()) {
      if (sb.length() != start) {
        sb.append(',');
      }
      sb.append('[').append(entry.getKey()).append('=').append(entry.getValue()).append(']');
    }
    return sb.append('}').toString();
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  /**
   * Tests for a key named variable, not for a stored Value.
   */
  public boolean containsValue(String variable) {
    synchronized(values) {
      return values.containsKey(variable);
    }
  }
}
