/*
 * Maps each of the four forex products on a combined request note to several names. These are the
 * trade bill entity it generates, the entry holding its lines, the entry fields that record the
 * generated bill id and flag, and the push operation. A caller finds a constant by bill entity or
 * by product type code, then reads the entry and field names from the getters.
 */
package kd.tmc.tm.common.enums;

import kd.tmc.fbp.common.enums.ProductTypeEnum;

/**
 * 组合交易申请单（tm_combreqnote）的产品分录：产品类型编码、生成的交易单实体、分录名、
 * 分录上的交易单id字段和已生成交易单标识字段，以及下推生成交易单的操作。
 */
public enum CombReqNoteEnum {

    FOREXSPOT(ProductTypeEnum.FOREXSPOT.getValue(), "tm_forex", "spotinfo",
            "spbizbillid", "spisbizbill", "pushandsavespot"),
    FOREXFORWARD(ProductTypeEnum.FOREXFORWARD.getValue(), "tm_forex_forward", "forwardinfo",
            "fobizbillid", "foisbizbill", "pushandsavefwd"),
    FOREXSWAPS(ProductTypeEnum.FOREXSWAPS.getValue(), "tm_forex_swaps", "swapsinfo",
            "swbizbillid", "swisbizbill", "pushandsaveswaps"),
    FOREXOPTION(ProductTypeEnum.FOREXOPTION.getValue(), "tm_forex_options", "optionsinfo",
            "opbizbillid", "opisbizbill", "pushandsaveoptions");

    /**
     * Product type code taken from ProductTypeEnum; getByProductType matches on it.
     */
    private final String productType;
    /**
     * Trade bill entity generated from the entry; getByBillType matches on it, and it has no
     * getter.
     */
    private final String billType;
    private final String entryName;
    private final String billIdName;
    private final String genbizbillField;
    /**
     * Operation key that pushes and saves a trade bill from this entry's lines.
     */
    private final String pushType;

    CombReqNoteEnum(String productType, String billType, String entryName, String billIdName,
                    String genbizbillField, String pushType) {
        this.productType = productType;
        this.billType = billType;
        this.entryName = entryName;
        this.billIdName = billIdName;
        this.genbizbillField = genbizbillField;
        this.pushType = pushType;
    }

    public String getEntryName() {
        return entryName;
    }

    public String getBillIdName() {
        return billIdName;
    }

    public String getGenbizbillField() {
        return genbizbillField;
    }

    public String getPushType() {
        return pushType;
    }

    /**
     * 按交易单实体取产品分录，没有对应的分录时返回null。
     */
    public static CombReqNoteEnum getByBillType(String billType) {
        // The first match wins. A null or unknown billType returns null, so callers must check for
        // null before calling the getters.
        for (CombReqNoteEnum combReqNote : values()) {
            if (combReqNote.billType.equals(billType)) {
                return combReqNote;
            }
        }
        return null;
    }

    /**
     * 按产品类型编码取产品分录，没有对应的分录时返回null。
     */
    public static CombReqNoteEnum getByProductType(String productType) {
        // Same lookup keyed by product code; a null or unmatched productType returns null.
        for (CombReqNoteEnum combReqNote : values()) {
            if (combReqNote.productType.equals(productType)) {
                return combReqNote;
            }
        }
        return null;
    }
}
