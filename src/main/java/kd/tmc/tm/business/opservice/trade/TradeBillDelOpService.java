/*
 * On trade bill deletion, collects the ids of all deleted bills. It then removes cash flow rows
 * and their backup rows whose billid matches any of them, with one delete call per entity.
 */
package kd.tmc.tm.business.opservice.trade;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;

/**
 *  删除交易单时，删除产生的现金流量数据
 */
public class TradeBillDelOpService extends AbstractTmcBizOppService {

    public void process(DynamicObject[] dataEntities) throws KDException {
        List<Long> ids = Arrays.stream(dataEntities).map(o -> o.getLong("id")).collect(Collectors.toList());
        // A single in-filter covers the whole batch, and both cash flow entities share it.
        QFilter filter = new QFilter("billid", "in", ids);
        // 删除产生的现金流量数据
        DeleteServiceHelper.delete("tm_cashflow", filter.toArray());
        DeleteServiceHelper.delete("tm_cashflow_bak", filter.toArray());
    }
}
