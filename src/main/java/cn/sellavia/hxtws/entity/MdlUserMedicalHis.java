/*
 * Holds one disease name with a boxed flag that is null until set.
 */
package cn.sellavia.hxtws.entity;

public class MdlUserMedicalHis {
    public String id;
    public String nameOfDisease;
    public Boolean suffered;

}
