package com.sandy.guoguo.babylib.entity;

/**
 * The server's reply envelope: Code 0 is success.
 */
public class MdlBaseHttpResp<T> {
    public int Code;
    public String Msg;
    public T Data;

    @Override
    public String toString() {
        return "MdlBaseHttpResp{Code=" + Code + ", Msg=" + Msg + ", Data=" + Data + "}";
    }
}
