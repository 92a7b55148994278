/*
 * Logger for analysis runs that keeps every logged message in memory, one per line, for
 * getLogText. When printDataSet is on, it also writes a data set's column names and rows as
 * comma-separated lines.
 */
package kd.fi.frm.common.model;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;

/**
 * 分析模式日志：保留全部日志文本，printDataSet 时输出数据集的行（读取其副本）
 */
public class FrmAnalyzeLogger extends FrmLogger {
    private static final long serialVersionUID = 1L;
    private final StringBuilder text = new StringBuilder();
    private boolean printDataSet;

    public void setPrintDataSet(boolean printDataSet) {
        this.printDataSet = printDataSet;
    }

    @Override
    public void log(String msg) {
        // Calling super first keeps the system log in step with the retained text.
        super.log(msg);
        text.append(msg).append('\n');
    }

    @Override
    public void logDataSet(String desc, DataSet ds) {
        log(desc);
        if (!printDataSet || ds == null) {
            return;
        }
        String[] fields = ds.getRowMeta().getFieldNames();
        log(String.join(",", fields));
        for (Row row : ds.copy()) {
            StringBuilder line = new StringBuilder();
            for (int i = 0; i < fields.length; i++) {
                line.append(i == 0 ? "" : ",").append(row.get(i));
            }
            log(line.toString());
        }
    }

    @Override
    public String getLogText() {
        return text.toString();
    }
}
