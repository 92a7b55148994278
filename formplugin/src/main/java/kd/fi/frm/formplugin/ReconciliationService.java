/*
 * Runs one reconciliation task for each queue message, which is a map carrying taskId, batchNo, an
 * optional glparam and a required paramModel. The task is looked up in the database and then in
 * the cache, and a distributed lock named by its id is taken. Only a task still NOT_START is
 * marked started, marked DOING in the cache and handed to the detail, init or period-close
 * service. Failures mark the task ERROR and cache the message. Nested finally blocks then write
 * the final status, acknowledge the message and release the lock.
 */
package kd.fi.frm.formplugin;

import java.util.Date;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dlock.DLock;
import kd.bos.exception.KDBizException;
import kd.bos.instance.Instance;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.MessageAcker;
import kd.bos.mq.MessageConsumer;
import kd.fi.frm.common.cache.frm.AppCacheHelper;
import kd.fi.frm.common.enums.DataTypeEnum;
import kd.fi.frm.common.model.ReconciliationParamModel;
import kd.fi.frm.common.model2.RelationDataParam3;
import kd.fi.frm.common.task.TaskDao;
import kd.fi.frm.common.task.TaskInfo;
import kd.fi.frm.common.task.TaskStatusEnum;
import kd.fi.frm.common.util.ThrowableHelper;
import kd.fi.frm.mservice.IReconciliationService;
import kd.fi.frm.mservice.impl.ReconciliationInitService;
import kd.fi.frm.mservice.impl.ReconciliationPeriodCloseService;

public class ReconciliationService implements MessageConsumer {
    private static final Log log = LogFactory.getLog(ReconciliationService.class);

