/*
 * Shows the status of a reconciliation, with a progress bar's ticks driving the work.
 * afterCreateNewData fills the header and starts the bar with mark "wait". The first tick creates
 * one task per org and app in a single batch and stores the batch number and ids. Later ticks read
 * each task, rebuild the entry with one row per org, and stop once no task is left not started or
 * running. Ticks share state only through the page cache keys mark, batchno and ids. The param
 * model is parsed anew from the "model" parameter each time it is needed.
 */
package kd.fi.frm.formplugin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import kd.bos.algo.Algo;
import kd.bos.algo.CachedDataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.form.control.Label;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.frm.common.cache.frm.AppCacheHelper;
import kd.fi.frm.common.enums.DataTypeEnum;
import kd.fi.frm.common.enums.ReconcilationResultEnum;
import kd.fi.frm.common.model.ReconciliationParamModel;
import kd.fi.frm.common.mq.ReconciliationPublish;
import kd.fi.frm.common.task.TaskDao;
import kd.fi.frm.common.task.TaskInfo;
import kd.fi.frm.common.task.TaskStatusEnum;

/**
 * Description 对账结果（仅状态）：每个核算组织与应用一个任务，同一批次执行，按核算组织一行显示各应用的对账状态 <br>
 */
public class ReconciliationResultFormPlugin extends AbstractFormPlugin implements ProgresssListener {

    private static final Log logger = LogFactory.getLog(ReconciliationResultFormPlugin.class);

