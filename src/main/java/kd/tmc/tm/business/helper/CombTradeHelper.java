/*
 * Sets a combined trade's variety from the distinct trade bill entity names on its entry rows. It
 * is forex when every name is one of the four forex types and interest rate when every name is the
 * swap type. Anything else, including no rows at all, is "other". The two lookup lists are filled
 * once in the static block and are only read after that.
 */
package kd.tmc.tm.business.helper;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.tmc.fbp.common.enums.ProductTypeEnum;

public class CombTradeHelper {
	
	private static final List<String> forex = new ArrayList<>(4);
	private static final List<String> intrate = new ArrayList<>(1);
	
	static {
		forex.add(ProductTypeEnum.FOREXSPOT.getEntity());  		// 外汇即期
		forex.add(ProductTypeEnum.FOREXFORWARD.getEntity());  	// 外汇远期
		forex.add(ProductTypeEnum.FOREXSWAPS.getEntity());  	// 外汇掉期
		forex.add(ProductTypeEnum.FOREXOPTION.getEntity());  	// 外汇期权
		
		intrate.add(ProductTypeEnum.SWAP.getEntity());  // 利率互换
	}
	
	
	public static void setVariety(DynamicObject dataEntity) {
		DynamicObjectCollection entryEntity = dataEntity.getDynamicObjectCollection("entryentity");
		// Duplicate entity names are dropped first, so several rows of the same trade type count
		// as one name in the check below.
		List<String> tradebillentitys = entryEntity.stream().map(e -> e.getString("tradebillentity")).distinct().collect(Collectors.toList());
		String variety = "";
		// 交易单为空时，品种默认其他
		if (tradebillentitys.isEmpty()) {
			variety = ResManager.loadKDString("其他", "CombTradeHelper_3", "tmc-tm-business", new Object[0]);
		} else {
			// Both flags start true, and any name outside a list clears that list's flag. For
			// example, [forex spot, swap] clears both flags and gives "other", while [forex spot,
			// forex forward] keeps only isForex and gives "forex".
			boolean isForex = true, isRate = true;
			for (String tradebillentity : tradebillentitys) {
				// 如果分录中所有交易都是外汇类，则是外汇
				if (!forex.contains(tradebillentity)) {
					isForex = false;
				}
				// 如果分录中所有交易都是利率类，则是利率
				if (!intrate.contains(tradebillentity)) {
					isRate = false;
				}
			}
			
			if (isForex) {
				variety = ResManager.loadKDString("外汇", "CombTradeHelper_1", "tmc-tm-business", new Object[0]);
			}
			if (isRate) {
				variety = ResManager.loadKDString("利率", "CombTradeHelper_2", "tmc-tm-business", new Object[0]);
			}
			if (!isForex && !isRate) {
				variety = ResManager.loadKDString("其他", "CombTradeHelper_3", "tmc-tm-business", new Object[0]);
			}
		}
		
		// Variety is written on every call, so an earlier value is always replaced.
		dataEntity.set("variety", variety);
	}
}
