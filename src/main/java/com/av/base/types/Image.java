/*
 * Image contract exposing width, height and an explicit release call.
 */
package com.av.base.types;

public interface Image {  
  int getHeight();
  int getWidth();
  void release();
}
