/*
 * An enum-like state value made of an int and a name, which reports CommState.class as its
 * registration class.
 */
package com.av.comm.types;

import com.av.base.event.EnumType;

public class CommState extends EnumType {

    static final long serialVersionUID = -7498127104949271321L;

    @Override
    protected Class getRegistrationClassType() {
        return CommState.class;
    }

    /**
     * This code, 101, backs StateAdapterEnabled, the state TcpNetworkAdapter reports.
     */
    public static final int STATE_ADAPTER_ENABLED = 101;
    public static final CommState StateAdapterEnabled = new CommState(STATE_ADAPTER_ENABLED, "STATE_ADAPTER_ENABLED");

    public CommState(int value, String name) {
        super(value, name);
    }
}