    @Override
    public void onMessage(Object message, String messageId, boolean redelivered, MessageAcker messageAcker) {
        Object taskId = null;
        String batchNo = null;
        // Set only when the task lock cannot be taken. The outer finally uses it to skip acking a
        // first-delivery denial, the inner one to leave the lock holder's task running.
        boolean isDenied = Boolean.FALSE;
        TaskInfo taskInfo = null;
        RelationDataParam3 glParam = null;
        ReconciliationParamModel paramModel = null;
        DLock dLock = null;
        try {
            log.info("receive task message: {}", message);
            // A null message returns before any lock is taken, and the outer finally still
            // acknowledges it because isDenied stays false.
            if (message == null) {
                log.warn("对账任务接收的消息内容为空, messageId = {}", messageId);
                return;
            }
            try {
                log.info("################################# 对账，AbstractTask  开始执行 ################################# pageId:" + message);
                // If the message is not such a map, the cast fails and the catch runs with
                // taskInfo still null, so only the error cache entry is written.
                Map<String, Object> param = (Map<String, Object>) message;
                taskId = param.get("taskId");
                // String.valueOf turns a missing batchNo into the text "null" rather than a null
                // reference.
                batchNo = String.valueOf(param.get("batchNo"));
                // 查库中是否有存在的任务
                taskInfo = TaskDao.getTaskInfo(Long.parseLong(String.valueOf(taskId)));
                if (taskInfo == null){
                    taskInfo = TaskDao.getTaskInfoFromCache(String.valueOf(taskId), batchNo);
                }
                // Because the lock key is the task id, two deliveries of the same task cannot run
                // it at once; the second waits a bounded time in tryLock and then falls into the
                // denial branch.
                dLock = DLock.create(taskId+"" ).fastMode();
                if (!dLock.tryLock(1000)){
                    isDenied = Boolean.TRUE;
                    // 如果是重发的消息，无习再拒绝, 将消息确认掉
                    if (redelivered)
                    {
                        taskInfo.setError(new String[]{ResManager.loadKDString("分布式锁添加失败", "ReconciliationService_3", "fi-frm-formplugin", new Object[0]),ResManager.loadKDString("分布式锁添加失败", "ReconciliationService_3", "fi-frm-formplugin", new Object[0])});
                        TaskDao.stopTask(taskInfo);
                    }
                    else
                    {
                        // 第一次消费，拒绝掉
                        messageAcker.deny(messageId);
                    }
                    return;
                }
                // Any task not in NOT_START is left alone and its message is acknowledged. If such
                // a task is DOING and not consumed, the inner finally stops it with the "system
                // stopped service" error.
                if (TaskStatusEnum.NOT_START != taskInfo.getTaskStatus()) {
                    return;
                }
                String instanceId = Instance.getInstanceId();
                Date beginTime = new Date();
                // The instance id, begin time and raw parameters are stored before execution, so a
                // failed run still shows where and when it started.
                TaskDao.startTask(taskInfo, instanceId, beginTime, SerializationUtils.toJsonString(param));
                // 处理对账执行参数
                Object glParamObj = param.get("glparam");
                // glparam is optional and is only passed on to the detail service.
                if (glParamObj != null)
                {
                    glParam = (RelationDataParam3) glParamObj;
                }
                Object reconParamModel = param.get("paramModel");
                // The thrown exception is caught below, so a task that lost its parameters ends as
                // ERROR.
                if (reconParamModel == null)
                {
                    throw new KDBizException(ResManager.loadKDString("对账任务参数在传递中丢失", "ReconciliationService_4", "fi-frm-formplugin", new Object[0]));
                }
                paramModel = (ReconciliationParamModel) reconParamModel;
                // The model's org and app sets are narrowed in place to this task's single org and
                // app. For example, orgIds {1, 2, 3} with task org 2 become {2}.
                Set<Long> orgIds = paramModel.getOrgIds();
                orgIds.clear();
                orgIds.add(taskInfo.getOrgId());
                Set<String> appIds = paramModel.getAppIds();
                appIds.clear();
                appIds.add(taskInfo.getAppId());
                paramModel.setTaskInfo(taskInfo);

                // The cache shows DOING before the service runs, so list views see progress during
                // a long run.
                AppCacheHelper.updateTaskStatus(batchNo, taskId+"", null,null, TaskStatusEnum.DOING,null,null);
                execute(paramModel, glParam);
                log.info("################################# 对账，AbstractTask  执行结束 ## 结果集");
                // Without MQ the run is synchronous, so returning from execute means the task is
                // done and it is marked FINISHED at 100 percent. With MQ enabled the status is
                // left as it is here.
                if (!paramModel.isEnableMq())
                {
                    taskInfo.setTaskStatus(TaskStatusEnum.FINISHED);
                    taskInfo.setPercent(100);
                }
            } catch (Exception e) {
                // The task is marked consumed and ERROR so the inner finally takes the failTask
                // branch. An error already set on the task is kept rather than overwritten with
                // this exception.
                log.error("################################# 对账，AbstractTask " + e);
                // 运行失败，尽量确保任务数据的存储
                try {
                    if (taskInfo != null)
                    {
                        taskInfo.setConsumed(true);
                        taskInfo.setTaskStatus(TaskStatusEnum.ERROR);
                        if (taskInfo.getError() == null)
                        {
                            taskInfo.setError(new String[] { e.getMessage(), ThrowableHelper.toString(e) });
                        }
                    }
                    // The error text is cached under a key built from the task id, even when no
                    // task was found.
                    AppCacheHelper.putResultCache("fi_ai_reconciliationError_" + taskId, e.getMessage());
                } catch (Exception ex) {
                    // Errors while recording the failure are only logged, so the finally blocks
                    // still run.
                    log.error("################################# 对账，无法写入缓存 " + ex);
                }
            } finally {
                // Consumed tasks get their final status written. A task still DOING but not
                // consumed is stopped with a "system stopped service" error, unless another
                // delivery holds its lock.
                if (taskInfo != null && taskInfo.isConsumed())
                {
                    // This branch applies only to non-MQ runs. It writes FINISHED together with
                    // the task's code, status and error to both the cache and the database.
                    if(paramModel !=null && !paramModel.isEnableMq()  && (taskInfo.getTaskStatus() == TaskStatusEnum.DOING || TaskStatusEnum.FINISHED == taskInfo.getTaskStatus()) )
                    {
                        AppCacheHelper.updateTaskStatusWithDB(batchNo, taskId+"", taskInfo.getCode(), taskInfo.getStatus(),TaskStatusEnum.FINISHED,null,taskInfo.getError());
                    }
                    else if (taskInfo.getTaskStatus() == TaskStatusEnum.ERROR)
                    {
                        TaskDao.failTask(taskInfo.getBatchNo(), taskInfo.getId());
                    }
                }
                else if(taskInfo !=null && !isDenied && taskInfo.getTaskStatus() == TaskStatusEnum.DOING)
                {
                    taskInfo.setError(new String[] { ResManager.loadKDString("系统停止服务", "ReconciliationService_1", "fi-frm-formplugin", new Object[0]), ResManager.loadKDString("系统停止服务", "ReconciliationService_1", "fi-frm-formplugin", new Object[0]) });
                    TaskDao.stopTask(taskInfo);
                }
            }
        }finally {
            // A denied first delivery is the only case left unacknowledged.
            if(!isDenied || redelivered){
                messageAcker.ack(messageId);
            }
            // dLock is null when the failure happened before the lock was created, for example
            // when the task id does not parse as a long.
            if(dLock !=null){
                dLock.close();
            }
        }
    }

    /**
     * Detail data always goes to the detail service, which is the only one given glParam. For any
     * other data type, the init flag chooses between the init and period-close services.
     */
    private void execute(ReconciliationParamModel paramModel, RelationDataParam3 glParam) {
        boolean isInit = paramModel.isInit();
        IReconciliationService service = null;
        if (paramModel.getDataType().getValue() == DataTypeEnum.Detail.getValue())
        {
            service = new kd.fi.frm.mservice.impl.ReconciliationDetailService(paramModel, glParam);
        }
        else
        {
            if (isInit)
            {
                service = new ReconciliationInitService(paramModel);
            }
            else
            {
                service = new ReconciliationPeriodCloseService(paramModel);
            }
        }
        service.execute();
    }
}
