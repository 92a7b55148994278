/*
 * Checks the reconciliation result forms against rows loaded once from rst.sql: the per-pair
 * summary, the per-org overview, the toolbar actions and the drill-down into bill detail. Each
 * test opens a form with a ReconciliationParamModel serialized into the model custom parameter. It
 * then calls tick until no open view reports work, and only afterwards reads grids, headers or
 * messages.
 */
package kd.fi.frm.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.mvc.form.FormView;
import kd.fi.frm.common.model.ReconciliationParamModel;

/** data/rst.sql: 甲 (401) bills 100 and 50 against ledger credits 100 and 40; 乙 (402) has no receivables book; 应付 has no plan. */
class ResultFormTest {
    /**
     * Expected message for org 402, which the data script leaves without a receivables book.
     */
    private static final String NO_BOOK = "关联的会计账簿未设置关联业务系统账簿，请检查";

    @BeforeAll
    static void data() {
        ConfigForms.script("rst.sql");
    }

    /**
     * Book type 401 and period 4603 are fixed for every test; only orgs, apps and the appOrgList
     * entries vary.
     */
    private static FormView open(String formId, List<Long> orgs, List<String> apps, List<String> appOrgList) {
        ReconciliationParamModel pm = new ReconciliationParamModel();
        pm.setOrgIds(new HashSet<>(orgs));
        pm.setAppIds(new HashSet<>(apps));
        pm.setBookTypeId(401L);
        pm.setPeriodId(4603L);
        FormShowParameter p = new FormShowParameter();
        p.setFormId(formId);
        p.setCustomParam("model", SerializationUtils.toJsonString(pm));
        p.setCustomParam("appOrgList", appOrgList);
        return FormView.open(p, null);
    }

    private static void tick() {
        // anyMatch stops at the first view whose tick returns true, so each round ticks views
        // until one still has work. The loop ends when a full pass finds none, and fails after 100
        // rounds instead of hanging.
        for (int i = 0; FormView.openViews().stream().anyMatch(FormView::tick); i++) {
            assertTrue(i < 100, "still running");
        }
    }

    private static FormView summary() {
        FormView v = open("frm_reconciliation_rst_fst", List.of(401L), List.of("rst_ar"), new ArrayList<>(List.of("402,rst_ar")));
        tick();
        return v;
    }

    /**
     * Joins the chosen fields of each entryentity row with / and joins rows with a semicolon.
     * BigDecimals drop trailing zeros, so 100.00 prints as 100 and 10.50 as 10.5.
     */
    private static String rows(FormView v, String... fields) {
        List<String> l = new ArrayList<>();
        for (DynamicObject r : v.getModel().getEntryEntity("entryentity")) {
            List<String> cells = new ArrayList<>();
            for (String f : fields) {
                Object o = r.get(f);
                cells.add(o instanceof BigDecimal ? ((BigDecimal) o).stripTrailingZeros().toPlainString() : String.valueOf(o));
            }
            l.add(String.join("/", cells));
        }
        return String.join("; ", l);
    }

    private static <T> T last(List<T> l) {
        return l.get(l.size() - 1);
    }

    private static String amount(FormView v, String field) {
        return ((BigDecimal) v.getModel().getValue(field)).stripTrailingZeros().toPlainString();
    }

    @Test
    void summaryFormOfEachPairRunsAndShowsHeaderAndRows() {
        FormView v = open("frm_reconciliation_rst_fst", List.of(401L), List.of("rst_ar"), new ArrayList<>(List.of("402,rst_ar")));
        // The 402,rst_ar pair opens as the first child view of the summary form.
        FormView other = v.getChildren().get(0);
        assertEquals("等待执行对账...", ((Label) v.getControl("progresslabel")).getText());
        tick();
        DynamicObject head = v.getModel().getDataEntity();
        assertEquals("RA|应收|R1|2026年3期|RCNY|RP|RR|0|0", head.getString("org.number") + "|" + head.getString("bizapp.name") + "|"
                + head.getString("booktype.number") + "|" + head.getString("period.name") + "|" + head.getString("basecurrency.number") + "|"
                + head.getString("execplan.number") + "|" + head.getString("datarule.number") + "|" + head.get("reconamounttype") + "|"
                + head.get("balancebasis"));
        // Customer one balances (status 1, 100 against 100); customer two differs by 50 - 40 = 10
        // and has status 0.
        assertEquals("1/客户:客户一/100/100/0; 0/客户:客户二/50/40/10",
                rows(v, "status", "assist_gl", "debitamount_app", "debitamount_gl", "debitamount_diff"));
        assertEquals("message: " + NO_BOOK, last(other.getMessages()));
        assertEquals(0, other.getModel().getEntryEntity("entryentity").size());
    }

    @Test
    void overviewShowsOneRowPerOrgWithEachAppsStatus() {
        FormView v = open("frm_reconciliation_rst_new", List.of(402L, 401L), List.of("rst_ap", "rst_ar"), null);
        tick();
        // Each org gets one row at 100 percent whose status lists every app: payables has no plan,
        // and receivables is either unbalanced or lacks a book.
        assertEquals("401/100/应付 未包含对账方案; 应收 未对平; 402/100/应付 未包含对账方案; 应收 " + NO_BOOK,
                rows(v, "org.id", "percent", "status"));
        assertTrue(!v.isVisible("progressbarap"));
    }

    @Test
    void refreshRerunsAndTheToolsActOnTheSelectedRow() {
        FormView v = summary();
        String before = rows(v, "status", "debitamount_diff");
        v.itemClick("toolbarap", "refresh");
        tick();
        // Rerunning must give the same status and difference as the first run.
        assertEquals(before, rows(v, "status", "debitamount_diff"));
        v.itemClick("toolbarap", "algox");
        v.itemClick("toolbarap", "algox");
        // The algox button toggles, so two clicks show enable and then disable.
        assertEquals(List.of("tip: algox enable", "tip: algox disable"), v.getMessages().subList(v.getMessages().size() - 2, v.getMessages().size()));
        ((EntryGrid) v.getControl("entryentity")).clickRow(1);
        v.itemClick("toolbarap", "vieworiginal");
        // Row 1 is customer two, and the original-data call carries that row's customer id 402 as
        // the bizassist filter.
        assertTrue(last(v.getMessages()).contains("\"bizassist\":\"{\\\"bd_customer\\\":[\\\"402\\\"]}\""), last(v.getMessages()));
        v.itemClick("toolbarap", "viewrule");
        FormView rule = last(v.getChildren());
        assertEquals("frm_recdatarule|401", rule.getFormId() + "|" + rule.getModel().getDataEntity().getPkValue());
        assertEquals(OperationStatus.VIEW, rule.getStatus());
    }

    @Test
    void detailOfTheDifferingCellPairsTheBillWithItsVoucher() {
        FormView v = summary();
        ((EntryGrid) v.getControl("entryentity")).clickCell("debitamount_diff", 1);
        // Clicking the difference cell of customer two's row opens the detail form as the newest
        // child view.
        FormView detail = last(v.getChildren());
        tick();
        assertEquals("frm_rec_detail", detail.getFormId());
        // Bill RB2 of 50 pairs with voucher 452 of 40, leaving a difference of 10.
        assertEquals("RB2/452/50/40/10", rows(detail, "billno", "vchid", "bizamt", "glamt", "diff"));
        assertEquals("50|40|10", amount(detail, "labbizdebit") + "|" + amount(detail, "labglcredit") + "|" + amount(detail, "balancedebit"));
    }
}
