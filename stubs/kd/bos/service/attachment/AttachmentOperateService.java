// Stand-in for the host platform's attachment service: the option variable "AttachmentPanel" holds the
// uploaded attachments as a JSON array of {"name", "url"}; each is stored for every bill as a
// bos_attachment row (billtype = the bill's entity, billid = its id).
package kd.bos.service.attachment;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import host.Metadata;
import host.Store;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;

public class AttachmentOperateService implements IAttachmentOperateService {

    @Override
    public void persistAttachments(OperateOption option, DynamicObject[] bills) {
        JSONArray attachments = JSON.parseArray(option.getVariableValue("AttachmentPanel"));
        for (DynamicObject bill : bills) {
            for (Object item : attachments) {
                JSONObject attachment = (JSONObject) item;
                DynamicObject row = new DynamicObject(Metadata.type("bos_attachment"));
                row.set("billtype", bill.getDataEntityType().getName());
                row.set("billid", bill.getPkValue());
                row.set("name", attachment.getString("name"));
                row.set("url", attachment.getString("url"));
                Store.save(row);
            }
        }
    }
}
