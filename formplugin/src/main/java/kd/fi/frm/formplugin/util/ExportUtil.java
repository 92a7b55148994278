/*
 * Builds a one-sheet .xls from a DynamicObjectCollection for an ordered list of property names,
 * saves it in the temporary file cache and returns its URL. openUrl is separate, so the caller can
 * hand that URL to a form view later. setTable writes two header rows: captions for the balance
 * and amount groups merged over three columns, with display names beneath them. It then writes one
 * data row per entity and formats each cell by the kind of property recorded for its column.
 * Nonzero amounts become numeric cells whose number format, built by setCurrencyFormat, follows
 * the row currency's precision.
 */
package kd.fi.frm.formplugin.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.property.AmountProp;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.util.ExceptionUtils;
import kd.fi.frm.common.cache.gl.CacheHelper;
import kd.fi.frm.common.enums.ReconciliationResultEnum;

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

public class ExportUtil {

    /**
     * Downloading is kept apart from export, which only returns the cached URL.
     */
    public void openUrl(String url, IFormView formView) {
        formView.download(url);
    }

    /**
     * @param dataRows 需要导出的数据包
     * @param fieldList 导出的字段集合
     * @param caption 导出的文件名
     * @return 临时文件url
     */
    public String export(DynamicObjectCollection dataRows,List<String> fieldList,String caption) {
        // Everything goes on one sheet: header rows 0 and 1, with data from row 2.
        HSSFWorkbook wb = new HSSFWorkbook();
        HSSFSheet sheet = wb.createSheet("sheet1");
        setTable(wb, sheet, dataRows, fieldList);
        try {
            return writeFile(wb, caption);
        } catch (IOException e) {
            // An IO failure is rethrown as a KDBizException whose message is the exception's stack
            // trace.
            throw new KDBizException(ExceptionUtils.getExceptionStackTraceMessage(e));
        }
    }

