/*
 * Static shorthand front end: each method looks up the named logger through Logger.getLogger,
 * which creates and caches it on first use, and forwards the message at a fixed level.
 */
package com.av.base.log;

public class Log {
  /**
   * Because getLogger caches one logger per name, the new threshold sticks for later calls with
   * the same name.
   */
  public static void setLogLevel(String name, Level level) {
    Logger.getLogger(name).setLogLevel(level);
  }
  
  /**
   * v maps to TRACE and wtf to FATAL; the level check happens inside the logger, so a call below
   * the threshold still pays for the lookup.
   */
  public static void v(String name, Object msg) { Logger.getLogger(name).log(Level.TRACE, msg); } 
  public static void d(String name, Object msg) { Logger.getLogger(name).log(Level.DEBUG, msg); }
  public static void i(String name, Object msg) { Logger.getLogger(name).log(Level.INFO, msg); }
  public static void w(String name, Object msg) { Logger.getLogger(name).log(Level.WARN, msg); }
  public static void e(String name, Object msg) { Logger.getLogger(name).log(Level.ERROR, msg); }
  public static void wtf(String name, Object msg) { Logger.getLogger(name).log(Level.FATAL, msg); }
  /**
   * The Throwable variants forward the exception too; with ConsoleLogger its stack trace follows
   * the message line.
   */
  public static void v(String name, Object msg, Throwable ex) { Logger.getLogger(name).log(Level.TRACE, msg, ex); }
  public static void d(String name, Object msg, Throwable ex) { Logger.getLogger(name).log(Level.DEBUG, msg, ex); }
  public static void i(String name, Object msg, Throwable ex) { Logger.getLogger(name).log(Level.INFO, msg, ex); }
  public static void w(String name, Object msg, Throwable ex) { Logger.getLogger(name).log(Level.WARN, msg, ex); }
  public static void e(String name, Object msg, Throwable ex) { Logger.getLogger(name).log(Level.ERROR, msg, ex); }
  public static void wtf(String name, Object msg, Throwable ex) { Logger.getLogger(name).log(Level.FATAL, msg, ex); }
}
