/*
 * A named entry with a selected flag and an enabled flag that starts true; the one-argument
 * constructor sets only the name, and toString leaves out enabled.
 */
package cn.sellavia.hxtws.entity;

public class VODebugItem {

    public boolean selected;
    public String name;
    public boolean enabled = true;

    @Override
    public String toString() {
        return "VODebugItem{" +
                "selected=" + selected +
                ", name='" + name + '\'' +
                '}';
    }

    public VODebugItem(){

    }
    public VODebugItem(String name){
        this.name = name;
    }

}
