// Stand-in for the framework library's coupon period list of a leg, which the ICMA actual/actual
// year fraction (TradeBusinessHelper.getBaseBasis) reads. The regular periods run every frequency
// step from an anchor: the first coupon date with a front stub, the penultimate coupon date with a
// back stub, else the value date; they reach back to the value date and on to the end date, so a
// stub lies in a notional regular period. With adjust, each boundary is moved to a working day of
// the calendars by the adjustment method.
package kd.tmc.fbp.common.bean.tc;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDBizException;
import kd.tmc.fbp.common.enums.AdjustMethodEnum;
import kd.tmc.fbp.common.enums.PayFrequeEnum;
import kd.tmc.fbp.common.helper.business.TradeBusinessHelper;
import kd.tmc.fbp.common.util.TcDateUtils;

public class FreqPeriodListBean {

    private final PayFrequeEnum freqEnum;
    private final List<Date> periodDates = new ArrayList<>();

    public FreqPeriodListBean(Date valueDate, Date endDate, boolean isStub, boolean isStubFront, Date firstCopDate, Date penuCopDate,
                              PayFrequeEnum freq, AdjustMethodEnum adjustMethod, DynamicObjectCollection workCalendars, boolean adjust) {
        if (freq == null || freq.getMonth() <= 0 && freq.getDay() <= 0) {
            throw new KDBizException("The coupon frequency is not set.");
        }
        this.freqEnum = freq;
        Date anchor = isStub && isStubFront && firstCopDate != null ? firstCopDate
                : isStub && !isStubFront && penuCopDate != null ? penuCopDate : valueDate;
        LocalDate base = TcDateUtils.toLocalDate(anchor);
        LocalDate first = TcDateUtils.toLocalDate(valueDate);
        LocalDate last = TcDateUtils.toLocalDate(endDate);
        int k = 0;
        while (step(base, freq, k).isAfter(first)) {
            k--;
        }
        for (; ; k++) {
            LocalDate date = step(base, freq, k);
            Date boundary = TcDateUtils.toDate(date);
            periodDates.add(adjust ? TradeBusinessHelper.callAdjustSettleDate(workCalendars, boundary, adjustMethod) : boundary);
            if (!date.isBefore(last)) {
                break;
            }
        }
    }

    private static LocalDate step(LocalDate base, PayFrequeEnum freq, int k) {
        return base.plusMonths((long) freq.getMonth() * k).plusDays((long) freq.getDay() * k);
    }

    public PayFrequeEnum getFreqEnum() {
        return freqEnum;
    }

    /** The period boundaries in order (read by TradeBusinessHelper.getBaseBasis). */
    public List<Date> getPeriodDates() {
        return periodDates;
    }
}
