/*
 * Writes reconciliation detail rows into an Excel 97 workbook, at most 10000 rows per sheet, then
 * stores the file in the temporary file cache and starts a download in the given view. export
 * keeps the property collection and base currency in fields for setTableHead and setTableBody to
 * use. Each sheet has a two-row head with merged group captions and display names, followed by one
 * row per record. Direction codes become names and account numbers become names taken from the
 * given map.
 */
package kd.fi.frm.formplugin;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDException;
import kd.bos.form.IFormView;
import kd.fi.frm.common.cache.gl.CacheHelper;
import kd.fi.frm.common.enums.AmountDataTypeEnum;
import kd.fi.frm.common.util.ThrowableHelper;
import kd.fi.frm.formplugin.util.ExportUtil;

import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFCellStyle;
import org.apache.poi.hssf.usermodel.HSSFDataFormat;
import org.apache.poi.hssf.usermodel.HSSFRichTextString;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.BorderStyle;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.VerticalAlignment;
import org.apache.poi.ss.util.CellRangeAddress;

public class ReconciliationAssistDetailExportUtil {

	/**
	 * The array order is the column order. setTableHead assumes billorg opens a six-column group
	 * and acctnum opens a three-column group, so these fields must stay in these places.
	 */
	private static final String[] EXPORT_FIELD_LIST = new String[] { "billorg", "billentity", "billno", "billassist",
			"billamount", "bizdc", "acctnum", "vchno", "dc", "bizamt", "glamt", "diff" };
	/**
	 * Set in export before any sheet is built, since setTableHead reads display names from it.
	 */
	private DataEntityPropertyCollection propertyCol;
	private DynamicObject baseCurrency;

	private void openUrl(String url, IFormView formView) {
		formView.download(url);
	}

	/**
	 * result must not be null, because its size sets the sheet ranges. acctNameMap may be null, in
	 * which case raw account values are written.
	 */
	public void export(List<Row> result, DataEntityPropertyCollection propertyCol, DynamicObject baseCurrency,
			IFormView formView, Map<String, String> acctNameMap) {
		this.propertyCol = propertyCol;
		this.baseCurrency = baseCurrency;
		HSSFWorkbook wb = new HSSFWorkbook();
		// 每个sheet页的数据量
		int countPerSheet = 10000;
		// 开始条数
		int begin = 0;
		// 结束条数
		int end = begin + countPerSheet;
		if (end > result.size()) {
			end = result.size();
		}
		int sheetIndex = 1;
		// For example 25000 rows give sheets of 0 to 10000, 10000 to 20000 and 20000 to 25000. The
		// loop then ends because begin and end are both 25000. An empty list still gets one sheet
		// that has only the head.
		do {
			HSSFSheet sheet = wb.createSheet("sheet" + sheetIndex++);
			this.setTableHead(wb, sheet);
			this.setTableBody(wb, sheet, result.subList(begin, end), begin + 1, acctNameMap);
			begin = end;
			end = begin + countPerSheet;
			if (end > result.size()) {
				end = result.size();
			}
		} while (begin != end);

		try {
			String url = this.writeFile(wb,
					ResManager.loadKDString("对账差异明细表", "ReconciliationAssistDetailExportUtil_0", "fi-frm-formplugin"));
			this.openUrl(url, formView);
		} catch (IOException e) {
			// A write failure is rethrown as a KDException that carries the IOException's text.
			throw new KDException(ThrowableHelper.toString(e));
		}
	}

	/**
	 * Each record is written in the order of EXPORT_FIELD_LIST. Strings are written as text, null
	 * as empty text, and any type other than String or BigDecimal also as empty text.
	 */
	private void setTableBody(HSSFWorkbook wb, HSSFSheet sheet, List<Row> result, int beginSeq,
			Map<String, String> acctNameMap) {
		// getHeadColumnStyle returns a new style, and every body cell on this sheet shares it, so
		// the currency format set below applies to all of them.
		HSSFCellStyle style = this.getHeadColumnStyle(wb);
		style.setAlignment(HorizontalAlignment.CENTER);
		HSSFDataFormat dataFormat = wb.createDataFormat();
		for (int h = 0; h < result.size(); h++) {
			// Rows 0 and 1 hold the head, so record h goes to row h + 2.
			HSSFRow sheetRow = sheet.createRow(h + 2);
			HSSFCell cell = sheetRow.createCell(0);
			cell.setCellStyle(style);
			Row row = result.get(h);
			for (int i = 0; i < EXPORT_FIELD_LIST.length; i++) {
				String number = EXPORT_FIELD_LIST[i];
				String value = "";
				Object rawValue = getValue(row, number, acctNameMap);
				if (rawValue == null) {
					value = "";
				} else if (rawValue instanceof String) {
					value = rawValue.toString();
				} else if (rawValue instanceof BigDecimal) {
					value = rawValue.toString();
					// A zero or blank amount becomes empty text. Any other amount sets the
					// currency format of the base currency on the shared style.
					if (StringUtils.isBlank(value) || value.equals("0E-10") || Double.parseDouble(value) == 0) {
						value = "";
					} else {
						ExportUtil.setCurrencyFormat(dataFormat, style, baseCurrency);
					}
				}
				cell = sheetRow.createCell(i);
				if (rawValue instanceof BigDecimal) {
					// compareTo ignores scale, so 0.00 and 0E-10 both count as zero and get an
					// empty cell, while non-zero amounts are written as numbers.
					if (BigDecimal.ZERO.compareTo((BigDecimal) rawValue) == 0) {
						cell.setCellValue("");
					} else {
						// Zero amounts of any scale are left empty above, so only non-zero ones get here.
						double amount = StringUtils.isEmpty(value) ? 0 : Double.parseDouble(value);
						cell.setCellValue(amount);
					}
				} else {
					cell.setCellValue(value);
				}
				cell.setCellStyle(style);
			}
		}
	}

