/*
 * Checks every amount field of each bill, including fields on nested entry rows at any depth,
 * against the bound Constants.MAX_AMOUNT in both directions. It collects the captions of the
 * fields that fall outside it. All bills are checked before anything is raised, so a single
 * KDBizException reports every failing bill, one line each. One field set is shared by a bill and
 * all its entries, so a field that is out of range on several rows is named once for that bill.
 */
package kd.tmc.tm.common.validator;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.property.AmountProp;
import kd.bos.exception.KDBizException;
import kd.tmc.fbp.common.constant.Constants;

/**
 * 数值范围校验：保存前校验单据（含分录）的金额字段在 ±Constants.MAX_AMOUNT 之内（含边界）。
 */
public class NumericLimitValValidator {

    /**
     * 有金额超出范围时抛出业务异常，每张单据一行提示，列出单号与超出范围的字段名称。
     */
    public static void validate(DynamicObject[] bills) {
        // Messages gather across the whole array so that all failing bills are reported together.
        // When no bill fails, nothing is thrown.
        List<String> messages = new ArrayList<>(1);
        for (DynamicObject bill : bills) {
            // A LinkedHashSet keeps fields in the order they were first met and drops repeats. An
            // entry amount out of range on three rows therefore appears once in that bill's line.
            Set<String> fields = new LinkedHashSet<>(2);
            collectOutOfRange(bill, fields);
            if (!fields.isEmpty()) {
                // The bill number is read only when the entity type declares billno. Otherwise it
                // is the empty string and the line begins with the field list.
                String billNo = bill.getDataEntityType().getProperties().containsKey("billno") ? bill.getString("billno") : "";
                // %1$s takes the bill number and %2$s the field captions joined by 、. The range
                // printed in the message is fixed text and is not built from the constant.
                messages.add(ResManager.loadKDString("%1$s %2$s：超出金额最大值范围 -9,999,999,999,999.9999 至 9,999,999,999,999.9999",
                        "NumericLimitValValidator_0", "tmc-tm-common", billNo, String.join("、", fields)));
            }
        }
        // Throwing only after the loop is what lets one exception carry a line for each bad bill.
        if (!messages.isEmpty()) {
            throw new KDBizException(String.join("\n", messages));
        }
    }

    /**
     * Recurses through entry collections, passing the caller's set down so that nested rows add to
     * the same bill's list.
     */
    private static void collectOutOfRange(DynamicObject row, Set<String> fields) {
        for (IDataEntityProperty property : row.getDataEntityType().getProperties()) {
            // Only properties of type AmountProp are range-checked. Other numeric property types
            // are neither checked nor descended into.
            if (property instanceof AmountProp) {
                BigDecimal value = row.getBigDecimal(property.getName());
                // A null amount is skipped. The bounds are inclusive: a value exactly equal to
                // MAX_AMOUNT or its negation gives compareTo 0 and passes.
                if (value != null && (value.compareTo(Constants.MAX_AMOUNT) > 0 || value.compareTo(Constants.MAX_AMOUNT.negate()) < 0)) {
                    // The locale caption is stored rather than the property name, so two fields
                    // with the same caption merge into one entry in the set.
                    fields.add(property.getDisplayName().getLocaleValue());
                }
            } else {
                Object value = row.get(property.getName());
                // Any non-amount property whose value is an entry collection is descended into.
                // Properties holding scalars or base-data objects are left alone.
                if (value instanceof DynamicObjectCollection) {
                    for (DynamicObject entry : (DynamicObjectCollection) value) {
                        collectOutOfRange(entry, fields);
                    }
                }
            }
        }
    }
}
