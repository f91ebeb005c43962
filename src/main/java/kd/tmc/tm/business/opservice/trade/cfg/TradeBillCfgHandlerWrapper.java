/*
 * Sends trade bills to a per-product configuration handler. It groups the bills by the id of their
 * protecttype and calls each handler once with its group. The constructor registers one handler
 * instance per supported product type. This object keeps those instances for every later call.
 */
package kd.tmc.tm.business.opservice.trade.cfg;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.tmc.fbp.common.enums.ProductTypeEnum;
import kd.tmc.tm.common.resource.TeBizResource;

public class TradeBillCfgHandlerWrapper {

    Map<String, AbsTradeBillCfgHandler> type2Handlers = new HashMap<>(10);

    public TradeBillCfgHandlerWrapper() {
        type2Handlers.put(ProductTypeEnum.FOREXFORWARD.getId(), new ForexFwdCfgHandler());
        type2Handlers.put(ProductTypeEnum.FOREXOPTION.getId(), new ForexOptionCfgHandler());
        type2Handlers.put(ProductTypeEnum.FOREXSPOT.getId(), new ForexSpotCfgHandler());
        type2Handlers.put(ProductTypeEnum.FOREXSWAPS.getId(), new ForexSwapCfgHandler());
        type2Handlers.put(ProductTypeEnum.SWAP.getId(), new SwapCfgHandler());
        type2Handlers.put(ProductTypeEnum.STRUCTDEPOSIT.getId(), new StructDepositCfgHandler());
        type2Handlers.put(ProductTypeEnum.FORWRATEAGREE.getId(), new FwRateAgreeCfgHandler());
    }

    public void process(DynamicObject[] dataEntities) {

        // Bills with no protecttype are dropped here and reach no handler.
        Map<String, List<DynamicObject>> type2BillMap = Arrays.stream(dataEntities).filter(
                v -> v.getDynamicObject("protecttype") != null
        ).collect(Collectors.groupingBy(v -> v.getDynamicObject("protecttype").getString("id")));

        for (Map.Entry<String, List<DynamicObject>> entry : type2BillMap.entrySet()) {
            AbsTradeBillCfgHandler handler = type2Handlers.get(entry.getKey());
            // An unsupported product type stops processing with the first bill's number. Groups
            // handled earlier in the map's unordered iteration have already run.
            if (handler == null) {
                String billno = entry.getValue().get(0).getString("billno");
                throw new KDBizException(TeBizResource.dataException(billno));
            }

            handler.process(entry.getValue().toArray(new DynamicObject[0]));
        }

    }
}
