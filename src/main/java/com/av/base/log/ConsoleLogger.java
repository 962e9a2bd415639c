/*
 * Fallback logger that writes each enabled message to standard output as one padded line, followed
 * by the stack trace when an exception is passed.
 */
package com.av.base.log;

public class ConsoleLogger extends Logger {
  
  @Override
  public void log(Level level, Object msg) {  
    synchronized(ConsoleLogger.class) {
      // A message passes when its level is at or above the threshold by enum order; with the
      // default WARN, INFO is dropped and ERROR is printed.
      if (level.ordinal() >= logLevel.ordinal()) {
        System.out.println(String.format("%-6s %-40s: %s", level.name(), name, msg));
      }
    }
  }
  
  @Override
  public void log(Level level, Object msg, Throwable exception) {
    // The lock spans both the line and the stack trace, so another ConsoleLogger's output cannot
    // land between them.
    synchronized(ConsoleLogger.class) {
      if (level.ordinal() >= logLevel.ordinal()) {
        System.out.println(String.format("%-6s %-40s: %s", level.name(), name, msg));
        exception.printStackTrace(System.out);       
      }
    }
  }
  
  @Override
  public void setLogLevel(Level level) {
    logLevel = level;
  }

  @Override
  public boolean isEnabled(Level level) {
    return level.ordinal() >= logLevel.ordinal();
  }
  
}
