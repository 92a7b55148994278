/*
 * Checks that enabling a reconciliation scheme is refused when an enabled scheme already covers
 * the same org, book type, business app and account table. It is allowed when only the account
 * table differs. Scheme A is saved enabled. B copies all four values, is refused with a message
 * naming A, and stays disabled. C differs only in its account table and gets enabled.
 */
package kd.fi.frm.opplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

class ReconciliationPlanEnableOpTest {
    private static final String SCHEME = "frm_reconciliation_scheme";

    /**
     * Creates an entity instance, sets the key/value pairs in order and saves it. keyValues must
     * hold an even number of items with a String at every even index, or the cast or the index
     * throws.
     */
    private static DynamicObject save(String entity, Object... keyValues) {
        DynamicObject obj = EntityMetadataCache.getDataEntityType(entity).createInstance();
        for (int i = 0; i < keyValues.length; i += 2) {
            obj.set((String) keyValues[i], keyValues[i + 1]);
        }
        SaveServiceHelper.save(new DynamicObject[] {obj});
        return obj;
    }

    private static OperationResult enable(DynamicObject scheme) {
        // Runs the enable operation on one scheme by primary key, with no option object.
        return OperationServiceHelper.executeOperate("enable", SCHEME, new Object[] {scheme.getPkValue()}, null);
    }

    @Test
    void enableFailsWhenAnotherEnabledSchemeHasTheSameOrgBookTypeAppAndAccountTable() {
        Object org = save("bos_org", "number", "EO1", "name", "华东公司").getPkValue();
        Object bookType = save("bd_accountbookstype", "number", "EB1", "name", "主账簿").getPkValue();
        Object app = save("bos_devportal_bizapp", "id", "ENABLEOP_AP", "number", "ap", "name", "应付").getPkValue();
        Object table1 = save("bd_accounttable", "number", "ET1", "name", "科目表一").getPkValue();
        Object table2 = save("bd_accounttable", "number", "ET2", "name", "科目表二").getPkValue();
        save(SCHEME, "number", "EA", "name", "方案A", "enable", true, "accounttable", table1, "useorg", org, "booktype", bookType, "bizapp", app);
        DynamicObject b = save(SCHEME, "number", "EB", "name", "方案B", "accounttable", table1, "useorg", org, "booktype", bookType, "bizapp", app);
        DynamicObject c = save(SCHEME, "number", "EC", "name", "方案C", "accounttable", table2, "useorg", org, "booktype", bookType, "bizapp", app);

        OperationResult refused = enable(b);
        assertFalse(refused.isSuccess());
        assertEquals(List.of("[华东公司]的[主账簿]的[应付]已存在对账方案[方案A]"), refused.getAllErrorOrValidateInfo());
        // The flag is reloaded from storage to confirm the refused enable wrote nothing.
        assertFalse(BusinessDataServiceHelper.loadSingle(b.getPkValue(), SCHEME).getBoolean("enable"));

        OperationResult done = enable(c);
        assertTrue(done.isSuccess(), done.getAllErrorOrValidateInfo().toString());
        assertTrue(BusinessDataServiceHelper.loadSingle(c.getPkValue(), SCHEME).getBoolean("enable"));
    }
}
