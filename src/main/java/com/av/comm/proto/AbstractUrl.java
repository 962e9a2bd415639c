/*
 * Describes an item by a name and a length.
 */
package com.av.comm.proto;

public interface AbstractUrl {
    public abstract String getName();
    public abstract long getLength(); 
}
