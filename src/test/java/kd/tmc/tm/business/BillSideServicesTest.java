/*
 * Loads small inline JSON datasets into the host store, runs operations on several tm entities,
 * and reads rows back straight from the store to check their side effects. Upload turns a JSON
 * attachment list in the option into attachment rows and flags the bill. Saving a home project as
 * default clears the flag on the others. Submit, unsubmit, unaudit and delete on spot trades and
 * fee details complete through the rest of the operation chain.
 */
package kd.tmc.tm.business;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;

import host.Main;
import host.Store;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.operation.OperationServiceHelper;

/** Attachment upload, the home project's single default, and the empty limit-control and fee-detail hooks. */
public class BillSideServicesTest {

    /**
     * Takes the operation first and then the entity, in the argument order of executeOperate.
     */
    private static OperationResult run(String operation, String entity, OperateOption option, Object... ids) {
        return OperationServiceHelper.executeOperate(operation, entity, ids, option);
    }

    @Test
    public void uploadStoresTheAttachmentsAndMarksTheBill() {
        Main.load("{\"tm_businessbill\":[{\"id\":1}],\"tm_forex\":[{\"id\":2}]}");
        OperateOption option = OperateOption.create();
        // The attachments reach the operation as a JSON array in the AttachmentPanel variable,
        // each item with a name and a url.
        option.setVariableValue("AttachmentPanel", "[{\"name\":\"a.pdf\",\"url\":\"/f/a.pdf\"},{\"name\":\"b.pdf\",\"url\":\"/f/b.pdf\"}]");
        assertTrue(run("uploadattachment", "tm_businessbill", option, 1L).isSuccess());
        assertTrue(Store.load("tm_businessbill", 1L).getBoolean("isupattch"));
        List<DynamicObject> attachments = Store.rows("bos_attachment");
        assertEquals(2, attachments.size());
        // The second stored attachment is b.pdf, tied to the bill's type and id, so rows are
        // created in the order they are listed.
        assertEquals("tm_businessbill 1 b.pdf", attachments.get(1).getString("billtype") + " "
                + attachments.get(1).getLong("billid") + " " + attachments.get(1).getString("name"));
        // With no AttachmentPanel variable, upload still succeeds but neither flags the bill nor
        // adds an attachment row.
        assertTrue(run("uploadattachment", "tm_forex", OperateOption.create(), 2L).isSuccess());
        assertFalse(Store.load("tm_forex", 2L).getBoolean("isupattch"));
        assertEquals(2, Store.rows("bos_attachment").size());
    }

    @Test
    public void savingADefaultProjectClearsTheOtherDefault() {
        Main.load("{\"tm_apphome\":[{\"id\":31,\"projectdefault\":true},{\"id\":32},{\"id\":33,\"projectdefault\":true}]}");
        // Bill 33 is saved as default, so 31's default flag is cleared and only 33 keeps it.
        assertTrue(run("save", "tm_apphome", OperateOption.create(), 32L, 33L).isSuccess());
        assertFalse(Store.load("tm_apphome", 31L).getBoolean("projectdefault"));
        assertTrue(Store.load("tm_apphome", 33L).getBoolean("projectdefault"));
    }

    @Test
    public void emptyHooksLeaveTheirOperationsToTheOtherParts() {
        // Shared tail of each spot trade's JSON. It closes the trade object, and its product type
        // id matches the forexspot product type loaded below.
        String spot = "\"protecttype\":937486862912605184,\"org\":100,\"tradedirect\":\"buy\",\"currency\":1,\"amount\":1000,"
                + "\"sellcurrency\":2,\"sellamount\":7100,\"spotrate\":7.1,\"bizdate\":\"2026-03-02\",\"settledate\":\"2026-03-04\"}";
        Main.load("{\"bd_currency\":[{\"id\":1},{\"id\":2}],\"bos_org\":[{\"id\":100}],"
                + "\"bd_producttype\":[{\"id\":937486862912605184,\"number\":\"forexspot\"}],\"tm_forex\":["
                + "{\"id\":1,\"billno\":\"S1\",\"billstatus\":\"A\"," + spot + ",{\"id\":2,\"billno\":\"S2\",\"billstatus\":\"C\"," + spot
                + ",{\"id\":3,\"billno\":\"S3\",\"billstatus\":\"A\"," + spot + "],\"tm_feedetail\":[{\"id\":51},{\"id\":52}]}");
        assertTrue(run("submit", "tm_forex", OperateOption.create(), 1L).isSuccess());
        // Submit moves bill 1 from A to B, and the later unsubmit brings it back to A.
        assertEquals("B", Store.load("tm_forex", 1L).getString("billstatus"));
        assertTrue(run("unsubmit", "tm_forex", OperateOption.create(), 1L).isSuccess());
        // Audited bill 2 goes from C back to A through unaudit.
        assertTrue(run("unaudit", "tm_forex", OperateOption.create(), 2L).isSuccess());
        assertTrue(run("delete", "tm_forex", OperateOption.create(), 3L).isSuccess());
        assertTrue(run("delete", "tm_feedetail", OperateOption.create(), 51L).isSuccess());
        assertEquals("A", Store.load("tm_forex", 1L).getString("billstatus"));
        assertEquals("A", Store.load("tm_forex", 2L).getString("billstatus"));
        // Deleting trade 3 leaves two trades, and deleting fee detail 51 leaves one fee detail.
        assertEquals(2, Store.rows("tm_forex").size());
        assertEquals(1, Store.rows("tm_feedetail").size());
    }
}