    public void setTable(HSSFWorkbook wb,HSSFSheet sheet,DynamicObjectCollection dataRows,List<String> fieldList) {
        // typeList records, for each column in fieldList order, the property kind under "type"
        // (missing when no kind matches) and the field name under "number". The data pass reads
        // only this list, not the metadata.
        List<Map<String,String>> typeList = new ArrayList<>(fieldList.size());
        // One centred style is shared by the row-0 header cells and by every data cell that is not
        // a formatted amount.
        HSSFCellStyle style = getHeadColumnStyle(wb);
        style.setAlignment(HorizontalAlignment.CENTER);
        HSSFRow captionRow = sheet.createRow(0);
        HSSFRow nameRow = sheet.createRow(1);
        DataEntityPropertyCollection propertyCol = dataRows.getDynamicObjectType().getProperties();
        HSSFDataFormat dataFormat = wb.createDataFormat();

        boolean inGroup = false;
        for (int i = 0; i < fieldList.size(); i++) {
            String number = fieldList.get(i);
            DynamicProperty property = (DynamicProperty) propertyCol.get(number);
            // accountnumber is not a property of the row type, so it gets a new FieldProp that
            // holds only a localized caption, and its values are built later from the account
            // collection. Any other unknown name leaves property null: the header stays empty, the
            // column gets no type, and every data cell is "".
            if(property == null && "accountnumber".equals(number)){
                property = new FieldProp();
                property.setDisplayName(new LocaleString(ResManager.loadKDString("科目编码", "ExportUtil_6", "fi-ai-formplugin", new Object[0])));
            }
            HSSFCell cell = captionRow.createCell(i);

            // Each of these group fields writes a caption in row 0 merged across its own column
            // and the next two. For example, i = 4 merges columns 4 to 6.
            switch (number){
                case "init_app" :
                    cell.setCellValue(new HSSFRichTextString(ResManager.loadKDString("初始化余额", "ExportUtil_7", "fi-ai-formplugin", new Object[0])));
                    sheet.addMergedRegion(new CellRangeAddress(0, 0, i, i + 2));
                    inGroup = true;
                    break;
                case "openingbalance_app" :
                    cell.setCellValue(new HSSFRichTextString(ResManager.loadKDString("期初余额", "ExportUtil_8", "fi-ai-formplugin", new Object[0])));
                    sheet.addMergedRegion(new CellRangeAddress(0, 0, i, i + 2));
                    inGroup = true;
                    break;
                case "debitamount_app" :
                    cell.setCellValue(new HSSFRichTextString(ResManager.loadKDString("借方金额", "ExportUtil_9", "fi-ai-formplugin", new Object[0])));
                    sheet.addMergedRegion(new CellRangeAddress(0, 0, i, i + 2));
                    inGroup = true;
                    break;
                case "creditamount_app" :
                    cell.setCellValue(new HSSFRichTextString(ResManager.loadKDString("贷方金额", "ExportUtil_10", "fi-ai-formplugin", new Object[0])));
                    sheet.addMergedRegion(new CellRangeAddress(0, 0, i, i + 2));
                    inGroup = true;
                    break;
                case "closingbalance_app" :
                    cell.setCellValue(new HSSFRichTextString(ResManager.loadKDString("期末余额", "ExportUtil_11", "fi-ai-formplugin", new Object[0])));
                    sheet.addMergedRegion(new CellRangeAddress(0, 0, i, i + 2));
                    // This case merges its caption like the others but leaves inGroup as it is.
                    break;
            }

            if(property != null){
                LocaleString name = property.getDisplayName();
                // inGroup is not reset inside this loop, so once a group field is seen, every
                // later column puts its name in row 1. Before that, the name goes in row 0 and is
                // merged over rows 0 and 1. E.g. for [org, init_app, x, y], org spans two rows,
                // while init_app, x and y show their names in row 1 under the caption merged over
                // columns 1 to 3. Row 1 cells get no style.
                if(inGroup) {
                    HSSFCell nameCell = nameRow.createCell(i);
                    nameCell.setCellValue(name.getLocaleValue());
                }else{
                    cell.setCellValue(name.getLocaleValue());
                    sheet.addMergedRegion(new CellRangeAddress(0, 1, i, i));
                }

            }

            Map<String,String> typeMap = new HashMap<>(2);
            // The checks run in this order, so a property that is an instance of several of these
            // classes takes the first match.
            if(property instanceof AmountProp) {
                typeMap.put("type","AmountProp");
            }else if(property instanceof ComboProp) {
                typeMap.put("type","ComboProp");
            }else if(property instanceof BasedataProp) {
                typeMap.put("type","BasedataProp");
            }else if(property instanceof FieldProp) {
                typeMap.put("type","FieldProp");
            }else if(property instanceof MulBasedataProp) {
                typeMap.put("type","MulBasedataProp");
            }
            typeMap.put("number",number);

            typeList.add(typeMap);
            cell.setCellStyle(style);
        }
        // One amount style per precision, so each row's amounts keep their own currency format.
        Map<Integer,HSSFCellStyle> amountStyles = new HashMap<>(2);
        // Data rows start at sheet row 2, below the two header rows, and each row's currency
        // decides its amount formats.
        for (int h = 0; h < dataRows.size(); h++) {
            HSSFRow sheetRow = sheet.createRow(h+2);
            DynamicObject dataRow  = dataRows.get(h);
            DynamicObject currency = dataRow.getDynamicObject("currency");
            for (int i = 0; i < typeList.size(); i++) {
                HSSFCell cell = sheetRow.createCell(i);
                String number = typeList.get(i).get("number");
                String type = typeList.get(i).get("type");
                String value = "";
                HSSFCellStyle cellStyle = style;
                if("FieldProp".equals(type)){
                    // The account column joins the number of each entry's fbasedataid with commas,
                    // e.g. "1001,1002", and drops the last comma; a null or empty collection
                    // leaves "".
                    if("accountnumber".equals(number)){
                        DynamicObjectCollection dyAccount = dataRow.getDynamicObjectCollection("account");
                        if(dyAccount != null && !dyAccount.isEmpty()){
                            StringBuilder sbValue = new StringBuilder();
                            dyAccount.forEach(p->{
                                sbValue.append(p.getDynamicObject("fbasedataid").getString("number")).append(',');
                            });
                            if(sbValue.length() > 0){
                                sbValue.deleteCharAt(sbValue.length() - 1);
                            }
                            value = sbValue.toString();
                        }
                    }else{
                        value = dataRow.getString(number);
                    }
                }else if("BasedataProp".equals(type)){
                    DynamicObject basedata = dataRow.getDynamicObject(number);
                    // Base data is shown by its name, and a null reference shows "".
                    value = basedata == null ? "" : basedata.getString("name");
                }else if("AmountProp".equals(type)){
                    value = dataRow.getString(number);
                    // Blank values, zero, and "0E-10" (a BigDecimal zero at scale 10) become empty
                    // cells with the plain style. A nonzero amount takes the cached style for its
                    // currency's amtprecision: the first row with precision 2 creates a copy of
                    // the shared style formatted #,##0.00, and later rows with precision 2 reuse
                    // it. Without a currency, the shared style is used.
                    if(StringUtils.isBlank(value) || "0E-10".equals(value) || Double.parseDouble(value) == 0){
                        value="";
                    }else {
                        if(currency != null){
                            cellStyle = amountStyles.computeIfAbsent(currency.getInt("amtprecision"), p -> {
                                HSSFCellStyle amountStyle = wb.createCellStyle();
                                amountStyle.cloneStyleFrom(style);
                                setCurrencyFormat(dataFormat, amountStyle, currency);
                                return amountStyle;
                            });
                        }
                    }
                }else if("ComboProp".equals(type)){
                    value = dataRow.getString(number);
                    // An empty or FAIL code shows FAIL's name, a PASS code shows PASS's name, and
                    // any other code is written as it is.
                    if(StringUtils.isEmpty(value) || ReconciliationResultEnum.FAIL.getValue().equals(value)){
                        value = ReconciliationResultEnum.FAIL.getName();
                    }else if(ReconciliationResultEnum.PASS.getValue().equals(value)){
                        value = ReconciliationResultEnum.PASS.getName();
                    }
                }else if("MulBasedataProp".equals(type)) {
                    // Multi-value base data joins the fbasedataid names with commas, and a null or
                    // empty collection leaves "".
                    DynamicObjectCollection dyValues = dataRow.getDynamicObjectCollection(number);
                    if(dyValues != null && !dyValues.isEmpty()){
                        StringBuilder sbValue = new StringBuilder();
                        dyValues.forEach(p->{
                            sbValue.append(p.getDynamicObject("fbasedataid").getString("name")).append(',');
                        });
                        if(sbValue.length() > 0){
                            sbValue.deleteCharAt(sbValue.length() - 1);
                        }
                        value = sbValue.toString();
                    }
                }
                // Only non-empty amounts become numeric cells, so their number format applies;
                // everything else, including emptied amounts, is written as a string.
                if("AmountProp".equals(type) && ! StringUtils.isEmpty(value)){
                    cell.setCellValue(Double.parseDouble(value));
                }else{
                    cell.setCellValue(value);
                }

                cell.setCellStyle(cellStyle);
            }
        }
    }

