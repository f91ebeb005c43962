/*
 * Builds the cash-flow schedule of an interest-rate or currency swap leg as a flat list of row
 * maps, ready for a grid. bulidCashFlow drives it: genInitCashFlow makes one parent row per
 * payment date (plus principal-exchange rows for currency swaps), genIntDate and getDfs fetch
 * discount factors for each pay date and the day before it, and genFinalCashFlow fills each parent
 * and appends its rate-reset child rows directly after it. Each parent's "resetSize" holds its
 * child count and each child holds -1, and fillFinalCashFlow depends on that layout to step from
 * parent to parent. Subclasses supply the trade terms through the abstract getters, and
 * freqPeriodResolver is built lazily once and reused across all basis calculations of one builder.
 */
package kd.tmc.tm.business.service.builder.rate;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.DBServiceHelper;
import kd.tmc.fbp.common.bean.tc.FreqPeriodListBean;
import kd.tmc.fbp.common.bean.tc.PriceRuleInfo;
import kd.tmc.fbp.common.constant.Constants;
import kd.tmc.fbp.common.enums.AdjustMethodEnum;
import kd.tmc.fbp.common.enums.BasisEnum;
import kd.tmc.fbp.common.enums.PayFrequeEnum;
import kd.tmc.fbp.common.enums.RateTermEnum;
import kd.tmc.fbp.common.enums.YieldTypeEnum;
import kd.tmc.fbp.common.helper.MarketDataHelper;
import kd.tmc.fbp.common.helper.WorkCalendarHelper;
import kd.tmc.fbp.common.helper.business.TradeBusinessHelper;
import kd.tmc.fbp.common.model.ModelAgent;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.common.util.TcDateUtils;
import kd.tmc.fbp.common.util.TermUtils;
import kd.tmc.tm.business.service.builder.AbstractCashFlowBuilder;
import kd.tmc.tm.common.enums.CashFlowTypeEnum;
import kd.tmc.tm.common.enums.SwapExchangeType;
import kd.tmc.tm.common.enums.SwapTypeEnum;
import kd.tmc.tm.common.helper.RateSwapHelper;

public abstract class AbstractSwapsCashFlowBuilder extends AbstractCashFlowBuilder {
	private static final Log logger = LogFactory.getLog(AbstractSwapsCashFlowBuilder.class);
	/**
	 * Lazily built by getBaseBasis only for staged ICMA actual/actual legs; once set it is reused
	 * for every later basis call of this builder, so the schedule terms must not change between
	 * calls.
	 */
	private FreqPeriodListBean freqPeriodResolver = null;

	/**
	 * Runs the whole pipeline in order: parent rows first (their adjusted pay dates are needed to
	 * know which discount factors to fetch), then the factors, then the calendar map, then the
	 * filled final list with reset rows.
	 */
	@Override
	protected List<Map<String, Object>> bulidCashFlow() {
		String swapType = (String) this.model.getValue("rateswaptype");
		String initPriExType = (String) this.model.getValue("initpriextype");
		String endPriExType = (String) this.model.getValue("endpriextype");
		Date endDate = (Date) this.model.getValue("enddate");
		// Rows here carry only number, type, dates, id and principal amounts; rates, interest and
		// present values are filled later by genFinalCashFlow.
		List<Map<String, Object>> unResetCashFlow = genInitCashFlow(endDate, swapType, initPriExType, endPriExType);
		// 支付日及其前一日
		Date[] intDate = genIntDate(unResetCashFlow);
		// Requests 2 dates per row, so a 4-row schedule asks the curve for 8 dates; an empty
		// result means the curve has no data and the build stops with a business exception.
		Map<Date, BigDecimal> dfs = getDfs(getReferDate(), getPriceRule(this.model), intDate);
		if (dfs.size() == 0) {
			throw new KDBizException(
					ResManager.loadKDString("该定价规则配置的收益曲线没有数据，请检查。", "AbstractSwapsCashFlowBuilder_0", "tmc-tm-business", new Object[0]));
		}
		DynamicObjectCollection workCalendars = getWorkCalendars();
		// 取出所有的涉及到的工作日历
		Map<Date, Boolean> workDateMap = getWorkCalendarMap(workCalendars, getValueDate(), endDate);
		List<Map<String, Object>> maps = genFinalCashFlow(workDateMap, unResetCashFlow, dfs, swapType);
		return maps;
	}

	/**
	 * Staged legs get one row per coupon date from the date list; otherwise a single-period
	 * schedule with at most 3 rows is built.
	 */
	protected List<Map<String, Object>> genInitCashFlow(Date endDate, String swapType, String initPriExType,
			String endPriExType) {

		String payFreq = getPayFreq();
		Date valueDate = getValueDate();
		boolean isStub = isStub();
		if (isPayStage()) {
			// 分段计息时按付息频率生成日期列表
			LinkedList<Date> dateList = RateSwapHelper.getDateList_PayStage(payFreq, valueDate, isStub, isPayDateFoward(),
					isStubFront(), getFirstCopDate(), getPenuCopDate(),model.getDynamicObject());
			return genCashFlow(swapType, dateList,initPriExType, endPriExType, endDate);
		}
		return genCashFlow(swapType,initPriExType, endPriExType, endDate);
	}

