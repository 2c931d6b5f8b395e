package cn.sellavia.hxtws.entity;

/**
 * picResId is a drawable resource id. selected is mutable state for the list.
 */
public class MdlScene {
    public String name; //场景名称
    public String desc; //场景说明
    public int picResId; //图标资源id
    public int val;     //场景对应的值
    public boolean selected; //是否被选中

    public MdlScene(String name, String desc, int picResId, int val, boolean selected) {
        this.name = name;
        this.desc = desc;
        this.picResId = picResId;
        this.val = val;
        this.selected = selected;
    }
}
