/*
 * Base logger for reconciliation steps that sends each message to the platform info log.
 * Subclasses override log, logDataSet and getLogText to keep text as well.
 */
package kd.fi.frm.common.model;

import java.io.Serializable;
import java.util.ArrayDeque;
import java.util.Deque;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 勾对中间过程日志：写入系统日志；分析模式的子类另行保留文本
 */
public class FrmLogger implements Serializable {
    private static final long serialVersionUID = 1L;
    /**
     * This is static, so it is not part of the serialized logger state.
     */
    private static final Log logger = LogFactory.getLog(FrmLogger.class);

    /** begin 的开始时间，end 时取出计算耗时 */
    private final Deque<Long> beginTimes = new ArrayDeque<>();

    public void log(String msg) {
        logger.info(msg);
    }

    public void begin(String msg) {
        // Pushing onto a stack lets begin and end pairs nest, with each end matching the latest
        // open begin.
        beginTimes.push(System.currentTimeMillis());
        log(msg);
    }

    public void end(String msg) {
        Long begin = beginTimes.isEmpty() ? null : beginTimes.pop();
        // Example: a begin at 1000 ms and an end at 1250 ms log msg (250ms); an end with no open
        // begin logs msg alone.
        log(begin == null ? msg : msg + " (" + (System.currentTimeMillis() - begin) + "ms)");
    }

    public void logWithSerialize(String key, Object value) {
        log(key + " : " + SerializationUtils.toJsonString(value));
    }

    /** 只记录描述，不读取数据集 */
    public void logDataSet(String desc, DataSet ds) {
        log(desc);
    }

    /** 保留的日志文本，普通日志不保留 */
    public String getLogText() {
        return "";
    }
}
