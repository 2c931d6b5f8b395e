/*
 * One item, sub-item and value triple of a prescription detail, all strings; Serializable so it
 * can go through Java serialization.
 */
package cn.sellavia.hxtws.entity;

import java.io.Serializable;

public class MdlPrescriptionDetailItem implements Serializable {
    public String item; //项
    public String subItem; //子项
    public String value; //值
    public MdlPrescriptionDetailItem(String item, String subItem, String value) {
        this.item = item;
        this.subItem = subItem;
        this.value = value;
    }
}
