/*
 * Writes every row of a DataSet, or of a row iterator with its metadata, into an in-memory .xls
 * workbook, saves it to the temporary file cache and has the form view download it. export walks
 * the rows once and starts a new sheet with its own header row every 65535 data rows. It passes
 * each row to setTableBody, which chooses the cell value and alignment from the field's data type.
 * The two alignment styles are made once per workbook and shared by every cell. writeFile then
 * serialises the workbook under a name from getTempFilename, and openUrl hands the returned URL to
 * the view.
 */
package kd.fi.frm.formplugin.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;
import kd.bos.form.IFormView;
import kd.fi.frm.common.cache.gl.CacheHelper;
import kd.fi.frm.common.util.ThrowableHelper;

import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFCellStyle;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.HorizontalAlignment;

/**
 * DataSet 导出 excel 工具类
 */
public class ExportDataSetUtil {

    /**
     * Each thread has its own pair of formatters, as SimpleDateFormat is not thread-safe; the date
     * branches of setTableBody need a java.util.Date value to cast, for example "2024-01-31".
     */
    private static final ThreadLocal<DateFormat> SHORT_DATE_FORMATTER = ThreadLocal.withInitial(() -> new SimpleDateFormat("yyyy-MM-dd"));
    private static final ThreadLocal<DateFormat> LONG_DATE_FORMATTER = ThreadLocal.withInitial(() -> new SimpleDateFormat("yyyy-MM-dd HH:mm:ss"));

    /**
     * Takes the DataSet's metadata and iterator and delegates, so the rows are read through that
     * single iterator.
     */
    public static void export(DataSet ds, IFormView formView) {
        RowMeta rowMeta = ds.getRowMeta();
        Iterator<Row> iterator = ds.iterator();
        export(rowMeta, iterator, formView);
    }

    /**
     * 导出 EXCEL，超过65535行时自动分Sheet
     */
    public static void export(RowMeta rowMeta, Iterator<Row> rowIterator, IFormView formView) {
        // The whole workbook stays in memory until writeFile serialises it.
        HSSFWorkbook wb = new HSSFWorkbook();
        // Only these two styles exist, and they are reused for every cell instead of creating a
        // style per cell.
        HSSFCellStyle leftStyle = wb.createCellStyle();
        HSSFCellStyle rightStyle = wb.createCellStyle();
        leftStyle.setAlignment(HorizontalAlignment.LEFT);
        rightStyle.setAlignment(HorizontalAlignment.RIGHT);
        // Data row i (counted from 0) lands on sheet i / 65535 + 1 at sheet row i % 65535 + 1, as an
        // .xls sheet holds 65536 rows with the header. For example, i = 65535 opens "sheet2" and
        // goes to its row 1.
        int countPerSheet = 65535;
        // sheetIndex numbers the sheet names "sheet1", "sheet2" and so on, and i counts data rows
        // across all sheets.
        int sheetIndex = 1;
        int i = 0;
        // 获取所有字段
        Field[] fields = rowMeta.getFields();
        HSSFSheet sheet = null;
        // With no rows, no sheet is created, yet the workbook is still written and offered for
        // download.
        while (rowIterator.hasNext()) {
            Row row = rowIterator.next();
            int j = i % countPerSheet;
            // j is 0 only on the first row of each sheet, so each sheet gets one header row and
            // sheet is never null when setTableBody runs.
            if (j == 0) {
                sheet = wb.createSheet("sheet" + (sheetIndex++));
                setTableHead(wb, sheet, fields, leftStyle);
            }
            // The + 1 skips row 0, which holds the header.
            setTableBody(wb, sheet, fields, row, j + 1, leftStyle, rightStyle);
            i++;
        }
        try {
            String url = writeFile(wb, "DataSet");
            openUrl(url, formView);
        } catch (IOException e) {
            // An IO failure while serialising or saving is rethrown as an unchecked KDException
            // carrying the stack-trace text, so no download starts.
            throw new KDException(ThrowableHelper.toString(e));
        }
    }