    @Override
    public void registerListener(EventObject e) {

        ProgressBar bar = getControl("progressbarap");
        // Registering this plugin as listener makes every tick call onProgress.
        bar.addProgressListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {

        ReconciliationParamModel paramModel = getParamModel();
        getModel().setValue("booktype", paramModel.getBookTypeId());
        getModel().setValue("period", paramModel.getPeriodId());
        getModel().setValue("init", paramModel.isInit());
        // The first tick sees "wait" and submits the tasks.
        this.getPageCache().put("mark", "wait");
        Label progressLabel = this.getView().getControl("progresslabel");
        progressLabel.setText(ResManager.loadKDString("等待执行对账...", "ReconciliationResultFormPlugin_0", "fi-frm-formplugin", new Object[] {}));
        ProgressBar bar = getControl("progressbarap");
        bar.start();
    }

    @Override
    public void onProgress(ProgressEvent progressevent) {

        try {
            String mark = this.getPageCache().get("mark");
            if ("wait".equals(mark)) {
                // The first tick only submits and returns; polling starts on the next tick. If
                // submission throws, the catch below sets "finish", so it is not tried again.
                asynQuery();
                this.getPageCache().put("mark", "running");
                return;
            } else if (!"running".equals(mark)) {
                // After "finish" every later tick does nothing.
                return;
            }
            Label progressLabel = this.getView().getControl("progresslabel");
            progressLabel.setText(ResManager.loadKDString("正在执行对账...", "ReconciliationResultFormPlugin_1", "fi-frm-formplugin", new Object[] {}));

            String batchNo = this.getPageCache().get("batchno");
            boolean over = true;
            int percent = 0;
            List<TaskInfo> tasks = new ArrayList<>();
            for (String taskId : this.getPageCache().get("ids").split(",")) {
                TaskInfo task = getTaskInfo(batchNo, taskId);
                tasks.add(task);
                percent += task.getPercent() == null ? 0 : task.getPercent();
                // Done only when no task is NOT_START or DOING, so stopped, failed and finished
                // tasks all count as over.
                over &= task.getTaskStatus() != TaskStatusEnum.NOT_START && task.getTaskStatus() != TaskStatusEnum.DOING;
            }
            fillEntry(tasks);
            if (over) {
                ProgressBar bar = getControl("progressbarap");
                bar.stop();
                this.getView().setVisible(Boolean.FALSE, new String[] {"progressbarap", "progresslabel"});
                this.getPageCache().put("mark", "finish");
                progressevent.setProgress(100);
            } else {
                // The average is capped at 98 until every task is over; tasks at 100 and 98 give
                // 99, which shows as 98.
                progressevent.setProgress(Math.min(percent / tasks.size(), 98));
            }
        } catch (Exception e) {
            logger.error(e);
            ProgressBar bar = getControl("progressbarap");
            bar.stop();
            this.getPageCache().put("mark", "finish");
            this.getView().showErrorNotification(
                ResManager.loadKDString("界面处理异常，请联系管理员！", "ReconciliationResultFormPlugin_2", "fi-frm-formplugin", new Object[] {}));
        }
    }

    private ReconciliationParamModel getParamModel() {

        String param = (String)this.getView().getFormShowParameter().getCustomParam("model");
        ReconciliationParamModel paramModel = SerializationUtils.fromJsonString(param, ReconciliationParamModel.class);
        // Forced to OnlyStatus whatever data type the caller passed.
        paramModel.setDataType(DataTypeEnum.OnlyStatus);
        return paramModel;
    }

    /**
     * 每个核算组织与应用建一个任务，同一批次提交
     */
    private void asynQuery() {

        ReconciliationParamModel paramModel = getParamModel();
        List<DynamicObject> tasks = new ArrayList<>();
        // TreeSet sorts and drops duplicates, so creation order is fixed: orgs {3, 1} and apps {b,
        // a} give (1,a), (1,b), (3,a), (3,b).
        for (Long orgId : new TreeSet<>(paramModel.getOrgIds())) {
            for (String appId : new TreeSet<>(paramModel.getAppIds())) {
                tasks.add(TaskDao.buildTask(orgId, appId, paramModel));
            }
        }
        // The model is serialized once, and each supplier call gets its own copy, so published
        // messages never share one model object.
        String param = SerializationUtils.toJsonString(paramModel);
        TaskDao.addNew(tasks, () -> {
            ReconciliationPublish publish = new ReconciliationPublish();
            publish.setParamModel(SerializationUtils.fromJsonString(param, ReconciliationParamModel.class));
            return publish;
        });
        List<String> ids = new ArrayList<>(tasks.size());
        tasks.forEach(task -> ids.add(task.getString("id")));
        // The batch number is read from the first task only. With no org or no app, tasks is empty
        // and get(0) throws, which onProgress turns into an error notice.
        this.getPageCache().put("batchno", tasks.get(0).getString("batchno"));
        this.getPageCache().put("ids", String.join(",", ids));
    }

    /**
     * 已结束的任务取结果缓存中的状态行，未结束或无结果行的取任务缓存
     */
    @SuppressWarnings("unchecked")
    private TaskInfo getTaskInfo(String batchNo, String taskId) {

        // The task cache holds a base64 serialized TaskInfo for the batch and task.
        TaskInfo task = SerializationUtils.deSerializeFromBase64(AppCacheHelper.getTaskCache(batchNo, taskId));
        String cacheId = AppCacheHelper.getResultCache("fi_ai_rec_body_syncresult_" + taskId);
        // Only a finished task whose result cache id is found reads the result dataset; every
        // other task is shown from the task cache.
        if (TaskStatusEnum.FINISHED != task.getTaskStatus() || StringUtils.isEmpty(cacheId)) {
            return task;
        }
        CachedDataSet cacheDataSet = Algo.getCacheDataSet(cacheId);
        // Each row overwrites the task, so the last row wins. status, code and error are JSON maps
        // keyed by app id, and only this task's app is read.
        for (Row row : cacheDataSet.getList(0, cacheDataSet.getRowCount())) {
            String appId = task.getAppId();
            task.setOrgId(row.getLong("orgid"));
            task.setPercent(row.getInteger("percent"));
            task.setStatus((String)SerializationUtils.fromJsonString(row.getString("status"), Map.class).get(appId));
            String code = (String)SerializationUtils.fromJsonString(row.getString("code"), Map.class).get(appId);
            // The code must name a ReconcilationResultEnum constant, or valueOf throws.
            task.setCode(code == null ? null : ReconcilationResultEnum.valueOf(code));
            List<String> error = (List<String>)SerializationUtils.fromJsonString(row.getString("error"), Map.class).get(appId);
            task.setError(error == null ? null : error.toArray(new String[0]));
        }
        return task;
    }

    /**
     * 每个核算组织一行：各应用的状态，进度取各应用的平均
     */
    private void fillEntry(List<TaskInfo> tasks) {

        Map<String, String> appNames = new HashMap<>();
        // App names are queried on every tick; an app with no name found shows its id.
        for (DynamicObject app : QueryServiceHelper.query("bos_devportal_bizapp", "id,name", new QFilter("id", "in", getParamModel().getAppIds()).toArray())) {
            appNames.put(app.getString("id"), app.getString("name"));
        }
        // Insertion order keeps orgs in the sorted order the tasks were created in.
        Map<Long, List<TaskInfo>> orgTasks = new LinkedHashMap<>();
        tasks.forEach(task -> orgTasks.computeIfAbsent(task.getOrgId(), k -> new ArrayList<>()).add(task));
        TableValueSetter vs = new TableValueSetter();
        int seq = 0;
        for (Map.Entry<Long, List<TaskInfo>> org : orgTasks.entrySet()) {
            int percent = 0;
            List<String> status = new ArrayList<>();
            List<String> errors = new ArrayList<>();
            for (TaskInfo task : org.getValue()) {
                percent += task.getPercent() == null ? 0 : task.getPercent();
                String appName = appNames.getOrDefault(task.getAppId(), task.getAppId());
                status.add(appName + " " + getStatusText(task));
                // A task counts as failed either by its status or by an error result code.
                boolean error = TaskStatusEnum.ERROR == task.getTaskStatus() || task.getCode() == ReconcilationResultEnum.error;
                if (error && task.getError() != null && task.getError().length > 0) {
                    // Only the first error message of each app is shown.
                    errors.add(appName + " " + task.getError()[0]);
                }
            }
            vs.set("org", org.getKey(), seq);
            // Integer average per org: 100 and 33 give 66.
            vs.set("percent", percent / org.getValue().size(), seq);
            vs.set("status", String.join("; ", status), seq);
            vs.set("error", String.join("; ", errors), seq);
            seq++;
        }
        AbstractFormDataModel model = (AbstractFormDataModel)getModel();
        // The entry is cleared and rebuilt from scratch each tick, so rows match the current task
        // list.
        model.deleteEntryData("entryentity");
        model.beginInit();
        model.batchCreateNewEntryRow("entryentity", vs);
        model.endInit();
        this.getView().updateView("entryentity");
    }

    /**
     * Checks run in order: not started, running and stopped come before the result code. A stopped
     * task with an error code therefore shows as stopped. With none of the listed cases the code's
     * own name is shown, or an empty string when there is no code.
     */
    private String getStatusText(TaskInfo task) {

        if (TaskStatusEnum.NOT_START == task.getTaskStatus()) {
            return ResManager.loadKDString("未开始", "ReconciliationResultFormPlugin_3", "fi-frm-formplugin", new Object[] {});
        } else if (TaskStatusEnum.DOING == task.getTaskStatus()) {
            return ResManager.loadKDString("进行中", "ReconciliationResultFormPlugin_4", "fi-frm-formplugin", new Object[] {}) + " " + task.getPercent() + "%";
        } else if (TaskStatusEnum.STOPPED == task.getTaskStatus()) {
            return ResManager.loadKDString("已终止", "ReconciliationResultFormPlugin_5", "fi-frm-formplugin", new Object[] {});
        } else if (TaskStatusEnum.ERROR == task.getTaskStatus() || task.getCode() == ReconcilationResultEnum.error) {
            return ResManager.loadKDString("对账异常", "ReconciliationResultFormPlugin_6", "fi-frm-formplugin", new Object[] {});
        } else if (task.getCode() == ReconcilationResultEnum.Pass) {
            return ResManager.loadKDString("对平", "ReconciliationResultFormPlugin_7", "fi-frm-formplugin", new Object[] {});
        } else if (task.getCode() == ReconcilationResultEnum.fail) {
            return ResManager.loadKDString("未对平", "ReconciliationResultFormPlugin_8", "fi-frm-formplugin", new Object[] {});
        }
        return task.getCode() == null ? "" : task.getCode().getName();
    }
}
