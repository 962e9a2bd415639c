/*
 * Identifies a chat by a name plus remote and local strings. Equality and hashing use the name
 * alone, and a ChatID also equals a String holding that name. loadFromStream rebuilds an instance,
 * possibly of a subclass, from the three-line block stored inside each item record.
 */
package com.av.comm.proto;

import com.av.base.helper.StringHelper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Serializable;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

public class ChatID implements Serializable {

	static final long serialVersionUID = 2524706626094776056L;
	
	protected final String mName;
	protected String mRemote;
	protected String mLocal;
	
    /**
     * Takes exactly three values, in the order name, remote, local; any other count throws.
     */
    public static ChatID newInstance(String... parameters) {
    	if (parameters.length != 3) {
    		throw new RuntimeException(ChatID.class.getName() + " constructor expects three parameters (String name, String remote, String local)");
    	}
    	return new ChatID(parameters[0], parameters[1], parameters[2]);
    }

    public static ChatID loadFromStream(BufferedReader reader) throws IOException, 
    														 		  ClassNotFoundException, 
                                                     				  IllegalAccessException, 
                                                     				  InstantiationException, 
                                                     				  InvocationTargetException {
		ChatID retval = null;
	
	    String line = reader.readLine();
	    int pos = -1;
	    // The character just before the brace is dropped, so the header is expected as "ClassName
	    // {". Each layout that doesn't match yields null rather than an exception.
	    if ((pos = line.indexOf("{")-1) >= 0) {
	    	
	    	String className = line.substring(0, pos).trim();
			
	    	if (className.isEmpty() == false) {
	    		
	    		Class<?> clazz = java.lang.Class.forName(className);
	    		if (clazz != null) {	    			
	    			
	    			String data = reader.readLine();
	    			if (data != null && (data = data.trim()).isEmpty() == false) {

		    			line = reader.readLine().trim();
		    			if (line.equals("}")) {
		    				
		    				// The limit -1 keeps trailing empty fields, so a record whose local
		    				// part is empty still splits into three items.
		    				String[] items = data.split(StringHelper.sRS, -1);
		    				if (items.length == 3) {
		    					Constructor<?>[] con = clazz.getDeclaredConstructors();
		    					// Made accessible because constructors may be protected, as this
		    					// class's own is.
		    					con[0].setAccessible(true);
		    					// A (name, remote, local) constructor takes all three fields, a
		    					// (remote, local) one derives the name itself.
		    					Object object = con[0].getParameterTypes().length == 3
		    							? con[0].newInstance(items[0], items[1], items[2])
		    							: con[0].newInstance(items[1], items[2]);
		    					if (object != null) {
		    						retval = (ChatID)object;
		    					}
		    				}
		    			}
		    		}	    			
	    		}
	    	}
	    }

		return retval;		
    }
    
    
    protected ChatID(String name, String remote, String local) {
        mName = name;
        mRemote = remote;
        mLocal = local;
    }
    
    public String getName() {
        return mName;
    }

    public String getRemote() {
        return mRemote;
    }
    
    public String getLocal() {
        return mLocal;
    }

    /**
     * This class ignores groupAlias and returns the raw field.
     */
    public String getRemoteName(boolean groupAlias) {
    	return getRemote();
    }

    public String getLocalName(boolean groupAlias) {
    	return getLocal();
    }

    @Override
    public int hashCode() {
        // Based on the name only, consistent with equals, which ignores remote and local.
        return mName.hashCode() + 553;
    }

    @Override
    public boolean equals(Object obj) {
        boolean retval = false;
        if (this == obj) {
            retval = true;
        } else if (obj == null) {
            retval = false;
        } else {
            String name = null;
            if (obj instanceof ChatID) {
                name = ((ChatID)obj).mName;
            } else if (obj instanceof String) {
                name = obj.toString();
            }
            retval = mName.equals(name);
        }        
        return retval;
    }
    
    @Override
    public String toString() {
        // For name "bob", remote "a" and local "b" this gives "bob(a => b)".
        return mName + "(" + mRemote + " => " + mLocal + ")";
    }
    
}
