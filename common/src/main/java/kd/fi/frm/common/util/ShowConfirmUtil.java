/*
 * Handles a new reconciliation request that arrives while earlier tasks are unfinished.
 * showTaskConfirm lists those tasks in a Yes/No box and stores their ids in the page cache. The
 * form's stopTask callback then passes the ids to taskConfirm, which stops each task through
 * TaskDao and marks it STOPPED in the task cache, so AppCacheHelper.updateTaskStatusWithDB later
 * ignores a FINISHED report for it.
 */
package kd.fi.frm.common.util;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.fi.frm.common.cache.frm.AppCacheHelper;
import kd.fi.frm.common.task.TaskDao;
import kd.fi.frm.common.task.TaskInfo;
import kd.fi.frm.common.task.TaskStatusEnum;

/**
 * 已有未完成任务时的确认：提示是否终止这些任务，确认后终止
 */
public class ShowConfirmUtil {
    public static final String CALLBACK_STOP_TASK = "stopTask";
    public static final String EXIST_TASK_IDS = "existTaskIds";

    /** 由单元测试启动时（调用栈最底层为 kd.bos.unittest）不弹出确认框 */
    public static boolean isUnitTest() {
        StackTraceElement[] stackTraces = Thread.currentThread().getStackTrace();
        // The last array element is the bottom frame, the one that started the current thread.
        return stackTraces[stackTraces.length - 1].toString().startsWith("kd.bos.unittest");
    }

    /** 记下已有任务的 id（逗号分隔）并询问是否终止它们 */
    public static void showTaskConfirm(IFormView view, IPageCache pageCache, DynamicObjectCollection existTasks) {
        SimpleDateFormat format = new SimpleDateFormat(DateUtil.LONG);
        List<String> ids = new ArrayList<>(existTasks.size());
        StringBuilder tasks = new StringBuilder();
        for (DynamicObject task : existTasks) {
            ids.add(task.getString("id"));
            // Only status 1 shows as in progress; every other status shows as not started.
            String status = TaskStatusEnum.DOING.getValue().equals(task.getString("taskstatus"))
                    ? ResManager.loadKDString("进行中", "ShowConfirmUtil_1", "fi-frm-common", new Object[0])
                    : ResManager.loadKDString("未开始", "ShowConfirmUtil_2", "fi-frm-common", new Object[0]);
            // Each task adds a line with its creation time, status and percent, such as 45%; a
            // missing creation time leaves that part empty.
            tasks.append('\n').append(task.getDate("createtime") == null ? "" : format.format(task.getDate("createtime")))
                    .append(' ').append(status).append(' ').append(task.getInt("percent")).append('%');
        }
        pageCache.put(EXIST_TASK_IDS, String.join(",", ids));
        String msg = ResManager.loadKDString("存在未完成的对账任务，是否终止这些任务并创建新任务？", "ShowConfirmUtil_0", "fi-frm-common", new Object[0]);
        view.showConfirm(msg + tasks, MessageBoxOptions.YesNo, new ConfirmCallBackListener(CALLBACK_STOP_TASK));
    }

    /** 确认“是”时终止这些任务（任务表及任务缓存） */
    public static void taskConfirm(MessageBoxClosedEvent event, String existTaskIds, IFormView view) {
        if (event.getResult() != MessageBoxResult.Yes || StringUtils.isBlank(existTaskIds)) {
            return;
        }
        String error = ResManager.loadKDString("用户终止了对账任务", "ShowConfirmUtil_3", "fi-frm-common", new Object[0]);
        // Ids are trimmed before parsing, and a non-numeric id throws NumberFormatException and
        // ends the loop.
        for (String id : existTaskIds.split(",")) {
            TaskInfo taskInfo = TaskDao.getTaskInfo(Long.valueOf(id.trim()));
            // Ids whose task no longer exists are skipped.
            if (taskInfo == null) {
                continue;
            }
            taskInfo.addError(error);
            TaskDao.stopTask(taskInfo);
            // The cache key needs a batch number, so a task without one is stopped in the table
            // only.
            if (StringUtils.isNotEmpty(taskInfo.getBatchNo())) {
                AppCacheHelper.updateTaskStatus(taskInfo.getBatchNo(), id.trim(), null, null, TaskStatusEnum.STOPPED, null, taskInfo.getError());
            }
        }
        view.showSuccessNotification(ResManager.loadKDString("已终止未完成的对账任务，请重新发起对账。", "ShowConfirmUtil_4", "fi-frm-common", new Object[0]));
    }
}
