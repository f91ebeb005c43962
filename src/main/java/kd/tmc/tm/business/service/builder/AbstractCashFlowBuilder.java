/*
 * Base for building and refreshing a trade bill's cash flows. build stores the view and model in
 * fields, delegates to bulidCashFlow and logs the elapsed milliseconds. refresh reloads the trade
 * bill and queries its tm_cashflow rows, optionally narrowed to one direction by getFilter. For
 * each row it snapshots fields with initCashFlow, lets the subclass transform them in
 * buildBillUpdateData, and copies the values back, then does the same for the "entrys" rows
 * matched by "no". Rows are changed in memory and returned, not saved here. Subclasses supply the
 * market ids, interest dates and direction that getDiscfactor combines with the reference date and
 * price rule.
 */
package kd.tmc.tm.business.service.builder;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.tmc.fbp.common.bean.tc.PriceRuleInfo;
import kd.tmc.fbp.common.helper.MarketDataHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.model.ModelAgent;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.common.util.TcDateUtils;

/**
 * 现金流构建抽象类
 */
public abstract class AbstractCashFlowBuilder implements ICashFlowBuilder {
	private static final Log logger = LogFactory.getLog(AbstractCashFlowBuilder.class);
	
	/**
	 * Set by both build and refresh; getReferDate reads this field, so it works only after one of
	 * them has run.
	 */
	protected ModelAgent model;
	/**
	 * 表单视图
	 */
	protected IFormView view;
	
	@Override
	public List<Map<String, Object> > build(IFormView view, ModelAgent model){
		long beginTime = System.currentTimeMillis();
		this.view = view;
		this.model = model;
		// The fields are assigned first because subclass code reads view and model while building.
		List<Map<String, Object>> res = bulidCashFlow();
		long endTime = System.currentTimeMillis();
		logger.info("现金流构建耗时：" + (endTime - beginTime) + "毫秒");
		return res;
	}

	/**
	 * 现金流构建
	 * @return
	 */
	protected abstract List<Map<String, Object> > bulidCashFlow();

	@Override
	public DynamicObject[] refresh(ModelAgent model) {
		// Only a model wrapping a DynamicObject is reloaded, with getTradeBillSelector fields; any
		// other model is used as given.
		if(model.getModel() instanceof DynamicObject) {
			// 更新成最新的业务单
			Long id = ((DynamicObject) model.getModel()).getLong("id");
			String entityName = ((DynamicObject) model.getModel()).getDynamicObjectType().getName();
			DynamicObject bill = TmcDataServiceHelper.loadSingle(id, entityName, String.join(",", getTradeBillSelector()));
			model.setModel(bill);
		}
		this.model = model;
		QFilter filter = new QFilter("billid", QCP.equals, model.getValue("id"));
		// 拆分现金流filter
		String direction = getFilter();
		// An empty direction leaves the filter on billid alone, so cash flows of every direction
		// are refreshed.
		if (EmptyUtil.isNoEmpty(direction))
			filter.and("cfdirection", QCP.equals, getFilter());
		
		DynamicObject[] cashFlows = TmcDataServiceHelper.load("tm_cashflow", String.join(",", getCashFlowSelector()), filter.toArray());
		// When the isRefresh hook declines, the result is null rather than an empty array.
		if (!isRefresh(model, cashFlows)) {
			return null;
		}
		for (DynamicObject bill : cashFlows) {
			// 构建需要更新的字段值
			Map<String, Object> cashFlow = initCashFlow(bill);
			cashFlow = buildBillUpdateData(cashFlow);
			// 根据构建好的值集合更新单据对应的属性
			cashFlow.forEach((key, val) -> {
				// initCashFlow stores billno under "no", so it is mapped back here; any other key
				// is written only if the cash-flow type has that property, and extra keys are
				// ignored.
				if("no".equals(key)) {
					bill.set("billno", val);
				}
				else if(bill.getDynamicObjectType().getProperties().containsKey(key)) {
					bill.set(key, val);
				}
			});
			// 单据分录更新
			if (bill.getDynamicObjectCollection("entrys").size() > 0) {
				Map<String, Map<String, Object>> billMap = initCashFlowEntry(bill);
				// 构建需要更新的字段值集合
				Map<String, Map<String, Object>> entrys = buildEntrysUpdateData(billMap);
				// 根据构建好的值集合更新单据分录对应的属性
				entrys.forEach((index, row) -> {
					for (DynamicObject entry : bill.getDynamicObjectCollection("entrys")) {
						// A row map applies to every entry whose "no" equals its key.
						if (entry.getString("no").equals(index)) {
							row.forEach((key, val) -> {
								// 赋值前验证分录是否有该字段
								if (entry.getDynamicObjectType().getProperties().containsKey(key))
									entry.set(key, val);
							});
						}
					}
				});
			}
		}
		return cashFlows;
	}

	/**
	 * 判断是否需要刷新
	 * @param bill
	 * @param cashFlows | 现金流
	 * @return
	 */
	protected boolean isRefresh(ModelAgent bill, DynamicObject[] cashFlows) {
		// By default every refresh proceeds.
		return true;
	}