    public static void setCurrencyFormat(HSSFDataFormat dataFormat, HSSFCellStyle style, DynamicObject currency) {
        // A null currency keeps precision 2, giving "#,##0.00"; precision 3 gives "#,##0.000".
        int precision = 2;
        if (currency != null) {
            precision = currency.getInt("amtprecision");
        }

        // 设置金额格式
        StringBuilder formatBuilder = new StringBuilder("#,##0.");
        for (int i = 0; i < precision; i++) {
            formatBuilder.append(0);
        }

        // getFormat returns the workbook's index for this format string, registering the string
        // first if it is new.
        style.setDataFormat(dataFormat.getFormat(formatBuilder.toString()));
    }

    private String writeFile(HSSFWorkbook wb, String formName) throws IOException {
        ByteArrayOutputStream outStream = null;
        ByteArrayInputStream inStream = null;
        try {
            outStream = new ByteArrayOutputStream();
            wb.write(outStream);
            outStream.flush();
            inStream = new ByteArrayInputStream(outStream.toByteArray());

            // The URL is returned to export's caller; nothing is downloaded here.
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
     */
    protected String getTempFilename(String formName) {
        // Being protected, this lets a subclass change the name pattern; by default it is caption,
        // a 17-digit millisecond stamp, the user name, and .xls.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddhhmmssSSS");
        String currDateTime = dateFormat.format(new Date());
        String userName = RequestContext.get().getUserName();

        return formName + "-" + currDateTime + "-" + userName + ".xls";
    }

    /**
     * This makes a new style from wb on every call. setTable calls it once and shares the result
     * across header and data cells; amount cells take a copy of it per precision.
     */
    public HSSFCellStyle getHeadColumnStyle(HSSFWorkbook wb) {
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
}
