// Stand-in for the framework library's product types: the product type's number (value) and id,
// and the key of the entity that holds its trade bills.
package kd.tmc.fbp.common.enums;

import kd.bos.dataentity.resource.ResManager;

public enum ProductTypeEnum {

    FOREXSPOT("forexspot", "937486862912605184", "tm_forex", "外汇即期", "ProductTypeEnum_0"),
    FOREXFORWARD("forexforward", "937487193708953600", "tm_forex_forward", "外汇远期", "ProductTypeEnum_1"),
    FOREXSWAPS("forexswaps", "937487388609891328", "tm_forex_swaps", "外汇掉期", "ProductTypeEnum_2"),
    FOREXOPTION("forexoption", "941773368233832448", "tm_forex_options", "外汇期权", "ProductTypeEnum_3"),
    SWAP("swap", "952722152971330560", "tm_rateswap", "利率互换", "ProductTypeEnum_4"),
    FORWRATEAGREE("forwrateagree", "941771935417643008", "tm_forwrateagree", "远期利率协议", "ProductTypeEnum_5"),
    STRUCTDEPOSIT("structdeposit", "1062099683381586944", "tm_structdeposit", "结构性存款", "ProductTypeEnum_6"),
    BONDFIX("bondfix", "1200000000000000001", "tm_bond_fix", "固定利率债券", "ProductTypeEnum_7"),
    BONDFLOAT("bondfloat", "1200000000000000002", "tm_bond_float", "浮动利率债券", "ProductTypeEnum_8");

    private final String value;
    private final String id;
    private final String entity;
    private final String text;
    private final String key;

    ProductTypeEnum(String value, String id, String entity, String text, String key) {
        this.value = value;
        this.id = id;
        this.entity = entity;
        this.text = text;
        this.key = key;
    }

    public String getValue() {
        return value;
    }

    public String getId() {
        return id;
    }

    public String getEntity() {
        return entity;
    }

    public String getName() {
        return ResManager.loadKDString(text, key, "tmc-fbp-common");
    }

    public static ProductTypeEnum getEnumByValue(String value) {
        for (ProductTypeEnum type : values()) {
            if (type.value.equals(value)) {
                return type;
            }
        }
        return null;
    }

    public static ProductTypeEnum getEnumById(String id) {
        for (ProductTypeEnum type : values()) {
            if (type.id.equals(id)) {
                return type;
            }
        }
        return null;
    }
}
