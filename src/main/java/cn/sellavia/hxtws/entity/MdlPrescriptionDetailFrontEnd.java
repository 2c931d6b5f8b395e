/*
 * Holds a mic mode string and a swap flag that defaults to false.
 */
package cn.sellavia.hxtws.entity;

public class MdlPrescriptionDetailFrontEnd {
    public String micMode;
    public Boolean swapEnable = false;
}
