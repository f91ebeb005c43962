/*
 * Rebuilds the lifecycle entry rows of a forex forward or swap trade bill from its tm_bizrecord
 * business records. When the trade bill has no records, it instead builds one row, or a near/far
 * pair of rows, from the trade bill's own fields. deal is the entry point: it ignores other entity
 * types, picks the forward or swap builder, and optionally saves the bill. Every builder clears
 * the collection first, so repeated calls replace rows rather than append them. The init methods
 * are public and can reset rows from trade bill fields directly.
 */
package kd.tmc.tm.business.service.bizbill.forex;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

public class ForexLifecycleService {

	/**
	 * When isSaveTradeBill is false, the rebuilt rows exist only in memory and the caller must
	 * persist the bill.
	 */
	public static void deal(DynamicObject tradeBill, boolean isSaveTradeBill) {
		String entityName = tradeBill.getDataEntityType().getName();
		if (!"tm_forex_forward".equals(entityName) && !"tm_forex_swaps".equals(entityName)) {
			return;
		}
		if ("tm_forex_forward".equals(entityName)) {
			deal_forward(tradeBill);
		}
		if ("tm_forex_swaps".equals(entityName)) {
			deal_swaps(tradeBill);
		}
		// 保存交易单
		if (isSaveTradeBill) {
			SaveServiceHelper.save(new DynamicObject[] { tradeBill });
		}
	}

	private static void deal_forward(DynamicObject tradeBill) {
		DynamicObjectCollection lifecycles = tradeBill.getDynamicObjectCollection("lifecycle");
		// Clearing first means the rows always mirror the current records; init_forward clears
		// again, which changes nothing on the empty path.
		lifecycles.clear();

		List<String> selectProperties = new ArrayList<>();
		selectProperties.add("id");
		selectProperties.add("bizdate");
		selectProperties.add("enddate");
		selectProperties.add("currency");
		selectProperties.add("exrate");
		selectProperties.add("restamt");
		DynamicObject[] bizRecords = TmcDataServiceHelper.load("tm_bizrecord", String.join(",", selectProperties),
				new QFilter[] { new QFilter("tradebillid", "=", tradeBill.get("id")) }, "lv,seqno");
		if (EmptyUtil.isEmpty(bizRecords)) {
			init_forward(tradeBill);
		} else {
			int seq = 0;
			for (DynamicObject bizRecord : bizRecords) {
				DynamicObject lifecycle = lifecycles.addNew();
				seq++;
				lifecycle.set("seq", seq);
				// An enddate marks a date-range record. A record with both bizdate and enddate
				// gets "1", startdate_entry equal to bizdate, and enddate_entry filled. A record
				// without enddate gets "0" and adjdeliverydate_entry equal to bizdate, and its
				// enddate_entry receives the empty value.
				lifecycle.set("isdaterange_entry", EmptyUtil.isEmpty(bizRecord.get("enddate")) ? "0" : "1");
				lifecycle.set("currency_entry", bizRecord.get("currency"));
				lifecycle.set("amount_entry", bizRecord.getBigDecimal("restamt"));
				lifecycle.set("rate_entry", bizRecord.get("exrate"));
				if (EmptyUtil.isNoEmpty(bizRecord.get("enddate"))) {
					lifecycle.set("startdate_entry", bizRecord.get("bizdate"));
				} else {
					lifecycle.set("adjdeliverydate_entry", bizRecord.get("bizdate"));
				}
				lifecycle.set("enddate_entry", bizRecord.get("enddate"));
			}
		}
	}

	private static void deal_swaps(DynamicObject tradeBill) {
		DynamicObjectCollection lifecycles = tradeBill.getDynamicObjectCollection("lifecycle");
		lifecycles.clear();

		List<String> selectProperties = new ArrayList<>();
		selectProperties.add("id");
		selectProperties.add("swapdir");
		selectProperties.add("bizdate");
		selectProperties.add("currency");
		selectProperties.add("exrate");
		selectProperties.add("restamt");
		DynamicObject[] bizRecords = TmcDataServiceHelper.load("tm_bizrecord", String.join(",", selectProperties),
				new QFilter[] { new QFilter("tradebillid", "=", tradeBill.get("id")) }, "swapdir desc,lv,seqno");
		if (EmptyUtil.isEmpty(bizRecords)) {
			init_swaps(tradeBill);
		} else {
			int seq = 0;
			for (DynamicObject bizRecord : bizRecords) {
				DynamicObject lifecycle = lifecycles.addNew();
				seq++;
				lifecycle.set("seq", seq);
				lifecycle.set("swapdir_entry", bizRecord.get("swapdir"));
				lifecycle.set("currency_entry", bizRecord.get("currency"));
				lifecycle.set("amount_entry", bizRecord.get("restamt"));
				lifecycle.set("rate_entry", bizRecord.get("exrate"));
				lifecycle.set("adjdeliverydate_entry", bizRecord.get("bizdate"));
			}
		}
	}

	public static void init_forward(DynamicObject tradeBill) {
		DynamicObjectCollection lifecycles = tradeBill.getDynamicObjectCollection("lifecycle");
		lifecycles.clear();
		DynamicObject lifecycle = lifecycles.addNew();
		lifecycle.set("seq", 1);
		lifecycle.set("isdaterange_entry", tradeBill.get("isdaterange"));
		lifecycle.set("currency_entry", tradeBill.get("currency"));
		lifecycle.set("amount_entry", tradeBill.get("amount"));
		lifecycle.set("rate_entry", tradeBill.get("spotrate"));
		// The flag is read back after being copied from the trade bill. True uses the start and
		// end of the adjusted settlement range, and false uses the single adjusted settlement
		// date.
		if (lifecycle.getBoolean("isdaterange_entry")) {
			lifecycle.set("startdate_entry", tradeBill.get("adjsettledate_start"));
			lifecycle.set("enddate_entry", tradeBill.get("adjsettledate_end"));
		} else {
			lifecycle.set("adjdeliverydate_entry", tradeBill.get("adjustsettledate"));
		}
	}

	public static void init_swaps(DynamicObject tradeBill) {
		DynamicObjectCollection lifecycles = tradeBill.getDynamicObjectCollection("lifecycle");
		lifecycles.clear();
		// Both legs share currency and amount; the near leg takes spotrate and adjustsettledate,
		// and the far leg takes forwrate and adjustsettledate_far.
		DynamicObject near = lifecycles.addNew();
		near.set("seq", 1);
		near.set("swapdir_entry", "isnear");
		near.set("currency_entry", tradeBill.get("currency"));
		near.set("amount_entry", tradeBill.get("amount"));
		near.set("rate_entry", tradeBill.get("spotrate"));
		near.set("adjdeliverydate_entry", tradeBill.get("adjustsettledate"));
		DynamicObject far = lifecycles.addNew();
		far.set("seq", 2);
		far.set("swapdir_entry", "isfar");
		far.set("currency_entry", tradeBill.get("currency"));
		far.set("amount_entry", tradeBill.get("amount"));
		far.set("rate_entry", tradeBill.get("forwrate"));
		far.set("adjdeliverydate_entry", tradeBill.get("adjustsettledate_far"));
	}
}
