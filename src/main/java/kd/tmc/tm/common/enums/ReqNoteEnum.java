/*
 * Maps each forex product code to its trade request entity and to the entry holding its lines.
 */
package kd.tmc.tm.common.enums;

import kd.tmc.fbp.common.enums.ProductTypeEnum;

/**
 * 交易申请单的产品品种：产品类型编码、对应的申请单实体和申请分录。
 */
public enum ReqNoteEnum {

    /**
     * Codes come from ProductTypeEnum, so these four constants must stay in step with
     * CombReqNoteEnum's products.
     */
    FOREXSPOT(ProductTypeEnum.FOREXSPOT.getValue(), "tm_reqnote_spot", "spotinfo"),
    FOREXFORWARD(ProductTypeEnum.FOREXFORWARD.getValue(), "tm_reqnote_forward", "forwardinfo"),
    FOREXSWAPS(ProductTypeEnum.FOREXSWAPS.getValue(), "tm_reqnote_swaps", "swapsinfo"),
    FOREXOPTION(ProductTypeEnum.FOREXOPTION.getValue(), "tm_reqnote_options", "optionsinfo");

    private final String number;
    /**
     * Request entity name, reachable only through getEnityByNumber.
     */
    private final String entity;
    private final String entry;

    ReqNoteEnum(String number, String entity, String entry) {
        this.number = number;
        this.entity = entity;
        this.entry = entry;
    }

    public String getNumber() {
        return number;
    }

    /**
     * 按产品类型编码取申请单实体，没有对应的产品品种时返回null。
     */
    public static String getEnityByNumber(String number) {
        for (ReqNoteEnum reqNote : values()) {
            if (reqNote.number.equals(number)) {
                return reqNote.entity;
            }
        }
        return null;
    }

    /**
     * 按产品类型编码取申请分录，没有对应的产品品种时返回null。
     */
    public static String getEntryByNumber(String number) {
        for (ReqNoteEnum reqNote : values()) {
            if (reqNote.number.equals(number)) {
                return reqNote.entry;
            }
        }
        return null;
    }
}
