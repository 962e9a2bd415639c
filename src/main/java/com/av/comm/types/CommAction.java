/*
 * An enum-like action value made of an int and a name, which reports CommAction.class as its
 * registration class.
 */
package com.av.comm.types;

import com.av.base.event.EnumType;

public class CommAction extends EnumType {

    static final long serialVersionUID = -5583487017943012755L;

    @Override
    protected Class getRegistrationClassType() {
        return CommAction.class;
    }

    public CommAction(int value, String name) {
        super(value, name);
    }
}