	/**
	 * Principal rows are only added for currency swaps: typeNum is 1 when only the initial
	 * exchange is actual (value-date row prepended), 2 when only the final one is (end-date row
	 * appended), 3 for both, 0 otherwise. Example: coupons Mar31, Jun30, Sep30, Dec31 with both
	 * actual give 6 rows, where row 1 (value date) and row 6 (end date) are capital and rows 2 to
	 * 5 carry the rate type.
	 */
	protected List<Map<String, Object>> genCashFlow(String swapType,LinkedList<Date> dateList,
			String initPriExType,String endPriExType,Date endDate) {
		CashFlowTypeEnum midType = isRateFloat() ? CashFlowTypeEnum.floatrate : CashFlowTypeEnum.fixedrate;
		int typeNum = 0;
		if (swapType.equals(SwapTypeEnum.currency.getValue())) {
			Date valueDate = getValueDate();
			boolean isInitActual = SwapExchangeType.Actual.getValue().equals(initPriExType);
			boolean isEndActual = SwapExchangeType.Actual.getValue().equals(endPriExType);
			if (isInitActual && !isEndActual) {
				dateList.addFirst(valueDate);
				typeNum = 1;
			} else if (!isInitActual && isEndActual) {
				dateList.addLast(endDate);
				typeNum = 2;
			} else if (isInitActual && isEndActual) {
				dateList.addFirst(valueDate);
				dateList.addLast(endDate);
				typeNum = 3;
			}
		}
		List<Map<String, Object>> cashFlow = new ArrayList<>(dateList.size());
		DynamicObjectCollection workCalendars = getWorkCalendars();
		// The calendar range starts at the first date in the list, which is the value date when an
		// initial exchange row was prepended.
		Map<Date, Boolean> workDateMap = getWorkCalendarMap(workCalendars, dateList.getFirst(), endDate);
		for (int i = 0; i < dateList.size(); i++) {
			Map<String, Object> cashFlowRow = new HashMap<>(16);
			cashFlowRow.put("no", Integer.toString(i + 1));
			if (i == 0 && (typeNum == 1 || typeNum == 3) || i == dateList.size() - 1 && (typeNum == 2 || typeNum == 3)) {
				cashFlowRow.put("cftype", CashFlowTypeEnum.capital);
			} else {
				cashFlowRow.put("cftype", midType);
			}
			cashFlowRow.put("cftype", midType);
			// The type of each row is finally decided here and in the next block: only the
			// prepended first row or appended last row becomes capital, carrying the exchange
			// amount and the notional in cfprincipal.
			if (i == 0 && (typeNum == 1 || typeNum == 3)) {
					cashFlowRow.put("cftype", CashFlowTypeEnum.capital);
					cashFlowRow.put("cfamount", getInitAmount());
					cashFlowRow.put("cfprincipal", getAmount());
			}
			if (i == dateList.size() - 1 && (typeNum == 2 || typeNum == 3)) {
				cashFlowRow.put("cftype", CashFlowTypeEnum.capital);
				cashFlowRow.put("cfamount", getEndAmount());
				cashFlowRow.put("cfprincipal", getAmount());
			}
			// Row numbers are 1-based strings in list order; reset rows later extend them as
			// "no.childNo".
			cashFlowRow.put("cfunadjpaydate", dateList.get(i));

			// 支付日
			Date payDate = calPayDate(workDateMap, (Date) cashFlowRow.get("cfunadjpaydate"));
			cashFlowRow.put("cfpaydate", payDate);
			cashFlowRow.put("id", DBServiceHelper.genGlobalLongId());
			cashFlow.add(cashFlowRow);
		}
		return cashFlow;
	}

	/**
	 * Single-period variant: interest is paid once at the end date. For currency swaps the order
	 * is initial capital row, interest row, final capital row, with each capital row present only
	 * when its exchange type is actual; adjusted dates come from the full work calendars rather
	 * than a cached map.
	 */
	protected List<Map<String, Object>> genCashFlow(String swapType,
			String initPriExType,String endPriExType,Date endDate) {
		List<Map<String, Object>> cashFlow = new ArrayList<>(3);
		CashFlowTypeEnum type = isRateFloat() ? CashFlowTypeEnum.floatrate : CashFlowTypeEnum.fixedrate;
		if (swapType.equals(SwapTypeEnum.currency.getValue())) {
			boolean isInitActual = SwapExchangeType.Actual.getValue().equals(initPriExType);
			boolean isEndActual = SwapExchangeType.Actual.getValue().equals(endPriExType);
			Map<String, Object> cashFlowRow = new HashMap<>(16);
			// Initial exchange only: capital at value date, then interest at end date.
			if (isInitActual && !isEndActual) {
				cashFlowRow.put("no", "1");
				cashFlowRow.put("cftype", CashFlowTypeEnum.capital);
				cashFlowRow.put("cfunadjpaydate", getValueDate());
				cashFlowRow.put("id", DBServiceHelper.genGlobalLongId());
				cashFlowRow.put("cfpaydate", calPayDate((Date) cashFlowRow.get("cfunadjpaydate")));
				cashFlowRow.put("cfamount", getInitAmount());
				cashFlowRow.put("cfprincipal", getAmount());
				cashFlow.add(cashFlowRow);
				cashFlowRow = new HashMap<>(16);
				cashFlowRow.put("no", "2");
				cashFlowRow.put("cftype", type);
				cashFlowRow.put("cfunadjpaydate", endDate);
				// 支付日
				Date payDate = calPayDate((Date) cashFlowRow.get("cfunadjpaydate"));
				cashFlowRow.put("cfpaydate", payDate);
				cashFlowRow.put("id", DBServiceHelper.genGlobalLongId());
				cashFlow.add(cashFlowRow);
			} else if (!isInitActual && isEndActual) {
				cashFlowRow.put("no", "1");
				cashFlowRow.put("cftype", type);
				cashFlowRow.put("cfunadjpaydate", endDate);
				Date payDate = calPayDate((Date) cashFlowRow.get("cfunadjpaydate"));
				cashFlowRow.put("cfpaydate", payDate);
				cashFlowRow.put("id", DBServiceHelper.genGlobalLongId());
				cashFlow.add(cashFlowRow);
				cashFlowRow = new HashMap<>(16);
				cashFlowRow.put("no", "2");
				cashFlowRow.put("cftype", CashFlowTypeEnum.capital);
				cashFlowRow.put("cfunadjpaydate", endDate);
				payDate = calPayDate((Date) cashFlowRow.get("cfunadjpaydate"));
				cashFlowRow.put("cfpaydate", payDate);
				cashFlowRow.put("id", DBServiceHelper.genGlobalLongId());
				cashFlowRow.put("cfamount", getEndAmount());
				cashFlowRow.put("cfprincipal", getAmount());
				cashFlow.add(cashFlowRow);
			} else if (isInitActual && isEndActual) {
				cashFlowRow.put("no", "1");
				cashFlowRow.put("cftype", CashFlowTypeEnum.capital);
				cashFlowRow.put("cfunadjpaydate", getValueDate());
				Date payDate = calPayDate((Date) cashFlowRow.get("cfunadjpaydate"));
				cashFlowRow.put("cfpaydate", payDate);
				cashFlowRow.put("id", DBServiceHelper.genGlobalLongId());
				cashFlowRow.put("cfamount", getInitAmount());
				cashFlowRow.put("cfprincipal", getAmount());
				cashFlow.add(cashFlowRow);
				cashFlowRow = new HashMap<>(16);
				cashFlowRow.put("no", "2");
				cashFlowRow.put("cftype", type);
				cashFlowRow.put("cfunadjpaydate", endDate);
				payDate = calPayDate((Date) cashFlowRow.get("cfunadjpaydate"));
				cashFlowRow.put("cfpaydate", payDate);
				cashFlowRow.put("id", DBServiceHelper.genGlobalLongId());
				cashFlow.add(cashFlowRow);
				cashFlowRow = new HashMap<>(16);
				cashFlowRow.put("no", "3");
				cashFlowRow.put("cftype", CashFlowTypeEnum.capital);
				cashFlowRow.put("cfunadjpaydate", endDate);
				payDate = calPayDate((Date) cashFlowRow.get("cfunadjpaydate"));
				cashFlowRow.put("cfpaydate", payDate);
				cashFlowRow.put("id", DBServiceHelper.genGlobalLongId());
				cashFlowRow.put("cfamount", getEndAmount());
				cashFlowRow.put("cfprincipal", getAmount());
				cashFlow.add(cashFlowRow);
			} else {
				cashFlowRow.put("no", "1");
				cashFlowRow.put("cftype", type);
				cashFlowRow.put("cfunadjpaydate", endDate);
				Date payDate = calPayDate((Date) cashFlowRow.get("cfunadjpaydate"));
				cashFlowRow.put("cfpaydate", payDate);
				cashFlowRow.put("id", DBServiceHelper.genGlobalLongId());
				cashFlow.add(cashFlowRow);
			}
		} else {
			Map<String, Object> cashFlowRow = new HashMap<>(16);
			cashFlowRow.put("no", "1");
			cashFlowRow.put("cftype", type);
			cashFlowRow.put("cfunadjpaydate", endDate);
			Date payDate = calPayDate((Date) cashFlowRow.get("cfunadjpaydate"));
			cashFlowRow.put("cfpaydate", payDate);
			cashFlowRow.put("id", DBServiceHelper.genGlobalLongId());
			cashFlow.add(cashFlowRow);
		}
		return cashFlow;
	}

