// Stand-in for the credit limit service, over cr_creditlimit rows in the store. A trade bill's
// "credituse" names the credit limit it draws on; the limit keeps limitamt, usedamt (occupied now)
// and availamt (limitamt - usedamt, written for readers; the check reads the other two), and one
// entry row per movement: the trade's occupation (billid, its "amount", bizbillid 0) and each
// return made by a business bill (bizbillid, amount returned). The occupation is taken in the
// trade's amount as it stands (no currency conversion).
// The boolean that every caller passes as false is taken and given no meaning here.
package kd.tmc.fbp.common.helper;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public final class CreditLimitServiceHelper {

    private CreditLimitServiceHelper() {
    }

    /** Occupies the trade's amount on its credit limit (the trade is tradeBill, or bill when that is null). */
    public static void confirmCreditLimit(DynamicObject bill, DynamicObject tradeBill, boolean flag) {
        DynamicObject trade = tradeBill != null ? tradeBill : bill;
        DynamicObject limit = limitOf(trade);
        if (limit == null) {
            throw new KDBizException(String.format("%s has no credit limit to occupy.", trade.getString("billno")));
        }
        if (occupation(limit, trade) != null) {
            throw new KDBizException(String.format("%s already occupies the credit limit %s.", trade.getString("billno"), limit.getString("number")));
        }
        BigDecimal amount = trade.getBigDecimal("amount");
        BigDecimal available = limit.getBigDecimal("limitamt").subtract(limit.getBigDecimal("usedamt"));
        if (amount.compareTo(available) > 0) {
            throw new KDBizException(String.format("The credit limit %s has %s available, %s needs %s.",
                    limit.getString("number"), available.toPlainString(), trade.getString("billno"), amount.toPlainString()));
        }
        DynamicObject row = limit.getDynamicObjectCollection("entryentity").addNew();
        row.set("billentity", trade.getDataEntityType().getName());
        row.set("billid", trade.getPkValue());
        row.set("billno", trade.getString("billno"));
        row.set("amount", amount);
        use(limit, amount);
    }

    /** Gives back what the trade still occupies and drops its occupation and returns. */
    public static void cancelCreditLimit(DynamicObject bill, DynamicObject tradeBill, boolean flag) {
        DynamicObject trade = tradeBill != null ? tradeBill : bill;
        DynamicObject limit = limitOf(trade);
        if (limit == null || occupation(limit, trade) == null) {
            return;
        }
        BigDecimal outstanding = outstanding(limit, trade);
        limit.getDynamicObjectCollection("entryentity").removeIf(row -> row.getLong("billid") == trade.getLong("id"));
        use(limit, outstanding.negate());
    }

    /**
     * A business bill gives back amount of the trade's occupation, or all that is left when
     * finish (the trade is finished); never more than is left. A trade that occupies nothing
     * gives nothing back.
     */
    public static void returnCreditLimit(DynamicObject bizBill, DynamicObject tradeBill, boolean flag, BigDecimal amount, Long bizBillId, boolean finish) {
        DynamicObject limit = limitOf(tradeBill);
        if (limit == null || occupation(limit, tradeBill) == null) {
            return;
        }
        BigDecimal outstanding = outstanding(limit, tradeBill);
        BigDecimal back = finish || amount == null || amount.compareTo(outstanding) > 0 ? outstanding : amount;
        if (back.signum() <= 0) {
            return;
        }
        DynamicObject row = limit.getDynamicObjectCollection("entryentity").addNew();
        row.set("billentity", tradeBill.getDataEntityType().getName());
        row.set("billid", tradeBill.getPkValue());
        row.set("billno", tradeBill.getString("billno"));
        row.set("bizbillid", bizBillId);
        row.set("amount", back);
        use(limit, back.negate());
    }

    /** Takes back onto the trade's occupation what the business bill returned (as recorded). */
    public static void cancelReturnCreditLimit(DynamicObject bizBill, DynamicObject tradeBill, boolean flag, BigDecimal amount, Long bizBillId) {
        DynamicObject limit = limitOf(tradeBill);
        if (limit == null || bizBillId == null || bizBillId == 0L) {
            return;
        }
        BigDecimal returned = BigDecimal.ZERO;
        DynamicObjectCollection rows = limit.getDynamicObjectCollection("entryentity");
        for (DynamicObject row : rows) {
            if (row.getLong("billid") == tradeBill.getLong("id") && row.getLong("bizbillid") == bizBillId) {
                returned = returned.add(row.getBigDecimal("amount"));
            }
        }
        if (returned.signum() == 0) {
            return;
        }
        rows.removeIf(row -> row.getLong("billid") == tradeBill.getLong("id") && row.getLong("bizbillid") == bizBillId);
        use(limit, returned);
    }

    private static DynamicObject limitOf(DynamicObject trade) {
        DynamicObject ref = trade.getDynamicObject("credituse");
        return ref == null ? null : TmcDataServiceHelper.loadSingle(ref.getPkValue(), "cr_creditlimit");
    }

    private static DynamicObject occupation(DynamicObject limit, DynamicObject trade) {
        for (DynamicObject row : limit.getDynamicObjectCollection("entryentity")) {
            if (row.getLong("billid") == trade.getLong("id") && row.getLong("bizbillid") == 0L) {
                return row;
            }
        }
        return null;
    }

    /** The trade's occupation less its returns. */
    private static BigDecimal outstanding(DynamicObject limit, DynamicObject trade) {
        BigDecimal outstanding = BigDecimal.ZERO;
        for (DynamicObject row : limit.getDynamicObjectCollection("entryentity")) {
            if (row.getLong("billid") == trade.getLong("id")) {
                outstanding = row.getLong("bizbillid") == 0L ? outstanding.add(row.getBigDecimal("amount")) : outstanding.subtract(row.getBigDecimal("amount"));
            }
        }
        return outstanding;
    }

    /** Adds to the occupied amount (a negative amount gives back) and stores the limit. */
    private static void use(DynamicObject limit, BigDecimal amount) {
        BigDecimal used = limit.getBigDecimal("usedamt").add(amount);
        limit.set("usedamt", used);
        limit.set("availamt", limit.getBigDecimal("limitamt").subtract(used));
        SaveServiceHelper.save(new DynamicObject[]{limit});
    }
}
