/*
 * Persists attachments for the operated bills when the operation variables carry an
 * "AttachmentPanel" value, and then marks those bills as having attachments uploaded. The
 * attachment save runs in its own new transaction. If that save fails, the error is logged, the
 * transaction is rolled back and the exception is rethrown, so the flag update is never reached.
 * The flag step runs only for entity types that define an isupattch property. Without the
 * AttachmentPanel value the method does nothing.
 */
package kd.tmc.tm.business.opservice.attachment;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.service.ServiceFactory;
import kd.bos.service.attachment.IAttachmentOperateService;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * @description:	上传附件
 */
public class AttachmentUploadService extends AbstractTmcBizOppService {

    private static Log logger = LogFactory.getLog(AttachmentUploadService.class);

    public void process(DynamicObject[] dataEntities) throws KDException {

        //判断是否有flag
        String attachmentPanelStr = (String) this.getOperationVariable().get("AttachmentPanel");
        if (EmptyUtil.isNoEmpty(attachmentPanelStr)) {
            // requiresNew keeps the attachment save in a transaction separate from the caller's,
            // and try-with-resources closes it before the flag update starts.
            try (TXHandle tx = TX.requiresNew()) {
                try {
                    //保存附件
                    OperateOption option = OperateOption.create();
                    option.setVariableValue("AttachmentPanel", attachmentPanelStr);
                    IAttachmentOperateService attService = (IAttachmentOperateService) ServiceFactory.getService(IAttachmentOperateService.class);
                    attService.persistAttachments(option, dataEntities);

                    // 删除中间变量
                    this.getOperationVariable().remove("AttachmentPanel");

                } catch (Exception ex) {
                    logger.error(String.format("附件上传异常，【%s】", ex.getMessage()));
                    // Marking rollback before rethrowing undoes any partly persisted attachments.
                    tx.markRollback();
                    throw ex;
                }
            }

            // 更新单据中标志位
            String entityNum = dataEntities[0].getDataEntityType().getName();
            MainEntityType entityType = MetadataServiceHelper.getDataEntityType(entityNum);
            if (entityType.getProperty("isupattch") == null) {
                return;
            }
            List<Long> upattBillIds = Arrays.stream(dataEntities).map(v -> v.getLong("id")).collect(Collectors.toList());
            QFilter qf = new QFilter("id", "in", upattBillIds);
            // Only bills whose flag is still false are loaded, so bills already flagged are not
            // saved again. For example, with ids 1, 2 and 3 where bill 2 is already flagged, only
            // bills 1 and 3 are updated.
            qf.and(new QFilter("isupattch", "=", Boolean.FALSE));
            DynamicObject[] updateBills = TmcDataServiceHelper.load(entityNum, "isupattch", qf.toArray());
            if (!EmptyUtil.isEmpty(updateBills)) {
                for (DynamicObject bill : updateBills) {
                    bill.set("isupattch", "1");
                }
                SaveServiceHelper.update(updateBills);
            }

        }
    }

}