	// 子类可以覆盖
	protected void initOtherData(Map<String, Object> cashFlow) {
	}

	/**
	 * Parents and children are added to one list in order: each parent row, then its reset
	 * children right after it. rowIndex advances on every row, so rowIndex - 1 always points at
	 * the previous parent, whatever its type.
	 */
	protected List<Map<String, Object>> genFinalCashFlow(Map<Date, Boolean> workDateMap,
			List<Map<String, Object>> cashFlow, Map<Date, BigDecimal> dfs, String swapType) {
		List<Map<String, Object>> finalCashFlow = new ArrayList<>(2 * cashFlow.size());
		int rowIndex = 0;
		boolean isFirstReset = true;
		boolean isLastReset = false;
		for (int i = 0; i < cashFlow.size(); i++) {
			Map<String, Object> cashFlowRow = cashFlow.get(i);
			CashFlowTypeEnum type = (CashFlowTypeEnum) cashFlowRow.get("cftype");
			// 非重置利率
			fillUnResetCashFlow(cashFlowRow, dfs, swapType);
			finalCashFlow.add(cashFlowRow);
			cashFlowRow.put("resetSize", 0);
			// Capital rows get no reset children and keep resetSize 0.
			if (type != CashFlowTypeEnum.capital) {
				Date startResetDate;
				// The first interest period starts at the value date; each later one starts at the
				// previous row's unadjusted pay date. Example: rows capital at value date,
				// interest Mar31, interest Jun30 give the periods value date to Mar31 and Mar31 to
				// Jun30.
				if (isFirstReset) {
					startResetDate = getValueDate();
				} else {
					startResetDate = (Date) cashFlow.get(rowIndex - 1).get("cfunadjpaydate");
				}
				Date endResetDate = (Date) cashFlowRow.get("cfunadjpaydate");
				// When interest is paid at period start, the period instead runs from this row's
				// date to the next interest row's date, or to the contract end date when the next
				// row is capital or absent.
				if (isPayDateFoward()) {
					startResetDate = (Date) cashFlowRow.get("cfunadjpaydate");
					Map<String, Object> nextCashFlowRow = null;
					if ((i < cashFlow.size() - 1) && (CashFlowTypeEnum) cashFlow.get(i + 1)
							.get("cftype") != CashFlowTypeEnum.capital) {
						nextCashFlowRow = cashFlow.get(i + 1);
					}
					if (nextCashFlowRow != null) {
						endResetDate = (Date) nextCashFlowRow.get("cfunadjpaydate");
					} else {
						endResetDate = (Date) this.model.getValue("enddate");
					}
				}
				int lastIndex = cashFlow.size() - 2;
				// The last interest period is either the final row or the row just before a
				// trailing capital row; the flag then stays true.
				if ((i == (cashFlow.size() - 2) && cashFlow.get(i + 1).get("cftype") == CashFlowTypeEnum.capital)
						|| i == cashFlow.size() - 1) {
					isLastReset = true;
				}
				genResetCashFlow(workDateMap, cashFlowRow, finalCashFlow, startResetDate, endResetDate, dfs,
						isFirstReset, isLastReset);
				isFirstReset = false;
			}
			rowIndex++;
		}

		// Runs only after every parent already has its children behind it, because multi-reset
		// amounts read those children.
		fillFinalCashFlow(finalCashFlow, dfs);
		return finalCashFlow;
	}

