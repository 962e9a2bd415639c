/*
 * Registry and factory for named loggers. getLogger returns the cached logger for a name, or
 * builds one through getOrCreateLogger. That method loads the class named by
 * LogSystem.getLogSystem() and reflectively calls its static getInstance(String). Any failure on
 * that path is reported and replaced by a ConsoleLogger, so a lookup never yields null. All
 * loggers share one static map keyed by name and guarded by its own monitor.
 */
package com.av.base.log;

import com.av.LogSystem;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Properties;

public abstract class Logger {
  protected static final String ROOT_LOGGER_NAME = "";  
  public static final Properties PROPERTIES = LogSystem.PROPERTIES;
  // one static LOGGERS list for all loaded Logger implementations
  protected static final HashMap<String, Logger> LOGGER = new HashMap<String, Logger>();
  protected String name;
  /**
   * New loggers start at WARN, so TRACE, DEBUG and INFO are dropped until the level is lowered.
   */
  protected Level logLevel = Level.WARN;
  
  public abstract void log(Level level, Object msg);
  public abstract void log(Level level, Object msg, Throwable ex);
  public abstract void setLogLevel(Level logLevel);
  public abstract boolean isEnabled(Level level);
  
  /**
   * True once any logger has been registered under any name.
   */
  protected static boolean isInitialized() {
    synchronized(LOGGER) {
      return !LOGGER.isEmpty();
    }
  }
  
  /**
   * Returns null when the configured class cannot be found, after printing to stderr; the caller
   * then falls back to ConsoleLogger.
   */
  private static Class loadLoggingSystemClass() {
    Class clazz = null;
    try {
      clazz = Class.forName(LogSystem.getLogSystem());
    } catch (ClassNotFoundException e) {
      System.err.println("unable to initialize logging system " + 
        LogSystem.getLogSystem() + ", no such class");
    }
    return clazz;
  }
  
  private static Logger getOrCreateLogger(String name) {
    Logger logger = null;
    synchronized(LOGGER) {
      // double checked locking
      if (LOGGER.containsKey(name)) {
        return LOGGER.get(name);
      }
    }    
    Class clazz = loadLoggingSystemClass();
    // invoke the class static method getInstance(..)
    if (clazz != null) {
      try {        
        Method [] methods = clazz.getDeclaredMethods();
        // Takes the first declared getInstance whose first parameter is a String; invoke passes
        // only the name, so a candidate needing more arguments raises IllegalArgumentException,
        // which is reported below.
        for (Method m : methods) {
          if (m.getName().equals("getInstance") && 
            m.getParameterTypes().length > 0 && 
            m.getParameterTypes()[0].equals(String.class)) {            
            // Lets a non-public getInstance be called.
            m.setAccessible(true);
            Object o = m.invoke(null, name);
            if (o != null) {
              // A result that is not a Logger throws ClassCastException here, which the final
              // Throwable handler catches, leaving logger null.
              logger = (Logger)o;
              break;
            } else {
              System.err.println("unable to initialize logging system when trying "+
                "to invoke static Logger "+LogSystem.getLogSystem()+"::init()");
            }
          }
        }
        if (logger != null) {
          // The map key is forced onto the logger whatever getInstance did with the name.
          logger.name = name;
        } else {
          // Reaching here means no candidate returned a logger; this is caught just below and
          // reported on stdout rather than stderr.
          throw new NoSuchMethodException(clazz.getName()+ " has no getInstance(String) method");
        }       
      } catch (SecurityException e) {
        System.err.println("unable to initialize logging system when trying "+
          "to invoke 'static Logger "+LogSystem.getLogSystem()+"::init()', " + 
          (e.getClass().getName()+": "+e.getMessage()));
      } catch (IllegalAccessException e) {
        System.err.println("unable to initialize logging system when trying "+
          "to invoke 'static Logger "+LogSystem.getLogSystem()+"::init()', " + 
          (e.getClass().getName()+": "+e.getMessage()));
      } catch (IllegalArgumentException e) {
        System.err.println("unable to initialize logging system when trying "+
          "to invoke 'static Logger "+LogSystem.getLogSystem()+"::init()', " + 
          (e.getClass().getName()+": "+e.getMessage()));
      } catch (InvocationTargetException e) {
        String msg;
        // An InvocationTargetException often carries no message of its own, so the wrapped
        // exception's class and message are reported instead.
        if (e.getMessage() == null && e.getTargetException() != null) {
          Throwable ex = e.getTargetException();
          msg = e.getClass().getName() + " caused by " + 
            ex.getClass().getName() + ": " + ex.getMessage();
        } else {
          msg = e.getClass().getName()+ ": " + e.getMessage();
        }
        System.err.println("unable to initialize logging system when trying "+
          "to invoke 'static Logger "+LogSystem.getLogSystem()+"::init()', " + msg);
      } catch (NoSuchMethodException e) {
        String msg = e.getClass().getName() + ": " + e.getMessage();
        System.out.println("skipping initialization of logging system when trying to " + 
          "invoke 'static Logger "+LogSystem.getLogSystem()+"::init()', " + msg);
      } catch (Throwable t) {
        String msg = t.getClass().getName() + ": " + t.getMessage();
        System.out.println("skipping initialization of logging system when trying to " + 
          "invoke 'static Logger "+LogSystem.getLogSystem()+"::init()', " + msg);
      }
    }    
    // Every path ends here: failure of any kind leaves logger null and yields a ConsoleLogger, so
    // the map and the caller always get a usable logger.
    synchronized(LOGGER) {
      if (logger != null) {
        LOGGER.put(name, logger);
      } else {
        // ensure to have a valid logging system on failure
        LOGGER.put(name, /* default fall-back implementation */ 
          (logger = new ConsoleLogger()));
        logger.name = name;
      }
    }
    return logger;
  }
  
  public static Logger getLogger(String name) {
    Logger logger;
    synchronized(LOGGER) {
      if (LOGGER.containsKey(name)) {
        return LOGGER.get(name);
      } else {
        // getOrCreateLogger runs inside this lock, and Java monitors are reentrant, so its own
        // synchronized blocks re-enter and the check, creation and put form one step. Two threads
        // therefore cannot create different loggers for one name. This put stores the same object
        // again.
        LOGGER.put(name, logger = getOrCreateLogger(name));
        return logger;
      }
    }
  }
}
