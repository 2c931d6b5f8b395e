package com.sandy.guoguo.babylib.utils.eventbus;

/**
 * An app event: its type code and an optional value.
 */
public class MdlEventBus {
    public int eventType;
    public Object data;

    public MdlEventBus(int eventType) {
        this.eventType = eventType;
    }

    public MdlEventBus(int eventType, Object data) {
        this.eventType = eventType;
        this.data = data;
    }
}