	/**
	 * Sets the fields every parent row needs before resets are built. Capital rows get their final
	 * money values here; interest rows only get the outstanding principal that genResetCashFlow
	 * multiplies.
	 */
	protected void fillUnResetCashFlow(Map<String, Object> cashFlowRow, Map<Date, BigDecimal> dfs, String swapType) {
		cashFlowRow.put("cfcurrency", getCurrency());
		CashFlowTypeEnum type = (CashFlowTypeEnum) cashFlowRow.get("cftype");
		// Pay frequency is shown only on interest rows of staged legs and is null otherwise.
		cashFlowRow.put("cfpayfreq", getPayfreq(type));
		Date payDate = (Date) cashFlowRow.get("cfpaydate");
		BigDecimal disCFactor = dfs.get(payDate);
		cashFlowRow.put("cfdiscfactor", disCFactor);
		// Non-currency swaps always use 1.
		cashFlowRow.put("cfexchangerate", getExchangeRate(swapType));
		if (type == CashFlowTypeEnum.capital) {
			BigDecimal amount = (BigDecimal) cashFlowRow.get("cfamount");
			cashFlowRow.put("cfpayamount", amount);
			cashFlowRow.put("cfinterest", BigDecimal.ZERO);
			// A missing day-before factor counts as 0 here. Theta example: df 0.98 at pay date,
			// 0.9799 the day before, amount 1,000,000 give 0.0001 * 1,000,000 = 100, stored as
			// -100.
			BigDecimal dft_1 = dfs.get(TcDateUtils.getLastDay(payDate, 1));
			if (dft_1 == null) {
				dft_1 = BigDecimal.ZERO;
			}
			cashFlowRow.put("cftheta", roundDecimal(disCFactor.subtract(dft_1).multiply(amount)).negate());
			cashFlowRow.put("cfpv", roundDecimal(amount.multiply(disCFactor)));
		} else {
			// Every interest row uses the full notional as outstanding principal; nothing is
			// amortised here.
			BigDecimal osprincipal = getAmount();
			cashFlowRow.put("cfosprincipal", osprincipal);
		}
		initOtherData(cashFlowRow);
	}

