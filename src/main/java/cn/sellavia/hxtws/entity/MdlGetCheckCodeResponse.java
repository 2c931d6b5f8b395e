package cn.sellavia.hxtws.entity;

/**
 * Data of a verification-code request. The app reads nothing from it.
 */
public class MdlGetCheckCodeResponse {
}
