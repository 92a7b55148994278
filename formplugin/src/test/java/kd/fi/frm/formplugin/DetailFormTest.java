/*
 * Exercises the reconciliation summary form and the difference detail form it opens, using the
 * bills and vouchers that detail.sql loads. Both forms compute in the background: a test opens
 * one, then calls tick until the view reports no more work, and only then reads the grid. param
 * builds the reconciliation model, and open passes it on as a JSON custom param. open() reaches
 * the detail the way a user does, by clicking the summary's debit difference cell, so every detail
 * test runs the summary first. rows and sums flatten grid rows and total labels into strings for
 * compact assertions, and download opens the newest file a view offered.
 */
package kd.fi.frm.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.algo.Algo;
import kd.bos.algo.DataType;
import kd.bos.algo.RowMeta;
import kd.bos.algo.RowMetaFactory;
import kd.bos.algo.dataset.RowFactory;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.EntryGrid;
import kd.bos.mvc.form.FormView;
import kd.fi.frm.common.cache.frm.AppCacheHelper;
import kd.fi.frm.common.model.ReconciliationParamModel;
import kd.fi.frm.formplugin.util.ExportDataSetUtil;

/** data/detail.sql: bill D001 100 on voucher 记 1 (credit 80), bill D002 50 without voucher, hand voucher 记 2 (credit 50); the summary differs by 20. */
class DetailFormTest {
    /**
     * Runs detail.sql on its first use in a run and sets a user name in the request context before
     * any test.
     */
    @BeforeAll
    static void data() {
        ConfigForms.script("detail.sql");
        RequestContext.get().setUserName("张三");
    }

    /**
     * Every test reconciles the same single org, app, book type and period.
     */
    static ReconciliationParamModel param() {
        ReconciliationParamModel pm = new ReconciliationParamModel();
        pm.setOrgIds(new HashSet<>(List.of(801L)));
        pm.setAppIds(new HashSet<>(List.of("dapp")));
        pm.setBookTypeId(801L);
        pm.setPeriodId(801L);
        return pm;
    }

    static FormView open(String formId, ReconciliationParamModel pm) {
        FormShowParameter p = new FormShowParameter();
        p.setFormId(formId);
        // The model travels as JSON under the key model; IndexFormTest reads it back the same way.
        p.setCustomParam("model", SerializationUtils.toJsonString(pm));
        return FormView.open(p, null);
    }

    /** The summary, run to the end. */
    static FormView summary() {
        FormView v = open("frm_reconciliation_rst_fst", param());
        tick(v);
        return v;
    }

    /** The detail of the summary's debit difference, opened as the summary opens it. */
    static FormView open() {
        // The summary keeps the detail as its child view, so after the click the first child is
        // the detail form.
        FormView s = summary();
        ((EntryGrid) s.getControl("entryentity")).clickCell("debitamount_diff", 0);
        return s.getChildren().get(0);
    }

    /**
     * tick returns true while work remains; the loop allows at most 100 ticks and fails on the
     * hundredth tick that still reports work, so a stuck form fails the test instead of hanging
     * it.
     */
    static void tick(FormView v) {
        for (int i = 0; i < 100 && v.tick(); i++) {
            assertTrue(i < 99, "still running");
        }
    }

    static List<String> rows(FormView v) {
        List<String> l = new ArrayList<>();
        for (DynamicObject r : v.getModel().getEntryEntity("entryentity")) {
            // Each row becomes billno/vchno/diff, with trailing zeros stripped so 20.00 reads 20;
            // in the data a missing bill number prints as null and a missing voucher number as
            // empty, as in D002//50.
            l.add(r.getString("billno") + "/" + r.getString("vchno") + "/" + ((BigDecimal) r.get("diff")).stripTrailingZeros().toPlainString());
        }
        return l;
    }

    static String sums(FormView v) {
        StringBuilder sb = new StringBuilder();
        // The order is bill debit, bill credit, ledger debit, ledger credit, then both balances;
        // for example 150 0 0 130 20 0 means bills 100+50 against ledger credit 80+50, leaving a
        // debit balance of 20.
        for (String f : new String[] {"labbizdebit", "labbizcredit", "labgldebit", "labglcredit", "balancedebit", "balancecredit"}) {
            sb.append(((BigDecimal) v.getModel().getValue(f)).stripTrailingZeros().toPlainString()).append(' ');
        }
        return sb.toString().trim();
    }

