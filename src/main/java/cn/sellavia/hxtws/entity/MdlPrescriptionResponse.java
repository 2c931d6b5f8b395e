/*
 * Top-level prescription record with string identifiers, type fields and creation time, plus a
 * list of detail entries that is null unless assigned.
 */
package cn.sellavia.hxtws.entity;

import java.util.ArrayList;

public class MdlPrescriptionResponse {
    public String id;
    public String serviceStaffId;   //操作员id
    public String patientId;
    public String prescriptionType; //处方类型
    public String earType; //耳型
    public String productType; //产品型号
    public String createdTime;   //创建时间
    public ArrayList<MdlPrescriptionResponseDetail> prescriptionDetailDTOs;
}
