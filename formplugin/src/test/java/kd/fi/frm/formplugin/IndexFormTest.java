/*
 * Tests the reconciliation start form: how its org, book type, period type and period defaults
 * follow the current org and cascade on change, what its F7 lists offer, the order of its input
 * checks, which result form the start button opens, and how a running task is detected and
 * stopped. index.sql runs once. For the whole class, both result forms are replaced in the
 * metadata cache by bare form entries, so that only their opening is exercised, and restore puts
 * the earlier entries back afterwards. open sets the request org before opening, because the
 * defaults are derived from it.
 */
package kd.fi.frm.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.dlock.DLock;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Label;
import kd.bos.mq.MessageAcker;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.frm.common.enums.PermissonType;
import kd.fi.frm.common.model.ReconciliationParamModel;
import kd.fi.frm.common.util.AccSysUtil;

class IndexFormTest {
    /** The result forms belong to the result pages; here only the opening counts. */
    private static final String[] RESULT_FORMS = {"frm_reconciliation_rst_new", "frm_reconciliation_rst_fst"};
    /**
     * Holds what put returned for each result form, which is null when no entry existed before.
     */
    private static final Map<String, Map<String, Object>> SAVED = new HashMap<>();

    @BeforeAll
    static void load() {
        ConfigForms.script("index.sql");
        for (String f : RESULT_FORMS) {
            SAVED.put(f, EntityMetadataCache.allMetadata().put(f, Map.of("number", f, "type", "form")));
        }
    }

    @AfterAll
    static void restore() {
        for (String f : RESULT_FORMS) {
            // A null entry means the form was absent before, so it is removed rather than put back
            // as null.
            if (SAVED.get(f) == null) {
                EntityMetadataCache.allMetadata().remove(f);
            } else {
                EntityMetadataCache.allMetadata().put(f, SAVED.get(f));
            }
        }
    }

    private static FormView open(long org) {
        RequestContext.get().setOrgId(org);
        FormShowParameter p = new FormShowParameter();
        p.setFormId("frm_reconciliation_index");
        return FormView.open(p, null);
    }

    /**
     * Returns the id of a basedata value, or 0 when the field is empty, so a cleared field can be
     * asserted as 0.
     */
    private static long id(FormView v, String field) {
        DynamicObject o = (DynamicObject) v.getModel().getValue(field);
        return o == null ? 0L : o.getLong("id");
    }

    private static String total(FormView v) {
        return ((Label) v.getControl("total")).getText();
    }

    /**
     * Opens the field's F7 list, reads its row ids and closes it again, so the next F7 is once
     * more the newest child.
     */
    private static List<String> f7(FormView v, String field) {
        v.showF7(field, -1);
        FormView last = lastChild(v);
        List<String> ids = ((ListView) last).getRows().stream().map(r -> r.getString("id")).collect(Collectors.toList());
        last.close();
        return ids;
    }

    private static FormView lastChild(FormView v) {
        return v.getChildren().get(v.getChildren().size() - 1);
    }

    /**
     * Reads back the model a child form received as a JSON custom param.
     */
    private static ReconciliationParamModel model(FormView child) {
        return SerializationUtils.fromJsonString((String) child.getFormShowParameter().getCustomParam("model"), ReconciliationParamModel.class);
    }

    private static List<Long> orgs(FormView v) {
        // orgs is a multi-basedata collection; each element holds its org id under fbasedataid_id.
        return v.getModel().getDataEntity().getDynamicObjectCollection("orgs").stream()
                .map(o -> o.getLong("fbasedataid_id")).collect(Collectors.toList());
    }

