package com.av.base.types;

import com.av.base.event.EventHandler;

import java.io.Serializable;
import java.util.Map;

/**
 * A map of named values that is also a source of Value events, iterable as name/value entries.
 */
public interface IValueMap 
  extends EventHandler<Value.Event, Value>, Iterable<Map.Entry<String, Value>> {

  void setKeyValidator(KeyValidator validator);
  
  /** valid key predicate **/
  interface KeyValidator extends Serializable {
    /** add implementation for your key check **/
    boolean accept(final String key);
  }
}