    static HSSFWorkbook download(FormView v, String prefix) throws Exception {
        // Takes the newest download URL, checks the file name prefix and opens the file as an xls
        // workbook.
        String url = v.getDownloads().get(v.getDownloads().size() - 1);
        assertTrue(Path.of(URI.create(url)).getFileName().toString().startsWith(prefix), url);
        return new HSSFWorkbook(Files.newInputStream(Path.of(URI.create(url))));
    }

    @Test
    void summaryCellOpensProgressThenTheDifferencesAndSums() {
        FormView s = summary();
        EntryGrid grid = s.getControl("entryentity");
        // Clicking the credit difference or the app amount cell opens no child; the status cell
        // opens the detail.
        grid.clickCell("creditamount_diff", 0);
        grid.clickCell("debitamount_app", 0);
        assertTrue(s.getChildren().isEmpty());
        grid.clickCell("status", 0);
        FormView v = s.getChildren().get(0);
        assertEquals("frm_rec_detail", v.getFormId());
        // Before any tick only the progress bar shows, and the grid and sum labels stay hidden.
        assertTrue(v.isVisible("rst_d_progressbarap") && !v.isVisible("entryentity") && !v.isVisible("labbizdebit"));
        tick(v);
        // D001 on voucher 记 1 gives 100 against 80, a difference of 20; the hand voucher without a
        // bill gives -50; bill D002 without a voucher gives 50.
        assertEquals(List.of("D001/记 1/20", "null/记 2/-50", "D002//50"), rows(v));
        assertEquals("150 0 0 130 20 0", sums(v));
        assertTrue(v.isVisible("labbizdebit") && v.isVisible("bizdesc") && !v.isVisible("showsumlink"));
        assertFalse(v.isVisible("rst_d_progressbarap"));
    }

    @Test
    void refreshShowAllAndPaging() {
        // With detaillimit set to 0 the detail hides the sum labels and offers showsumlink
        // instead; the property is cleared in finally so later tests see the default.
        System.setProperty("prop.fi.ai.recon.detaillimit", "0");
        FormView v;
        try {
            v = open();
            tick(v);
        } finally {
            System.clearProperty("prop.fi.ai.recon.detaillimit");
        }
        assertTrue(v.isVisible("showsumlink"));
        assertFalse(v.isVisible("labbizdebit"));
        // Clicking the link computes the sums in the background and then hides the link.
        v.click("showsumlink");
        tick(v);
        assertTrue(v.isVisible("labbizdebit") && !v.isVisible("showsumlink"));
        // refresh empties the grid at once and fills it again only after ticks.
        v.itemClick("toolbarap", "refresh");
        assertTrue(rows(v).isEmpty());
        tick(v);
        assertEquals(3, rows(v).size());
        EntryGrid grid = v.getControl("entryentity");
        // With two rows per page the model holds only the rows of the current page: two on page 1
        // and one on page 2.
        grid.setPageRows(2);
        assertEquals(List.of("D001/记 1/20", "null/记 2/-50"), rows(v));
        grid.showPage(2);
        assertEquals(List.of("D002//50"), rows(v));
        assertEquals(2, grid.getEntryState().getCurrentPageIndex());
        assertEquals(1, ((ReconDetailBigDataGridControl) grid).getEntryDataEntities(1, 2).length);
        // Replacing this view's result cache, keyed by its page cache id, with an empty cached row
        // set makes the next page request find nothing, so the grid falls back to page 1 and start
        // row 0.
        AppCacheHelper.putResultCache("ai_gldata3_resultCache_" + v.getPageCache().get("id"), Algo.cacheRows("none", null, List.of(), 0).getCacheId());
        grid.showPage(2);
        assertEquals(1, grid.getEntryState().getCurrentPageIndex());
        assertEquals(0, v.getModel().getDataEntity().getDataEntityState().getEntryStartRowIndex("entryentity"));
    }

