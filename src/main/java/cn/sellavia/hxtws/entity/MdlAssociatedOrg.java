/*
 * Plain holder for one associated organisation's id, name, status and external flag.
 */
package cn.sellavia.hxtws.entity;

public class MdlAssociatedOrg {
    /**
     * 关联机构id
     */
    public long deptId;
    /**
     * 关联机构名称
     */
    public String deptName;
    public String status;
    /**
     * 外部人员标识
     */
    public String externalFlag;
}