	/**
	 * Appends the reset children of one interest row and sets its amount. The first child is
	 * always created and priced on its own; when a staged floating leg's pay frequency is longer
	 * than the index term, further children are generated term by term up to endResetDate, and
	 * their forward rates are fetched in a single batch.
	 */
	private void genResetCashFlow(Map<Date, Boolean> workDateMap, Map<String, Object> cashFlowRow,
			List<Map<String, Object>> finalCashFlow, Date firstResetDate, Date endResetDate,
			Map<Date, BigDecimal> dfs, Boolean isFirstReset, Boolean isLastReset) {
		long beginTime = System.currentTimeMillis();
		boolean isFloat = isRateFloat();
		boolean isStages = isPayStage();
		Long pid = (Long) cashFlowRow.get("id");
		String unNo = (String) cashFlowRow.get("no");// 取序号
		String term = "";
		boolean isAfter = false;
		Date unAdjStartDate = firstResetDate;
		Date unAdjEndDate;
		int no = 1;
		boolean isMuti = false;// 是否具有多个子行，默认不具有
		Map<String, Object> resetRow = new HashMap<>(16);
		DynamicObject referRateDO = getReferRate();
		// Quoted-term legs take the term from the reference rate: a front stub uses the first
		// reference rate in the first period, a back stub uses the penultimate one in the last
		// period. Custom-term legs take it from the reset frequency instead.
		if (isFloat) {
			if (isRateQuoteDays()) {
				// 首段且前置残段时取首段基准利率
				if ((isFirstReset) && isStub() && isStubFront()) {
					referRateDO = getFirstReferRate();
					term = referRateDO.getString("term");
				} else if (isLastReset && isStub() && !isStubFront()) { // 是否尾段
					referRateDO = getPenuReferRate();
					term = referRateDO.getString("term");
				} else {
					term = referRateDO.getString("term");
				}
				// 是否分段计息
				if (isStages) {
					// 付息频率长于利率期限时，一个付息期内拆分为多个子行
					isAfter = isFreqAfter(PayFrequeEnum.valueOf(term).getName(), getPayFreq());
					// Example: pay frequency 6M against a 3M index term makes isAfter true, so the
					// payment period is split into several children.
					if (isAfter) {
						isMuti = true;
					}
				}
			} else {// 自定义期限
				term = RateTermEnum.getEnum(getRateResetFreq()).getValue();
			}
		}
		// 首条重置的结束日：多段时按期限推算，且不晚于重置结束日
		if (isPayStage()) {
			// A split period's first child ends one term after the start, capped at endResetDate;
			// an unsplit staged period uses the whole period; a non-staged leg runs to the
			// contract end date.
			if (isAfter) {
				RateTermEnum.valueOf(term).getName();
				unAdjEndDate = PayFrequeEnum.getNextDateByPayfreq(unAdjStartDate, PayFrequeEnum.valueOf(term));
				if (unAdjEndDate.after((Date) endResetDate)) {
					unAdjEndDate = endResetDate;
				}
			} else {
				unAdjEndDate = endResetDate;
			}
		} else {
			unAdjEndDate = (Date) this.model.getValue("enddate");
		}
		// 子行默认
		resetRow.put("pid", pid);
		resetRow.put("id", DBServiceHelper.genGlobalLongId());
		resetRow.put("no", unNo + "." + no);
		resetRow.put("cfresetpaydate", cashFlowRow.get("cfpaydate"));
		resetRow.put("cfunadjstartdate", unAdjStartDate);
		resetRow.put("cfadjstartdate", calPayDate((Date) resetRow.get("cfunadjstartdate")));
		resetRow.put("cfunadjenddate", unAdjEndDate);
		resetRow.put("cfadjenddate", calPayDate((Date) resetRow.get("cfunadjenddate")));
		// Dates are flagged as adjusted unless the adjust method is no_adjust.
		resetRow.put("cfisadjust", !getAdjustMethod().equals(AdjustMethodEnum.no_adjust.getValue()));
		int periodDays = calPeriodDays((Date) resetRow.get("cfadjstartdate"), (Date) resetRow.get("cfadjenddate"));
		resetRow.put("cfperioddays", periodDays);
		resetRow.put("cfbasis", getBasis());
		// 如果是固定利率 只有一行重置日
		if (isFloat) {
			Date rateFixDate;
			// 利率重置天数加减
			if (isRateResetFoward()) {
				rateFixDate = TradeBusinessHelper.callDelayAdjustSettleDate(getWorkCalendars(),
						(Date) resetRow.get("cfadjstartdate"), -getRateResetOffSet(), AdjustMethodEnum.backward);
				resetRow.put("cfratefixdate", rateFixDate);
			} else {
				rateFixDate = TradeBusinessHelper.callDelayAdjustSettleDate(getWorkCalendars(),
						(Date) resetRow.get("cfadjenddate"), -getRateResetOffSet(), AdjustMethodEnum.backward);
				resetRow.put("cfratefixdate", rateFixDate);
			}
			// 基准利率
			resetRow.put("cfratefixindex", referRateDO);
			resetRow.put("cfreferindexfreq", term);
			// 自定义期限时重置频率取期限，否则分段计息时多段取期限、单段取付息频率
			if (!isRateQuoteDays()) {
				resetRow.put("cfresetfreq", term);
			} else if (isStages) {
				resetRow.put("cfresetfreq", isAfter ? term : getPayFreq());
			}
			// Only the first reset of the leg can carry a preset first fixing rate, and the
			// rate-configured flag is set when that rate is present.
			if (isFirstReset) {
				resetRow.put("cffixrate", getFirstFixedRate());
				if (EmptyUtil.isNoEmpty(getFirstFixedRate())) {
					resetRow.put("cfisratecfg", true);
				}
			}
			// Only fixings after the reference date get a forward estimate, read from the curve
			// for the window from the fixing date to fixing date plus one term; past fixings keep
			// no predicted rate.
			if (rateFixDate.after(getReferDate())) {
				Date indexDate = TermUtils.getDateByTerm(RateTermEnum.valueOf(term).getName(), rateFixDate);
				Map<Date, BigDecimal> furDF = MarketDataHelper.getFurRateByYieldCurve(this.view, YieldTypeEnum.ref,
						getPriceRule(model),
						getMarket(model)[0], getReferDate(), rateFixDate, new Date[] { indexDate });
				resetRow.put("cfresetpredictrate", furDF.get(indexDate));
			}
			resetRow.put("cfratemargin", getRateMargin());
			BigDecimal muUseRate = null;
			BigDecimal fixRate = (BigDecimal) resetRow.get("cffixrate");
			// A null or zero fixed rate falls back to the predicted rate (0 when there is none)
			// plus the margin. Example: prediction 2.8 and margin 0.2 give a use rate of 3.0.
			if ((fixRate == null) || fixRate.compareTo(BigDecimal.ZERO) == 0) {
				BigDecimal resetPreRate = resetRow.get("cfresetpredictrate") == null ? BigDecimal.ZERO
						: (BigDecimal) resetRow.get("cfresetpredictrate");
				muUseRate = resetPreRate.add(getRateMargin());
			} else {
				muUseRate = fixRate.add(getRateMargin());
			}
			resetRow.put("cfuserate", muUseRate);
			// Margin amount = notional * margin% * year fraction. Example: 1,000,000 * 0.2 / 100 *
			// 0.25 = 500.
			resetRow.put("cfmarginamt", getAmount().multiply(getRateMargin().divide(Constants.ONE_HUNDRED))
					.multiply(getBaseBasis(resetRow)));
		} else {
			// Fixed legs have a single child fixed at the trade start date, with use rate equal to
			// the fixed rate.
			resetRow.put("cfratefixdate", this.model.getValue("startdate"));
			resetRow.put("cffixrate", getFixedRate());
			resetRow.put("cfuserate", getFixedRate());
		}
		// The parent amount is priced from this first child right away; fillFinalCashFlow later
		// overwrites it when the parent ends up with more than one child.
		calStartRowAmtWhenOneReset(cashFlowRow, resetRow, (Date) cashFlowRow.get("cfpaydate"), calPayDate(firstResetDate),
				dfs);
		// -1 marks a child row, so fillFinalCashFlow never treats it as a parent.
		resetRow.put("resetSize", -1);
		// 设置1个子行
		finalCashFlow.add(resetRow);
		if (isMuti) {
			// 多段计息 几条子行
			Map<Date, List<Date>> dateMap = new HashMap<>();
			unAdjStartDate = firstResetDate;
			// Children whose fixing is after the reference date are recorded in dateMap (fixing
			// date to index date), so a single batch curve call serves them all. Example: Jan1 to
			// Jul1 with a 3M term gives children Jan1 to Apr1 and Apr1 to Jul1, and the loop stops
			// because Apr1 plus 3M is not before Jul1.
			List<Map<String, Object>> resetRows = new ArrayList<>();
			// 按期限逐段生成后续子行，直到重置结束日
			while ((PayFrequeEnum.getNextDateByPayfreq(unAdjStartDate, PayFrequeEnum.valueOf(term)))
					.before(endResetDate)) {
				no++;
				resetRow = new HashMap<>(16);
				unAdjStartDate = (Date) PayFrequeEnum.getNextDateByPayfreq(unAdjStartDate,
						PayFrequeEnum.valueOf(term));
				resetRow.put("cfreferindexfreq", term);
				resetRow.put("cfunadjstartdate", unAdjStartDate);
				unAdjEndDate = PayFrequeEnum.getNextDateByPayfreq(unAdjStartDate, PayFrequeEnum.valueOf(term));
				if (unAdjEndDate.before(endResetDate)) {
					resetRow.put("cfunadjenddate", unAdjEndDate);
				} else {
					resetRow.put("cfunadjenddate", endResetDate);
				}
				resetRow.put("id", DBServiceHelper.genGlobalLongId());
				resetRow.put("pid", pid);
				resetRow.put("no", unNo + "." + no);
				resetRow.put("cfresetpaydate", cashFlowRow.get("cfpaydate"));
				resetRow.put("cfadjstartdate", calPayDate(workDateMap, (Date) resetRow.get("cfunadjstartdate")));
				resetRow.put("cfadjenddate", calPayDate(workDateMap, (Date) resetRow.get("cfunadjenddate")));
				periodDays = calPeriodDays((Date) resetRow.get("cfadjstartdate"), (Date) resetRow.get("cfadjenddate"));
				resetRow.put("cfperioddays", periodDays);
				resetRow.put("cfbasis", getBasis());
				resetRow.put("cfisadjust", !getAdjustMethod().equals(AdjustMethodEnum.no_adjust.getValue()));
				resetRow.put("cfratefixindex", referRateDO);
				// 期限值 频率
				resetRow.put("cfreferindexfreq", term);
				// 分段计息时，多段取期限，否则取付息频率
				if (isStages) {
					resetRow.put("cfresetfreq", isAfter ? term : getPayFreq());
				}
				resetRow.put("cfratemargin", getRateMargin());
				// 定盘日
				Date rateFixDate;
				if (isRateResetFoward()) {
					rateFixDate = TradeBusinessHelper.callDelayAdjustSettleDate(getWorkCalendars(),
							(Date) resetRow.get("cfadjstartdate"), -getRateResetOffSet(), AdjustMethodEnum.backward);
					resetRow.put("cfratefixdate", rateFixDate);
				} else {
					rateFixDate = TradeBusinessHelper.callDelayAdjustSettleDate(getWorkCalendars(),
							(Date) resetRow.get("cfadjenddate"), -getRateResetOffSet(), AdjustMethodEnum.backward);
					resetRow.put("cfratefixdate", rateFixDate);
				}
				// The temporary "indexDate" key carries the lookup date to the batch step below
				// and is removed there; null means the fixing is already past.
				if (rateFixDate.after(getReferDate())) {
					Date indexDate = TermUtils.getDateByTerm(RateTermEnum.valueOf(term).getName(), rateFixDate);
					dateMap.put(rateFixDate, Collections.singletonList(indexDate));
					resetRow.put("indexDate", indexDate);
					resetRows.add(resetRow);
				} else {
					resetRow.put("indexDate", null);
					resetRows.add(resetRow);
				}
				resetRow.put("cfmarginamt", getAmount().multiply(getRateMargin().divide(Constants.ONE_HUNDRED))
						.multiply(getBaseBasis(resetRow)));
				resetRow.put("resetSize", -1);
				finalCashFlow.add(resetRow);
			}
			// Later children never use the first fixed rate: their use rate is the batch forward
			// rate (0 when absent) plus the margin.
			if (!resetRows.isEmpty()) {
				Map<Date, BigDecimal> furRateByYieldCurveResult = new HashMap<>(15);
				if (!dateMap.isEmpty()) {
					long begin = System.currentTimeMillis();
					furRateByYieldCurveResult = MarketDataHelper.getFurRateByBatchYieldCurve(this.view, YieldTypeEnum.ref,
							getPriceRule(model), getMarket(model)[0], getReferDate(), dateMap);
					long end = System.currentTimeMillis();
					logger.info("批量通过收益率曲线获取远期利率耗时：" + (end - begin) + "毫秒");
				}
				for (Map<String, Object> resetCashFlowRow : resetRows) {

					Date indexDate = (Date) resetCashFlowRow.remove("indexDate");
					if (!EmptyUtil.isEmpty(indexDate) && furRateByYieldCurveResult != null) {
						resetCashFlowRow.put("cfresetpredictrate", furRateByYieldCurveResult.get(indexDate));
					}
					BigDecimal resetPreRate = resetCashFlowRow.get("cfresetpredictrate") == null ? BigDecimal.ZERO
							: (BigDecimal) resetCashFlowRow.get("cfresetpredictrate");
					BigDecimal muUseRate = resetPreRate.add(getRateMargin());
					resetCashFlowRow.put("cfuserate", muUseRate);
				}
			}
		}
		// The parent's resetSize equals the number of children appended behind it.
		cashFlowRow.put("resetSize", no);
		long endTime = System.currentTimeMillis();
		logger.info("生成重置现金流耗时：" + (endTime - beginTime) + "毫秒");
	}

