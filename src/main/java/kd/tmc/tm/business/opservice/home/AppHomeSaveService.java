/*
 * Keeps a single record of this entity flagged as the default project. When a record being saved
 * has projectdefault set, one other stored record that has the flag is loaded and its flag is
 * cleared. getSelector adds the flag and the id so that process can read them from each entity.
 */
package kd.tmc.tm.business.opservice.home;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * @Description 保存时保证只有一条默认项目，取消其他单据的默认标记
 */
public class AppHomeSaveService extends AbstractTmcBizOppService {

	@Override
	public List<String> getSelector() {
		List<String> select = super.getSelector();
		select.add("projectdefault");
		select.add("id");
		return select;
	}


	public void process(DynamicObject[] dataEntities) throws KDException {
		for (DynamicObject info : dataEntities) {
			boolean projectDefault = info.getBoolean("projectdefault");
			if (projectDefault) {
				QFilter filter = new QFilter("projectdefault", "=", Boolean.TRUE);
				// Leaving out the record's own id keeps it from clearing its own flag.
				filter.and("id", "!=", Long.valueOf(info.getLong("id")));
				DynamicObject tradeInfo = TmcDataServiceHelper.loadSingle(info.getDataEntityType().getName(),
						"id,projectdefault", new QFilter[]{filter});
				if (EmptyUtil.isNotBlank(tradeInfo)) {
					tradeInfo.set("projectdefault", Boolean.FALSE);
					SaveServiceHelper.update(new DynamicObject[]{tradeInfo});
				}

			}
		}
	}
}
