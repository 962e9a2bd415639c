/*
 * Signal between threads: all reads and writes of the flag go through the object's monitor, while
 * the autoReset mode is read and written without it. setEvent(boolean) either raises the flag and
 * wakes waiters or only lowers it.
 */
package com.av.base.sync;

/**
 * Flag guarded by this object's monitor. setEvent wakes every waiter. With autoReset, the waiter
 * that passes clears the flag, so the others keep waiting.
 */
public class Event {
  /**
   * By default an event starts unsignaled with auto-reset on.
   */
  private boolean autoReset = true, signaled = false;
  
  public Event() {
    super();
  }
  
  public Event(boolean autoReset, boolean signaled) {
    super();
    this.autoReset = autoReset;
    this.signaled = signaled;
  }
  
  public void enableAutoReset() {
    autoReset = true;
  }
  
  public void disableAutoReset() {
    autoReset = false;
  }
  
  public void enableAutoReset(boolean value) {
    autoReset = value;
  }
  
  public synchronized void setEvent() {
    signaled = true;
    notifyAll();
  }
  
  public synchronized void resetEvent() {
    signaled = false;
  }
  
  public synchronized void setEvent(boolean isSignalled) {
    signaled = isSignalled;
    if (isSignalled) {
      notifyAll();
    }
  }
  
  public synchronized void waitFor() throws InterruptedException {    
    if (signaled == false) {      
      while (!signaled) {
        // The timed wait re-checks the flag at least once a second, and the loop returns only when
        // the flag is really set, so spurious wakeups do not end the wait.
        wait(1000);
      }      
    }
    // Still inside the monitor, so no other thread can change the flag between the check above and
    // this reset.
    if (autoReset) {
      resetEvent();
    }
  }
  
  public boolean isAutoReset() {
    return autoReset;
  }
  
  public synchronized boolean isSignaled() {
    return signaled;
  }
  
  public String toString() {
    synchronized(this) {
      return signaled ? 
        "signaled/not blocking" : "not signaled/blocking";
    }
  }
}