	/**
	 * Visits only parents: each step skips the parent plus its resetSize children. Example: a
	 * parent at index 1 with resetSize 2 has children at 2 and 3, so the next visit is index 4;
	 * capital rows step by 1.
	 */
	private void fillFinalCashFlow(List<Map<String, Object>> finalCashFlow, Map<Date, BigDecimal> dfs) {
		Date lastPayDate = null;
		int resetSize;
		for (int i = 0; i < finalCashFlow.size(); i += resetSize + 1) {
			Map<String, Object> cashFlowRow = finalCashFlow.get(i);
			resetSize = ((Integer) cashFlowRow.get("resetSize"));

			// Single-child parents keep the amount set in genResetCashFlow; only multi-child
			// parents are repriced.
			if (resetSize > 1) {
				List<Map<String, Object>> resetRowList = new ArrayList<>(resetSize);
				for (int j = 1; j <= resetSize; j++) {
					resetRowList.add(finalCashFlow.get(i + j));
				}
				calStartRowAmtWhenMultiReset(cashFlowRow, resetRowList, (Date) cashFlowRow.get("cfpaydate"), lastPayDate,
						dfs);
			}
			// The previous parent's pay date, capital rows included, is the discounting base for
			// the next multi-reset parent.
			lastPayDate = (Date) cashFlowRow.get("cfpaydate");
		}
	}

	/**
	 * Compounds the children of a floating parent: rate factor = product of (1 + rate/100 * year
	 * fraction) minus 1. Example: 3% and 3.2% each over 0.25 give 1.0075 * 1.008 - 1 = 0.01556, so
	 * 1,000,000 earns 15,560 before direction and discounting. Fixed-rate parents are left
	 * unchanged.
	 */
	private void calStartRowAmtWhenMultiReset(Map<String, Object> startRow, List<Map<String, Object>> resetRowList,
			Date payDay, Date payDayBefore, Map<Date, BigDecimal> dfs) {
		BigDecimal orPricipal = (BigDecimal) startRow.get("cfosprincipal");
		CashFlowTypeEnum rateType = (CashFlowTypeEnum) startRow.get("cftype");
		if (CashFlowTypeEnum.floatrate == rateType) {// 浮动利率的情况
			BigDecimal useRate = BigDecimal.ONE;
			for (Map<String, Object> resetRow : resetRowList) {
				BigDecimal baseBasis = getBaseBasis(resetRow);
				BigDecimal tempUseRate = (BigDecimal) resetRow.get("cfuserate");
				useRate = useRate
						.multiply(BigDecimal.ONE.add(tempUseRate.divide(Constants.ONE_HUNDRED, 10, 4).multiply(baseBasis)));
			}
			useRate = useRate.subtract(BigDecimal.ONE);
			BigDecimal amount = orPricipal.multiply(useRate);
			// For interest paid at period start with discounting on, the amount is scaled by
			// df(pay) alone for the first parent, else by df(pay) / df(previous pay) at 10
			// decimals, half-up.
			if (isPayDateFoward() && isDiscount()) {
				if (payDayBefore == null) {
					amount = amount.multiply(dfs.get(payDay));
				} else {
					amount = amount.multiply(dfs.get(payDay).divide(dfs.get(payDayBefore), 10, 4));
				}
			}
			// The sign comes from the subclass's amount direction, and the result is rounded to 10
			// decimals like every money value here.
			amount = amount.multiply(getAmtDir());
			amount = roundDecimal(amount);
			startRow.put("cfamount", amount);
			startRow.put("cfpayamount", amount);
			startRow.put("cfinterest", amount);
			Date payDate = (Date) startRow.get("cfpaydate");
			BigDecimal dft_1 = dfs.get(TcDateUtils.getLastDay(payDate, 1));
			// A missing day-before factor counts as 0 in theta.
			if (dft_1 == null)
				dft_1 = BigDecimal.ZERO;
			BigDecimal disCFactor = dfs.get(payDate);
			startRow.put("cftheta", roundDecimal(disCFactor.subtract(dft_1).multiply(amount)).negate());
			startRow.put("cfpv", roundDecimal(amount.multiply(disCFactor)));
		}
	}