    @Test
    void billAndVoucherNumbersOpenTheirRecords() {
        FormView v = open();
        tick(v);
        ((EntryGrid) v.getControl("entryentity")).clickCell("billno", 0);
        ((EntryGrid) v.getControl("entryentity")).clickCell("vchno", 1);
        ((EntryGrid) v.getControl("entryentity")).clickCell("vchno", 2);
        // The bill number opens the bill, and the voucher number of row 1 opens voucher 822 in
        // view mode; row 2 has no voucher, so its click opens nothing and two children remain.
        List<FormView> opened = v.getChildren();
        assertEquals(2, opened.size());
        assertEquals("tst_detailbill", opened.get(0).getFormId());
        assertEquals("D001", opened.get(0).getModel().getValue("billno"));
        assertEquals("gl_voucher", opened.get(1).getFormId());
        assertEquals(822L, opened.get(1).getModel().getDataEntity().getPkValue());
        assertEquals("VIEW", opened.get(1).getStatus().name());
    }

    @Test
    void relationDropsOffsettingRows() throws Exception {
        FormView v = open();
        tick(v);
        // relation keeps only the row whose bill and voucher are linked, dropping the -50 and 50
        // rows that offset each other, so sums fall to 100 and 80; a second click does not bring
        // them back.
        v.itemClick("toolbarap", "relation");
        assertEquals(List.of("D001/记 1/20"), rows(v));
        assertEquals("100 0 0 80 20 0", sums(v));
        v.itemClick("toolbarap", "relation");
        assertEquals("100 0 0 80 20 0", sums(v));
        v.itemClick("toolbarap", "export");
        tick(v);
        // The last row index 2 means two header rows and one data row, so the export uses the
        // reduced data.
        assertEquals(2, download(v, "对账差异明细表-").getSheetAt(0).getLastRowNum(), "the export keeps the repair");
    }

    @Test
    void analyzeOnBothFormsRerunsAndDownloadsTheLog() throws Exception {
        FormView v = open();
        tick(v);
        // With bill 812, voucher 822 and plan detail 802 the rerun drops the D001 row, and the
        // first download is an analyze.log that mentions gl_voucher.
        analyze(v, "billid", "812", "voucherid", "822", "plandetailid", "802");
        tick(v);
        assertEquals(List.of("null/记 2/-50", "D002//50"), rows(v));
        String log = v.getDownloads().get(0);
        assertTrue(log.endsWith("analyze.log") && Files.readString(Path.of(URI.create(log))).contains("gl_voucher"), log);
        FormView s = (FormView) v.getParentView();
        analyze(s, "plandetailid", "802", "ruleids", "899");
        tick(s);
        assertEquals(0, BigDecimal.ZERO.compareTo((BigDecimal) s.getModel().getValue("debitamount_app", 0)), "only rule line 899 counts");
        assertTrue(s.getDownloads().get(0).endsWith("analyze.log"));
    }

    /**
     * Opens the analyze dialog from the toolbar, takes it as the newest child, sets fields from
     * arguments given as name and value pairs, then confirms.
     */
    static void analyze(FormView v, String... fieldValues) {
        v.itemClick("toolbarap", "analyze");
        FormView dlg = v.getChildren().get(v.getChildren().size() - 1);
        assertEquals("frm_analyze", dlg.getFormId());
        for (int i = 0; i < fieldValues.length; i += 2) {
            dlg.getModel().setValue(fieldValues[i], fieldValues[i + 1]);
        }
        dlg.click("confirm");
    }

    @Test
    void viewOriginalEmptyExportAndClose() {
        FormView v = open();
        // Exporting before any tick finds no rows and shows only a tip.
        v.invokeOperation("exportentry");
        assertTrue(v.getMessages().contains("tip: 没有要引出的数据"));
        tick(v);
        ((EntryGrid) v.getControl("entryentity")).clickRow(2);
        // vieworiginal reports on the selected row; row 2 is bill D002.
        v.itemClick("toolbarap", "vieworiginal");
        assertTrue(v.getMessages().get(v.getMessages().size() - 1).contains("D002"));
        String id = v.getPageCache().get("id");
        // Closing the view removes both cache entries keyed by its page cache id.
        v.close();
        assertNull(AppCacheHelper.getResultCache("ai_gldata3_resultCache_" + id));
        assertNull(AppCacheHelper.getResultCache("ai_gldata3_amountCache_" + id));
    }