	/**
	 * 初始化现金流
	 * @param bill
	 * @return
	 */
	protected Map<String, Object> initCashFlow(DynamicObject bill) {
		Map<String, Object> cashFlow = new HashMap<>();
		// Exposes billno as "no"; together with the next four fields this forms the map handed to
		// buildBillUpdateData.
		cashFlow.put("no", bill.getString("billno"));
		cashFlow.put("cfpaydate", bill.getDate("cfpaydate"));
		cashFlow.put("cfcurrency", bill.getDynamicObject("cfcurrency"));
		cashFlow.put("cfpayamount", bill.getBigDecimal("cfpayamount"));
		cashFlow.put("cfbizoperate", bill.getString("cfbizoperate"));
		return cashFlow;
	}

	/**
	 * 初始化分录数据
	 * @param bill
	 * @return
	 */
	protected Map<String, Map<String, Object>> initCashFlowEntry(DynamicObject bill) {
		Map<String, Map<String, Object>> entrys = new HashMap<>();
		// 单据分录更新
		for (DynamicObject entry : bill.getDynamicObjectCollection("entrys")) {
			// 构建需要更新的字段值集合
			Map<String, Object> cashFlow = new HashMap<>();
			cashFlow.put("no", entry.getString("no"));
			cashFlow.put("cfisratecfg", entry.getBoolean("cfisratecfg"));
			cashFlow.put("cfresetpredictrate", entry.getBigDecimal("cfresetpredictrate"));
			cashFlow.put("cffixrate", entry.getBigDecimal("cffixrate"));
			// Rows are keyed by "no", so two entries with the same number leave only the later
			// snapshot.
			entrys.put(entry.getString("no"), cashFlow);
		}
		return entrys;
	}

	/**
	 * 单据字段更新
	 * @param cashFlow
	 * @return
	 */
	protected abstract Map<String, Object> buildBillUpdateData(Map<String, Object> cashFlow);

	/**
	 * 单据分录更新
	 * @param cashFlow
	 * @return
	 */
	protected Map<String, Map<String, Object>> buildEntrysUpdateData(Map<String, Map<String, Object>> cashFlow) {
		// The default returns the snapshot unchanged, so entry fields are rewritten with their own
		// values unless a subclass overrides this.
		return cashFlow;
	}

	/**
	 * 设置现金流需要查询的字段
	 * @return
	 */
	protected List<String> getCashFlowSelector() {
		// "entrys" is selected so the entry rows, with "no", cfisratecfg, cfresetpredictrate and
		// cffixrate, are loaded for initCashFlowEntry.
		List<String> sic = new ArrayList<>(32);
		sic.add("billno");
		sic.add("cfresetpredictrate");
		sic.add("cfpaydate");
		sic.add("cfisratecfg");
		sic.add("entrys");
		sic.add("cfuserate");
		sic.add("cfprincipal");
		sic.add("cfosprincipal");
		sic.add("cfpv");
		sic.add("cfpayamount");
		sic.add("cfamount");
		sic.add("cfinterest");
		sic.add("cfcurrency");
		sic.add("cfdiscfactor");
		sic.add("cftheta");
		sic.add("no");
		sic.add("cfdealrival");
		sic.add("cfratefixdate");
		sic.add("cfbizoperate");
		sic.add("cffixrate");
		sic.add("cfishis");
		return sic;
	}

	/**
	 * 设置业务单需要查询的字段
	 * @return
	 */
	protected List<String> getTradeBillSelector(){
		// These are the fields loaded when refresh reloads the trade bill; subclasses can add to
		// the list.
		List<String> sic = new ArrayList<>();
		sic.add("amount");
		sic.add("bizdate");
		sic.add("currency");
		sic.add("settledate");
		sic.add("billstatus");
		sic.add("dateadjustmethod");
		sic.add("adjustsettledate");
		sic.add("basis");
		sic.add("workcalendar");
		sic.add("pricerule");
		sic.add("market");
		sic.add("settledelay");
		sic.add("counterparty");
		return sic;
	}


	/**
	 * 获取贴现因子
	 * @param cashFlow
	 * @param model
	 * @return
	 */
	protected PriceRuleInfo getDiscfactor(Map<String, Object> cashFlow, ModelAgent model) {
		// Reads the reference date from the model field but the price rule, market and interest
		// dates from the model parameter; the first argument is passed as null.
		return MarketDataHelper.getDiscfactor(null, getReferDate(), getPriceRule(model), getMarket(model), getIntDate(cashFlow, model));
	}

	/**
	 * 获取参考日期，为空时取当前日期
	 * @return
	 */
	protected Date getReferDate() {
		Date referDate = (Date) model.getValue("referdate");
		// An empty referdate falls back to the current date, so valuations without one are made as
		// of today.
		if (EmptyUtil.isEmpty(referDate)) {
			referDate = TcDateUtils.getCurrentDate();
		}
		return referDate;
	}

	/**
	 * 获取定价方法
	 * @param model
	 * @return
	 */
	protected DynamicObject getPriceRule(ModelAgent model){
		return (DynamicObject) model.getValue("pricerule");
	}

	/**
	 * 获取市场数据
	 * @param model
	 * @return
	 */
	protected abstract Long[] getMarket(ModelAgent model);

	/**
	 * 获取结息日
	 * @param cashFlow
	 * @param model
	 * @return
	 */
	protected abstract Date[] getIntDate(Map<String, Object> cashFlow, ModelAgent model);

	/**
	 * filter过滤条件
	 * @return
	 */
	protected abstract String getFilter();
}