	// 单个子行：余额 * 使用利率 * 计息基础
	private void calStartRowAmtWhenOneReset(Map<String, Object> startRow, Map<String, Object> resetRow, Date payDay,
			Date payDayBefore, Map<Date, BigDecimal> dfs) {
		// Simple interest: amount = principal * rate/100 * year fraction. Example: 1,000,000 at
		// 3.5% over 0.25 gives 8,750; rows of any other type get 0.
		BigDecimal useRate = (BigDecimal) resetRow.get("cfuserate");
		BigDecimal orPricipal = (BigDecimal) startRow.get("cfosprincipal");
		BigDecimal baseBasis = getBaseBasis(resetRow);
		CashFlowTypeEnum rateType = (CashFlowTypeEnum) startRow.get("cftype");
		BigDecimal amount = BigDecimal.ZERO;
		if ((CashFlowTypeEnum.fixedrate == rateType) || (CashFlowTypeEnum.floatrate == rateType)) {
			amount = orPricipal.multiply(useRate.divide(Constants.ONE_HUNDRED, 10, 4)).multiply(baseBasis);
			if (isPayDateFoward() && isDiscount()) {
				if (payDayBefore == null) {
					amount = amount.multiply(dfs.get(payDay));
				} else {
					amount = amount.multiply(dfs.get(payDay).divide(dfs.get(payDayBefore), 10, 4));
				}
			}
		}
		amount = amount.multiply(getAmtDir());
		amount = roundDecimal(amount);
		startRow.put("cfamount", amount);
		startRow.put("cfpayamount", amount);
		startRow.put("cfinterest", amount);
		Date payDate = (Date) startRow.get("cfpaydate");
		BigDecimal dft_1 = dfs.get(TcDateUtils.getLastDay(payDate, 1));
		// In this method a missing day-before factor counts as 1, so theta becomes -(df - 1) *
		// amount.
		if (dft_1 == null)
			dft_1 = BigDecimal.ONE;
		BigDecimal disCFactor = dfs.get(payDate);
		startRow.put("cftheta", roundDecimal(disCFactor.subtract(dft_1).multiply(amount)).negate());
		startRow.put("cfpv", roundDecimal(amount.multiply(disCFactor)));
	}

	/**
	 * 计算两个日期之间的天数，按照定义的计息基础
	 */
	private int calPeriodDays(Date startDate, Date endDate) {
		// The day count follows the leg's basis and its work calendars.
		DynamicObjectCollection workCalendarsColl = getWorkCalendars();
		return TradeBusinessHelper.getBasis_BetweenDay(startDate, endDate, BasisEnum.getEnum(getBasis()),
				workCalendarsColl.toArray(new DynamicObject[0]));
	}

	/**
	 * Produces pairs in row order, [payDate, day before payDate], so n rows give 2n dates for the
	 * discount-factor request.
	 */
	private Date[] genIntDate(List<Map<String, Object>> cashFlow) {
		Date[] intDate = new Date[cashFlow.size() * 2];
		int i = 0;
		for (Map<String, Object> cashFlowRow : cashFlow) {
			intDate[i] = (Date) cashFlowRow.get("cfpaydate");
			intDate[i + 1] = TcDateUtils.getLastDay(intDate[i], 1);
			i += 2;
		}
		return intDate;
	}

	/**
	 * Only the first yield curve returned for the price rule is used.
	 */
	protected Map<Date, BigDecimal> getDfs(Date referDate, DynamicObject priceRule, Date[] intDate) {
		Long[] marketId = getMarket(this.model);
		PriceRuleInfo prInfo = MarketDataHelper.getDiscfactor(this.view, referDate, priceRule, marketId, intDate);
		return prInfo.getYieldCurve()[0].getDfMap();
	}

	/**
	 * Adjusts against the full work calendars; null dates pass through as null.
	 */
	protected Date calPayDate(Date unAdjDate) {
		if (unAdjDate == null) {
			return null;
		}
		AdjustMethodEnum adjustMethodEnum = AdjustMethodEnum.getEnumByValue(getAdjustMethod());
		return TradeBusinessHelper.callAdjustSettleDate(getWorkCalendars(), unAdjDate, adjustMethodEnum);
	}

	/**
	 * Same adjustment as the other calPayDate overload, but reads the precomputed date map instead
	 * of the calendars.
	 */
	private Date calPayDate(Map<Date, Boolean> workDateMap, Date unAdjDate) {
		if (unAdjDate == null) {
			return null;
		}
		AdjustMethodEnum adjustMethodEnum = AdjustMethodEnum.getEnumByValue(getAdjustMethod());
		Date date = TradeBusinessHelper.callAdjustSettleDateForCache(workDateMap, unAdjDate, adjustMethodEnum);
		return date;
	}