    @Test
    void summaryExportsTheGridAndTheLedgerDetail() throws Exception {
        FormView s = summary();
        // A row added by hand with currency 802 and debit difference 5 exports as sheet row 3 with
        // format #,##0.000, while the computed row 2 keeps #,##0.00, so the format is chosen per
        // row.
        s.getModel().createNewEntryRow("entryentity");
        s.getModel().setValue("currency", 802L, 1);
        s.getModel().setValue("debitamount_diff", 5, 1);
        s.itemClick("toolbarap", "export");
        HSSFSheet sheet = download(s, "对账汇总表-").getSheetAt(0);
        assertEquals("#,##0.000", sheet.getRow(3).getCell(8).getCellStyle().getDataFormatString());
        assertEquals("借方金额", sheet.getRow(0).getCell(6).getStringCellValue());
        assertEquals("未对平", sheet.getRow(2).getCell(0).getStringCellValue());
        assertEquals(20d, sheet.getRow(2).getCell(8).getNumericCellValue());
        assertEquals("#,##0.00", sheet.getRow(2).getCell(8).getCellStyle().getDataFormatString());
        ((EntryGrid) s.getControl("entryentity")).clickRow(0);
        s.itemClick("toolbarap", "exportDetail");
        tick(s);
        sheet = download(s, "DataSet-").getSheetAt(0);
        assertEquals("billNo", sheet.getRow(0).getCell(4).getStringCellValue());
        assertEquals(List.of("D001", "D002"), List.of(sheet.getRow(1).getCell(4).getStringCellValue(), sheet.getRow(2).getCell(4).getStringCellValue()));
        assertEquals(50d, sheet.getRow(2).getCell(7).getNumericCellValue());
        int downloads = s.getDownloads().size();
        // refresh recomputes the grid, drops the hand-added row and offers no new download.
        s.itemClick("toolbarap", "refresh");
        tick(s);
        assertEquals(downloads, s.getDownloads().size(), "a refresh exports nothing");
        assertEquals(1, s.getModel().getEntryRowCount("entryentity"));
        RowMeta meta = RowMetaFactory.createRowMeta(new String[] {"n"}, new DataType[] {DataType.IntegerType});
        // An xls sheet holds 65536 rows, so 65536 data rows plus a header cannot fit in one sheet
        // and the export continues on sheet2, whose last row index is 1.
        ExportDataSetUtil.export(meta, Collections.nCopies(65536, RowFactory.createRow(meta, new Object[] {1})).iterator(), s);
        assertEquals(1, download(s, "DataSet-").getSheet("sheet2").getLastRowNum());
    }

    @Test
    void exportWritesTheDifferencesToExcel() throws Exception {
        FormView v = open();
        tick(v);
        v.itemClick("toolbarap", "export");
        tick(v);
        // Group titles sit above column titles, and three data rows follow, so the last row index
        // is 4; the account is written as number,name.
        HSSFSheet sheet = download(v, "对账差异明细表-").getSheetAt(0);
        assertEquals("业务单据", sheet.getRow(0).getCell(0).getStringCellValue());
        assertEquals("单据编号", sheet.getRow(1).getCell(2).getStringCellValue());
        assertEquals("差异", sheet.getRow(0).getCell(11).getStringCellValue());
        assertEquals(4, sheet.getLastRowNum());
        assertEquals("D001", sheet.getRow(2).getCell(2).getStringCellValue());
        assertEquals("借", sheet.getRow(2).getCell(5).getStringCellValue());
        assertEquals("1122,应收账款", sheet.getRow(2).getCell(6).getStringCellValue());
        assertEquals(-50d, sheet.getRow(3).getCell(11).getNumericCellValue());
        assertEquals("#,##0.00", sheet.getRow(3).getCell(11).getCellStyle().getDataFormatString());
    }
}