	/**
	 * Direction fields are turned into names through AmountDataTypeEnum, and a null direction
	 * gives an empty string. For acctnum the raw value is kept unless the map has it as a key. All
	 * other fields are returned as stored.
	 */
	private Object getValue(Row row, String number, Map<String, String> acctNameMap) {
		if ("bizdc".equals(number) || "dc".equals(number)) {
			Integer direction = row.getInteger(number);
			if (direction != null) {
				return AmountDataTypeEnum.getName(direction);
			} else {
				return "";
			}
		} else if ("acctnum".equals(number)) {
			Object acctnum = row.get(number);
			if (acctNameMap != null && acctNameMap.containsKey(acctnum)) {
				acctnum = acctNameMap.get(acctnum);
			}
			return acctnum;
		} else {
			return row.get(number);
		}
	}

	/**
	 * Writes the workbook to memory and passes the bytes to the temporary file cache with 10000 as
	 * the last argument, and returns the URL that the cache gives back.
	 */
	private String writeFile(HSSFWorkbook wb, String formName) throws IOException {
		ByteArrayOutputStream outStream = null;
		ByteArrayInputStream inStream = null;
		try {
			outStream = new ByteArrayOutputStream();
			wb.write(outStream);
			outStream.flush();
			inStream = new ByteArrayInputStream(outStream.toByteArray());
			return CacheHelper.getTempFileCache().saveAsUrl(this.getTempFilename(formName), inStream, 10000);
		} finally {
			if (outStream != null) {
				outStream.close();
			}
			if (inStream != null) {
				inStream.close();
			}
		}
	}

	/**
	 * The name joins the form name, a timestamp down to milliseconds and the current user name,
	 * and ends in ".xls".
	 */
	private String getTempFilename(String formName) {
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddhhmmssSSS");
		String currDateTime = dateFormat.format(new Date());
		String userName = RequestContext.get().getUserName();
		return formName + "-" + currDateTime + "-" + userName + ".xls";
	}

	private HSSFCellStyle getHeadColumnStyle(HSSFWorkbook wb) {
		// A new style is created on each call, so the head and each sheet's body get their own
		// style objects.
		HSSFCellStyle headColumnStyle = wb.createCellStyle();
		if (headColumnStyle == null) {
			headColumnStyle = wb.createCellStyle();
			headColumnStyle.setBorderBottom(BorderStyle.THIN);
			headColumnStyle.setBorderTop(BorderStyle.THIN);
			headColumnStyle.setBorderLeft(BorderStyle.THIN);
			headColumnStyle.setBorderRight(BorderStyle.THIN);
			headColumnStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND);
			headColumnStyle.setVerticalAlignment(VerticalAlignment.CENTER);
			headColumnStyle.setAlignment(HorizontalAlignment.CENTER);
			headColumnStyle.setHidden(false);
		}
		return headColumnStyle;
	}

	/**
	 * Row 0 holds group captions and row 1 holds field names. With the current list, columns 0 to
	 * 5 fall under the bill caption and columns 6 to 8 under the account caption, each with its
	 * name in row 1. Columns 9 to 11 are past both ranges, so their name goes into row 0 and cells
	 * 0 to 1 are merged vertically.
	 */
	private void setTableHead(HSSFWorkbook wb, HSSFSheet sheet) {
		HSSFCellStyle style = this.getHeadColumnStyle(wb);
		style.setAlignment(HorizontalAlignment.CENTER);
		HSSFRow captionRow = sheet.createRow(0);
		HSSFRow nameRow = sheet.createRow(1);
		int[] cellRange = null;
		for (int i = 0; i < EXPORT_FIELD_LIST.length; i++) {
			String number = EXPORT_FIELD_LIST[i];
			DynamicProperty property = (DynamicProperty) this.propertyCol.get(number);
			HSSFCell cell = captionRow.createCell(i);
			switch (number) {
			case "billorg":
				cell.setCellValue(new HSSFRichTextString(ResManager.loadKDString("业务单据",
						"ReconciliationAssistDetailExportUtil_1", "fi-frm-formplugin")));
				cellRange = new int[] { i, i + 5 };
				sheet.addMergedRegion(new CellRangeAddress(0, 0, cellRange[0], cellRange[1]));
				break;
			case "acctnum":
				cell.setCellValue(new HSSFRichTextString(ResManager.loadKDString("科目",
						"ReconciliationAssistDetailExportUtil_2", "fi-frm-formplugin")));
				cellRange = new int[] { i, i + 2 };
				sheet.addMergedRegion(new CellRangeAddress(0, 0, cellRange[0], cellRange[1]));
				break;
			}
			if (property != null) {
				LocaleString name = property.getDisplayName();
				// cellRange keeps the last group that opened, so a column falls inside a group
				// only while i is at most that group's end.
				if (cellRange == null || i <= cellRange[1]) {
					HSSFCell nameCell = nameRow.createCell(i);
					nameCell.setCellValue(name.getLocaleValue());
				} else {
					cell.setCellValue(name.getLocaleValue());
					sheet.addMergedRegion(new CellRangeAddress(0, 1, i, i));
				}
			}
			cell.setCellStyle(style);
		}
	}
}
