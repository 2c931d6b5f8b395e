/*
 * Pairs a resource id with a name and a selected flag that the constructor leaves false.
 */
package cn.sellavia.hxtws.entity;

public class VOAdjustmentItem {
    /**
     * 资源id
     */
    public int resId;
    /**
     * 名字
     */
    public String name;
    public boolean selected;
    public VOAdjustmentItem(int resId, String name) {
        this.resId = resId;
        this.name = name;
    }
}