    @Test
    void defaultsFollowTheCurrentOrgAndChangesCascade() {
        // the group keeps no book: the first org the user may see is taken
        assertEquals(AccSysUtil.getAcctOrgPkList("gl_voucher", false, PermissonType.VIEW).subList(0, 1), orgs(open(600)));
        FormView v = open(601);
        assertEquals(List.of(601L), orgs(v));
        // Org 601 fills book type 601, period type 601 and period 6003, and the total label counts
        // one org.
        assertEquals("601,601,6003,1家", id(v, "booktype") + "," + id(v, "periodtype") + "," + id(v, "period") + "," + total(v));

        // 华南 keeps two book types: the user has to choose one
        v.getModel().setValue("orgs", new Object[] {601L, 602L});
        // With two orgs the book type is cleared and stays visible for the user to choose.
        assertEquals(0L, id(v, "booktype"));
        assertTrue(v.isVisible("booktype"));
        // The period and the total follow the book type: 602 gives period 6002 and one org, and
        // 601 gives 6003 and two orgs.
        v.getModel().setValue("booktype", 602L);
        assertEquals("6002,1家", id(v, "period") + "," + total(v));
        v.getModel().setValue("booktype", 601L);
        assertEquals("6003,2家", id(v, "period") + "," + total(v));
        // Clearing period and period type, then setting period type again, fills the period back
        // to 6003.
        v.getModel().setValue("period", null);
        v.getModel().setValue("periodtype", null);
        v.getModel().setValue("periodtype", 601L);
        assertEquals(6003L, id(v, "period"));

        // init: the period becomes the latest start period of the books that ended their initialisation
        v.getModel().setValue("init", true);
        // With init set, the period is 6002 instead of 6003 and is hidden; clearing init shows it
        // again.
        assertEquals(6002L, id(v, "period"));
        assertFalse(v.isVisible("period"));
        v.getModel().setValue("init", false);
        assertTrue(v.isVisible("period"));
    }

    @Test
    void f7ListsShowOnlyWhatTheFiltersAllow() {
        FormView v = open(601);
        List<String> orgs = f7(v, "orgs");
        // The org list holds 601, 602 and 603 but not 600, and the other F7 lists are narrowed to
        // what org 601 allows.
        assertTrue(orgs.containsAll(List.of("601", "602", "603")) && !orgs.contains("600"), orgs.toString());
        assertEquals(List.of("601"), f7(v, "booktype"));
        assertEquals(List.of("6001", "6002", "6003"), f7(v, "period"));
        assertEquals(List.of("idx_ar"), f7(v, "bizapps"));

        // Org 603 has no plan for any app, so the app F7 opens no list and shows a tip instead.
        v.getModel().setValue("orgs", new Object[] {603L});
        int children = v.getChildren().size();
        v.showF7("bizapps", -1);
        assertEquals(children, v.getChildren().size());
        assertEquals("tip: 该核算组织下未查询到相应对账方案，请检查配置", ConfigForms.lastMessage(v));
    }

    @Test
    void missingInputsAreNamed() {
        FormView v = open(601);
        // Each click reports only the first missing input; clearing inputs from the last to the
        // first shows that the order is org, book type, period, then app, and a missing period
        // type is reported as a missing period.
        v.click("buttonap");
        assertEquals("tip: 请选择应用", ConfigForms.lastMessage(v));
        v.getModel().setValue("bizapps", new Object[] {"idx_ar"});
        v.getModel().setValue("period", null);
        v.click("buttonap");
        assertEquals("tip: 请选择对账期间", ConfigForms.lastMessage(v));
        v.getModel().setValue("periodtype", null);
        v.click("buttonap");
        assertEquals("tip: 请选择对账期间", ConfigForms.lastMessage(v));
        v.getModel().setValue("booktype", null);
        v.click("buttonap");
        assertEquals("tip: 请选择账簿类型", ConfigForms.lastMessage(v));
        v.getModel().setValue("orgs", null);
        v.click("buttonap");
        assertEquals("tip: 请选择核算组织", ConfigForms.lastMessage(v));
        assertTrue(v.getChildren().isEmpty());
    }

