package kd.tmc.tm.business.service.builder;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.tmc.fbp.common.model.ModelAgent;

/**
 * 现金流构建接口
 */
public interface ICashFlowBuilder {
	
	/**
	 * 构建表单中所有现金流
	 * @param view
	 * @param model
	 * @return
	 */
	List<Map<String, Object> > build(IFormView view, ModelAgent model);
	
	/**
	 * 查询并刷新数据库中某业务单的所有现金流
	 * @param model
	 * @return
	 */
	DynamicObject[] refresh(ModelAgent model);
}
