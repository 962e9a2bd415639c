/*
 * Value subtype carrying a description; the full constructor sets the name, the value with its
 * default, and a description that is never null.
 */
package com.av.base.types;

public class Param extends Value {
  static final long serialVersionUID = -4528353792185688657L;
  private String description;
  
  public Param() {
    super();
  }
  
  public Param(String name, Object object, String description, Object defaultVal) {    
    setName(name);
    setObject(object, defaultVal);
    this.description = description != null ? 
      description : "";    
  }
}
