/*
 * Keeps reconciliation task progress and result strings in the platform app cache named frm. Each
 * task entry is keyed by batch and task id and holds a Base64-serialized TaskInfo.
 * updateTaskStatus merges changes into that entry, and updateTaskStatusWithDB does the same and
 * then writes the new state to the task table. Once ShowConfirmUtil marks a task STOPPED here,
 * later FINISHED reports for it are dropped.
 */
package kd.fi.frm.common.cache.frm;

import java.util.Map;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.cache.IAppCache;
import kd.fi.frm.common.enums.ReconcilationResultEnum;
import kd.fi.frm.common.task.TaskDao;
import kd.fi.frm.common.task.TaskInfo;
import kd.fi.frm.common.task.TaskStatusEnum;

/**
 * 对账应用缓存（app cache "frm"）：批次任务进度缓存与结果缓存。
 * 结果缓存按原始键保存字符串，任务缓存保存 Base64 序列化的 TaskInfo。
 */
public class AppCacheHelper {
    private static final String TASK_PREFIX = "frm_task_";

    private static IAppCache cache() {
        return AppCache.get("frm");
    }

    private static String taskKey(String batchNo, String taskId) {
        // Example: batch B1 and task 7 give frm_task_B1_7.
        return TASK_PREFIX + batchNo + "_" + taskId;
    }

    /** 批次内各任务的进度：taskId -> Base64 TaskInfo */
    public static void putBatchCache(String batchNo, Map<String, String> taskCacheMap) {
        // Each task is written as its own entry, so it can be read and updated alone; an empty map
        // writes nothing.
        for (Map.Entry<String, String> entry : taskCacheMap.entrySet()) {
            cache().put(taskKey(batchNo, entry.getKey()), entry.getValue());
        }
    }

    public static String getTaskCache(String batchNo, String taskId) {
        return cache().get(taskKey(batchNo, taskId), String.class);
    }

    public static void putResultCache(String key, String value) {
        cache().put(key, value);
    }

    public static String getResultCache(String key) {
        return cache().get(key, String.class);
    }

    public static void removeResultCache(String key) {
        cache().remove(key);
    }

    /**
     * 更新缓存中的任务状态，参数为空的项保持不变；结束时进度为 100
     */
    public static synchronized TaskInfo updateTaskStatus(String batchNo, String taskId, ReconcilationResultEnum code, String status,
                                                         TaskStatusEnum taskStatus, Integer percent, String[] error) {
        // The class lock makes this read, merge and write step atomic only among callers in this
        // JVM.
        String infoStr = getTaskCache(batchNo, taskId);
        TaskInfo taskInfo;
        // With nothing cached yet, a new TaskInfo starts at 0 percent; taskId must be numeric or
        // Long.valueOf throws.
        if (StringUtils.isEmpty(infoStr)) {
            taskInfo = new TaskInfo();
            taskInfo.setId(Long.valueOf(taskId));
            taskInfo.setBatchNo(batchNo);
            taskInfo.setPercent(0);
        } else {
            taskInfo = (TaskInfo) SerializationUtils.deSerializeFromBase64(infoStr);
        }
        if (code != null) {
            taskInfo.setCode(code);
        }
        if (status != null) {
            taskInfo.setStatus(status);
        }
        if (taskStatus != null) {
            taskInfo.setTaskStatus(taskStatus);
        }
        // An explicit percent wins, and FINISHED forces 100 only when percent is null. So FINISHED
        // with 80 stores 80, and FINISHED with null stores 100.
        if (percent != null) {
            taskInfo.setPercent(percent);
        } else if (taskStatus == TaskStatusEnum.FINISHED) {
            taskInfo.setPercent(100);
        }
        if (error != null) {
            taskInfo.setError(error);
        }
        cache().put(taskKey(batchNo, taskId), SerializationUtils.serializeToBase64(taskInfo));
        return taskInfo;
    }

    /**
     * 更新缓存中的任务状态，并同步写入任务表
     */
    public static synchronized void updateTaskStatusWithDB(String batchNo, String taskId, ReconcilationResultEnum code, String status,
                                                           TaskStatusEnum taskStatus, Integer percent, String[] error) {
        String cached = getTaskCache(batchNo, taskId);
        // 已被用户终止的任务不再记为完成
        if (taskStatus == TaskStatusEnum.FINISHED && StringUtils.isNotEmpty(cached)
                && ((TaskInfo) SerializationUtils.deSerializeFromBase64(cached)).getTaskStatus() == TaskStatusEnum.STOPPED) {
            return;
        }
        TaskInfo taskInfo = updateTaskStatus(batchNo, taskId, code, status, taskStatus, percent, error);
        // FINISHED, ERROR, and STOPPED with an error go through TaskDao. Any other non-null
        // status, STOPPED without an error included, sets status and percent directly. A null
        // status changes only the cache.
        if (taskStatus == TaskStatusEnum.FINISHED) {
            TaskDao.finishTask(taskInfo.getId(), taskInfo.getCode());
        } else if (taskStatus == TaskStatusEnum.ERROR) {
            TaskDao.failTask(taskInfo);
        } else if (taskStatus == TaskStatusEnum.STOPPED && taskInfo.getError() != null) {
            TaskDao.stopTask(taskInfo);
        } else if (taskStatus != null) {
            // Percent comes from the merged TaskInfo, so a null percent argument writes back the
            // cached value.
            DB.execute(DBRoute.of("fi"), "update t_frm_task set ftaskstatus=?, fpercent=? where fid=?",
                    taskStatus.getValue(), taskInfo.getPercent(), taskInfo.getId());
        }
    }
}