	/**
	 * 获取时间段之内的工作日历
	 *
	 * @param workCalendars 工作日历
	 * @param beginDate     开始日期
	 * @param endDate       结束日期
	 */
	public static Map<Date, Boolean> getWorkCalendarMap(DynamicObjectCollection workCalendars, Date beginDate, Date endDate) {
		// No calendars gives an empty map, leaving the calendar lookup with no day types to use.
		if (workCalendars == null || workCalendars.size() == 0) {
			return new HashMap<>(10);
		}
		Long[] wcIds = workCalendars.stream()
				.map(w -> w.getDynamicObject("fbasedataid")
						.getLong("id")).collect(Collectors.toList())
				.toArray(new Long[1]);
		// The window is widened by 10 days before beginDate and after endDate, giving room for
		// dates that adjustment moves across the range edges.
		return WorkCalendarHelper.getDateTypeMap(wcIds, TcDateUtils.getLastDay(beginDate, 10), TcDateUtils.getNextDay(endDate, 10));
	}

	// 货币互换
	private BigDecimal getExchangeRate(String swapType) {
		// Only currency swaps ask the subclass for a rate.
		if (swapType.equals(SwapTypeEnum.currency.getValue())) {
			return getExchangeRate();
		}
		return BigDecimal.ONE;
	}

	/**
	 * The default is null; subclasses for currency swaps override this.
	 */
	protected BigDecimal getExchangeRate() {
		return null;
	}

	// 付息频率 付息阶段
	private String getPayfreq(CashFlowTypeEnum type) {
		// Capital rows and non-staged legs get null.
		String payFreq = getPayFreq();
		boolean isCapital = type == CashFlowTypeEnum.capital;
		boolean isPayStage = isPayStage();
		if (!isCapital && isPayStage) {
			return payFreq;
		}
		return null;
	}

	/**
	 * 利率期限和付息频率对比，付息频率长于利率期限时返回 true
	 * 
	 * @param term    利率期限
	 * @param payFreq 付息频率
	 */
	private boolean isFreqAfter(String term, String payFreq) {
		// Compares whole months first (years * 12 + months), then days only on a month tie.
		// Example: pay frequency 6M against term 3M gives 6 > 3, so true; 3M against 3M gives
		// false.
		boolean isAfer = false;
		PayFrequeEnum payFreqEnum = PayFrequeEnum.valueOf(payFreq);
		int month = payFreqEnum.getMonth();
		int day = payFreqEnum.getDay();

		Map<String, Integer> termMap = TermUtils.getYMD(term);
		int termMonth = termMap.get("y") * 12 + termMap.get("m");
		int termDay = termMap.get("d");
		if (month > termMonth) {
			isAfer = true;
		} else if (month == termMonth) {
			if (day > termDay) {
				isAfer = true;
			}
		}
		return isAfer;
	}

	/**
	 * Returns null, so this builder supplies no bill update data.
	 */
	@Override
	protected Map<String, Object> buildBillUpdateData(Map<String, Object> cashFlow) {
		return null;
	}

	/**
	 * Trade terms supplied by subclasses; the schedule reads them repeatedly, so they should stay
	 * stable for the whole build.
	 */
	protected abstract Date getValueDate();

	protected abstract boolean isRateFloat();

	protected abstract boolean isRateResetFoward();

	protected abstract boolean isPayStage();

	protected abstract int getRateResetOffSet();

	protected abstract String getAdjustMethod();

	protected abstract String getBasis();

	protected abstract DynamicObject getReferRate();

	protected abstract String getPayFreq();

	protected abstract BigDecimal getFixedRate();

	protected abstract BigDecimal getFirstFixedRate();

	protected abstract BigDecimal getRateMargin();

	protected abstract DynamicObjectCollection getWorkCalendars();

	@Override
	protected String getFilter() {
		return null;
	}

	protected abstract boolean isPayDateFoward();

	protected abstract boolean isStub();

	protected abstract boolean isStubFront();

	protected abstract Date getFirstCopDate();

	protected abstract Date getPenuCopDate();

	@Override
	protected Long[] getMarket(ModelAgent model) {
		return null;
	}

	/**
	 * Each row needs only its own adjusted pay date.
	 */
	@Override
	protected Date[] getIntDate(Map<String, Object> cashFlow, ModelAgent model) {
		return new Date[] { (Date) cashFlow.get("cfpaydate") };
	}

	protected abstract DynamicObject getCurrency();

	protected abstract boolean isRateQuoteDays();

	protected abstract BigDecimal getAmount();

	protected abstract Boolean isDiscount();

	/**
	 * Returns the year fraction between a row's adjusted start and end dates. For staged ICMA
	 * actual/actual legs a period list is built once from the full schedule terms and passed on,
	 * so coupon-period lengths can be taken into account; all other legs pass nulls.
	 */
	protected BigDecimal getBaseBasis(Map<String, Object> resetRow) {
		BasisEnum basis = BasisEnum.getEnum(getBasis());
		String payFreq = getPayFreq();
		PayFrequeEnum freq = null;
		if (isPayStage() && (BasisEnum.ICMA_Actual_actual == basis) && (freqPeriodResolver == null)) {
			freq = PayFrequeEnum.valueOf(payFreq);
			Date firstCop = getFirstCopDate();
			Date penuCopDate = getPenuCopDate();
			Date valueDate = getValueDate();
			boolean isStub = isStub();
			boolean isStubFront = isStubFront();
			DynamicObjectCollection wc = getWorkCalendars();
			Date endDate = (Date) this.model.getValue("enddate");
			String adjMethod = getAdjustMethod();
			freqPeriodResolver = new FreqPeriodListBean(valueDate, endDate, isStub, isStubFront, firstCop, penuCopDate,
					freq, AdjustMethodEnum.getEnumByValue(adjMethod), wc, true);
		}
		return TradeBusinessHelper.getBaseBasis((Date) resetRow.get("cfadjstartdate"),
				(Date) resetRow.get("cfadjenddate"), basis, getWorkCalendars().toArray(new DynamicObject[0]), null,
				freqPeriodResolver != null ? freqPeriodResolver.getFreqEnum() : null, freqPeriodResolver);
	}

	protected abstract BigDecimal getInitAmount();

	protected abstract BigDecimal getEndAmount();

	protected abstract String getRateResetFreq();

	protected abstract BigDecimal getAmtDir();

	protected abstract DynamicObject getFirstReferRate();

	protected abstract DynamicObject getPenuReferRate();
	
	/**
	 * Rounds to 10 decimals with rounding mode 4, which is half-up.
	 */
	private BigDecimal roundDecimal(BigDecimal deci) {
		return deci.setScale(10, 4);
	}
}