    /**
     * 设置表体
     */
    private static void setTableBody(HSSFWorkbook wb, HSSFSheet sheet, Field[] fields, Row dataRow, int rowIndex, HSSFCellStyle leftStyle, HSSFCellStyle rightStyle) {

        // rowIndex is 1-based within the sheet, so the # column starts again at 1 on each new
        // sheet; it is stored as text, not as a number.
        HSSFRow row = sheet.createRow(rowIndex);
        // 添加单元格
        HSSFCell seqCell = row.createCell(0);// 序号
        seqCell.setCellValue(rowIndex + "");
        seqCell.setCellStyle(leftStyle);
        for (int i = 0; i < fields.length; i++) {
            Field field = fields[i];
            int cellIndex = i + 1;
            HSSFCell cell = row.createCell(cellIndex);
            //组装行数据
            Object value = dataRow.get(field.getName());
            HSSFCellStyle style = leftStyle;

            //根据类型设置样式、值
            DataType dataType = field.getDataType();
            // Integer and decimal values become numeric cells through their string form, e.g. a
            // BigDecimal 12.50 becomes the double 12.5; a null leaves the cell blank but still
            // right-aligned.
            if (DataType.IntegerType.equals(dataType)) {
                style = rightStyle;
                if (value != null) {
                    cell.setCellValue(Double.parseDouble(value.toString()));
                }
            } else if (DataType.LongType.equals(dataType)) {
                style = rightStyle;
                if (value != null) {
                    // Long values are written as right-aligned text, so a value such as
                    // 12345678901234567 keeps all its digits instead of passing through a double.
                    cell.setCellValue(value.toString());
                }
            } else if (DataType.BigDecimalType.equals(dataType)) {
                style = rightStyle;
                if (value != null) {
                    cell.setCellValue(Double.parseDouble(value.toString()));
                }
            } else if (DataType.DateType.equals(dataType)) {
                // The value is cast to java.util.Date and formatted with this thread's formatter;
                // date cells keep the left style.
                value = value == null ? null : SHORT_DATE_FORMATTER.get().format((Date) value);
                if (value != null) {
                    cell.setCellValue(value.toString());
                }
            } else if (DataType.TimestampType.equals(dataType)) {
                value = value == null ? null : LONG_DATE_FORMATTER.get().format((Date) value);
                if (value != null) {
                    cell.setCellValue(value.toString());
                }
            } else {
                // Any other data type is written as its toString text.
                if (value != null) {
                    cell.setCellValue(value.toString());
                }
            }
            // The style is applied even when the value is null, so blank cells still carry their
            // column's alignment.
            cell.setCellStyle(style);
        }
    }

    /**
     * 设置表头
     *
     * @param wb             excel
     */
    private static void setTableHead(HSSFWorkbook wb, HSSFSheet sheet, Field[] fields, HSSFCellStyle leftStyle) {

        // Row 0 of each sheet holds "#" over the sequence column, then the field names in the same
        // order setTableBody uses for values.
        HSSFRow row = sheet.createRow(0);
        // 添加单元格
        HSSFCell seqCell = row.createCell(0);// 序号
        seqCell.setCellValue("#");
        seqCell.setCellStyle(leftStyle);
        for (int i = 0; i < fields.length; i++) {
            Field field = fields[i];
            int cellIndex = i + 1;
            HSSFCell cell = row.createCell(cellIndex);
            cell.setCellValue(field.getName());
            cell.setCellStyle(leftStyle);
        }
    }

    /**
     * 根据excel生成文件并保存为系统临时文件url（打开地址）
     *
     * @param wb       excel
     * @param formName 表单名
     * @return 临时文件url
     */
    private static String writeFile(HSSFWorkbook wb, String formName) throws IOException {
        ByteArrayOutputStream outStream = null;
        ByteArrayInputStream inStream = null;
        try {
            outStream = new ByteArrayOutputStream();
            // The workbook is serialised into a byte array and then wrapped again as an input
            // stream for the cache.
            wb.write(outStream);
            outStream.flush();
            inStream = new ByteArrayInputStream(outStream.toByteArray());

            // The URL returned here is what export passes to openUrl.
            return CacheHelper.getTempFileCache().saveAsUrl(getTempFilename(formName), inStream, 10000);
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
     * 根据表单名生成临时文件名
     *
     * @param formName 表单名
     */
    private static String getTempFilename(String formName) {
        // A new formatter on each call keeps SimpleDateFormat from being shared. The 17-digit
        // stamp runs down to milliseconds and is followed by the request's user name, giving names
        // of the form DataSet-<stamp>-<user>.xls.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddhhmmssSSS");
        String currDateTime = dateFormat.format(new Date());
        String userName = RequestContext.get().getUserName();

        return formName + "-" + currDateTime + "-" + userName + ".xls";
    }

    private static void openUrl(String url, IFormView formView) {
        formView.download(url);
    }

}