    @Test
    void startOpensTheReportOrTheFirstOrgAppPair() {
        FormView v = open(601);
        // One org and one app open the report form; its model carries the form's org, app, book
        // type, period and init flag.
        v.getModel().setValue("bizapps", new Object[] {"idx_ar"});
        v.click("buttonap");
        FormView report = lastChild(v);
        assertEquals("frm_reconciliation_rst_new", report.getFormId());
        ReconciliationParamModel m = model(report);
        assertEquals("[601]|[idx_ar]|601|6003|false", m.getOrgIds() + "|" + m.getAppIds() + "|" + m.getBookTypeId() + "|"
                + m.getPeriodId() + "|" + m.isInit());

        // With ignoreresult set, two orgs and two apps make 2×2=4 pairs: one goes into the model
        // of the form that opens, and the other three travel in appOrgList as org,app strings.
        v.getModel().setValue("orgs", new Object[] {601L, 602L});
        v.getModel().setValue("booktype", 601L);
        v.getModel().setValue("bizapps", new Object[] {"idx_ar", "idx_ap"});
        v.getModel().setValue("ignoreresult", true);
        v.click("buttonap");
        FormView first = lastChild(v);
        assertEquals("frm_reconciliation_rst_fst", first.getFormId());
        m = model(first);
        List<?> rest = (List<?>) first.getFormShowParameter().getCustomParam("appOrgList");
        assertEquals(1, m.getOrgIds().size() * m.getAppIds().size());
        assertEquals(3, rest.size());
        assertFalse(rest.contains(m.getOrgIds().iterator().next() + "," + m.getAppIds().iterator().next()));

        // Three orgs by three apps make nine pairs, above the limit of eight, so nothing opens.
        v.getModel().setValue("orgs", new Object[] {601L, 602L, 603L});
        v.getModel().setValue("booktype", 601L);
        v.getModel().setValue("bizapps", new Object[] {"idx_ar", "idx_ap", "idx_cas"});
        int children = v.getChildren().size();
        v.click("buttonap");
        assertEquals("tip: 核算组织和业务系统的组合大于8个，请重新选择！", ConfigForms.lastMessage(v));
        assertEquals(children, v.getChildren().size());
    }

    @Test
    void anOpenTaskIsListedAndStoppedOnYes() {
        // Holding the lock named after task 631 makes that task count as running, so the start
        // asks for confirmation and shows its status and progress.
        DLock running = DLock.create("631");
        running.tryLock(0);
        try {
            FormView v = open(601);
            v.getModel().setValue("period", 6002L);
            v.getModel().setValue("bizapps", new Object[] {"idx_ar"});
            v.click("buttonap");
            assertTrue(FormView.confirmPending());
            assertTrue(ConfigForms.lastMessage(v).contains("2026-03-01 10:00:00 进行中 40%"), ConfigForms.lastMessage(v));
            // No leaves task status at 1; yes sets it to 4 and opens nothing, and the next start
            // opens the report.
            FormView.answerConfirm(false);
            assertEquals("1", status(631));

            v.click("buttonap");
            FormView.answerConfirm(true);
            assertEquals("4", status(631));
            assertTrue(v.getChildren().isEmpty());
            v.click("buttonap");
            assertEquals("frm_reconciliation_rst_new", lastChild(v).getFormId());
        } finally {
            running.close();
        }
    }

    @Test
    void aDeliveryDeniedTheLockNeitherRunsNorStopsTheTask() {
        List<String> denied = new ArrayList<>();
        // Records every denied message id; ack does nothing.
        MessageAcker acker = new MessageAcker() {
            public void ack(String id) {
            }

            public void deny(String id) {
                denied.add(id);
            }
        };
        // Inserts task 633 with status 0 and task 634 with status 1 and holds each task's lock;
        // the service must deny each message and leave the status as inserted.
        for (String[] t : new String[][] {{"633", "0"}, {"634", "1"}}) {
            DB.execute(DBRoute.of("fi"), "insert into t_frm_task (fid, ftaskstatus) values (?, ?)", Long.valueOf(t[0]), t[1]);
            DLock running = DLock.create(t[0]);
            running.tryLock(0);
            try {
                new ReconciliationService().onMessage(Map.of("taskId", t[0], "batchNo", "b"), t[0], false, acker);
            } finally {
                running.close();
            }
            assertEquals(t[1], status(Long.parseLong(t[0])));
        }
        assertEquals(List.of("633", "634"), denied);
    }

    /**
     * Reads a task's status by its id through the query service.
     */
    private static String status(long task) {
        return QueryServiceHelper.queryOne("frm_task", "taskstatus", new kd.bos.orm.query.QFilter("id", "=", task).toArray())
                .getString("taskstatus");
    }

    @Test
    void reconTaskOpensTheTaskList() {
        FormView v = open(601);
        // recontask opens the frm_task list, where time spent is shown in seconds, or in minutes
        // and seconds.
        v.click("recontask");
        FormView list = lastChild(v);
        assertTrue(list instanceof ListView);
        assertEquals("frm_task", list.getEntityId());
        Map<String, String> spent = new HashMap<>();
        ((ListView) list).getRows().forEach(r -> spent.put(r.getString("id"), r.getString("timespentdesc")));
        assertEquals("12秒|1分钟30秒", spent.get("691") + "|" + spent.get("692"));
    }
}
