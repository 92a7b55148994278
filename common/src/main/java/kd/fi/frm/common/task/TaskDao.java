/*
 * Stores and updates reconciliation tasks in frm_task and its entry and detail tables. buildTask
 * prepares an unsaved header. addNew rejects duplicates of not-started or running tasks, stamps a
 * shared batch number and saves inside a transaction; it can also seed a per-task TaskInfo cache
 * entry and start the publishers. updateTask then adds plan entries and rule rows and queues
 * detail MQ messages. The execute methods move entry and rule statuses from '0' to '1' to '2', or
 * to '3' for a failed rule, and count executed rules against each entry's total. finishTask,
 * failTask and stopTask close the header, and isTaskOver reads the cache before the database.
 */
package kd.fi.frm.common.task;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.db.SqlBuilder;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.dlock.DLock;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDBizException;
import kd.bos.instance.Instance;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.MQFactory;
import kd.bos.mq.MessagePublisher;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.frm.common.cache.frm.AppCacheHelper;
import kd.fi.frm.common.enums.AssistTypeEnum;
import kd.fi.frm.common.enums.DataTypeEnum;
import kd.fi.frm.common.enums.ReconcilationResultEnum;
import kd.fi.frm.common.model.ReconciliationParamModel;
import kd.fi.frm.common.model.bizdata.BizDataParam;
import kd.fi.frm.common.model.bizdata.BizDataSourceConfig;
import kd.fi.frm.common.model.bizdata.BizReconPlanDetailModel;
import kd.fi.frm.common.model.bizdata.BizReconPlanModel;
import kd.fi.frm.common.mq.ReconciliationPublish;
import kd.fi.frm.common.util.ReconciliationParmUtil;
import kd.fi.frm.common.util.ReconciliationUtil;

/**
 * task表通用查询操作
 */
public class  TaskDao {
    /**
     * The class name is used as the algo key for the DataSet queries in getTaskInfo and
     * isTaskOver.
     */
    private static final String algoKey = TaskDao.class.getName();
    private static final Log logger = LogFactory.getLog(TaskDao.class);

    //初始化任务头
    public static DynamicObject buildTask(long orgId,String appId,ReconciliationParamModel paramModel){

        // Collects the frm_task metadata, current user, current time and this instance's id from
        // the running context, then delegates to the overload below. The returned object is not
        // saved; it must go through addNew or addNewButNotPublish to be stored.
        MainEntityType taskMetaType = EntityMetadataCache.getDataEntityType("frm_task");
        long currUserId = RequestContext.get().getCurrUserId();
        Date now = new Date();
        String instanceNumber = Instance.getInstanceId();

        return buildTask(orgId, appId, paramModel, taskMetaType, currUserId, now, instanceNumber);
    }

    /**
     * Fills a new, unsaved frm_task object with status NOT_START. reconresulttype is the request's
     * data type value as text, replaced by the API value whenever paramModel.isApi() is true.
     * addNew and checkExists later skip API tasks when looking for duplicates.
     */
    public static DynamicObject buildTask(long orgId,String appId,ReconciliationParamModel paramModel,
            MainEntityType taskMetaType, long currUserId, Date now, String instanceNumber){
        Long bookTypeId = paramModel.getBookTypeId();
        Long periodId = paramModel.getPeriodId();
        boolean init = paramModel.isInit();
        String dataTypeEnumValue = paramModel.getDataType().getValue()+"";
        if(paramModel.isApi()){
            dataTypeEnumValue = DataTypeEnum.API.getValue()+"";
        }
        // Example: init=false with periodId=0 throws the 'period empty' business exception, while
        // init=true with periodId=0 is accepted and stores period 0.
        if( !init && periodId.compareTo(0L) == 0){
            throw new KDBizException(ResManager.loadKDString("非初始化对账，对账期间却为空，请重试。","TaskDao_1","fi-frm-common",new Object[0]));
        }

        DynamicObject task = (DynamicObject) taskMetaType.createInstance();
        task.set("org_id", orgId);
        task.set("createorg_id", orgId);
        task.set("bizapp_id", appId);
        task.set("creator_id", currUserId);
        task.set("createtime", now);
        task.set("init",init);
        task.set("booktype_id",bookTypeId);
        task.set("period_id",periodId);
        task.set("taskstatus",TaskStatusEnum.NOT_START.getValue());
        task.set("reconresulttype",dataTypeEnumValue);
        task.set("suppinst",instanceNumber);//填入 供方实例编码
        return task;
    }

    /**
     * Wraps the single task in a list, so the list version's duplicate check, batch number and
     * transactional save all apply.
     */
    public static void addNew(DynamicObject task, Supplier<ReconciliationPublish> mqPublisher){
        List<DynamicObject> tasks = new ArrayList<>();
        tasks.add(task);
        addNew(tasks,mqPublisher);
    }

    /**
     * Passing a null publisher makes the list version skip cache seeding and publishing. It also
     * makes the duplicate check exclude only API tasks.
     */
    public static void addNewButNotPublish(DynamicObject task){
        List<DynamicObject> tasks = new ArrayList<>();
        tasks.add(task);
        addNew(tasks,null);
    }

    /**
     * Saves a batch of new tasks after rejecting duplicates. The duplicate query runs before the
     * save, and every task gets the same batch number. The save, cache seeding and publisher
     * starts all run in one transaction, so an exception in any of them rolls back the saved rows.
     * mqPublisher is called once for the data type and once per task in each loop, and each call's
     * result is used on its own.
     */
    public static void addNew(List<DynamicObject> tasks, Supplier<ReconciliationPublish> mqPublisher){

        // Empty input saves nothing, publishes nothing and creates no batch number.
        if(tasks.isEmpty()){
            return;
        }

        //查重主要比较维度
        // api 不需要匹配
        Set<Long> orgIds = new HashSet<Long>(tasks.size());
        Set<String> appIds = new HashSet<String>(tasks.size());
        Set<Long> periodIds = new HashSet<Long>(tasks.size());
        Set<Long> bookTypeIds = new HashSet<Long>(tasks.size());
        Set<Boolean> inits = new HashSet<Boolean>(tasks.size());
        for (DynamicObject task:tasks){
            //api 跳过匹配
            if((DataTypeEnum.API.getValue()+"").equals(task.getString("reconresulttype"))){
                continue;
            }
            // Each set collects the values of all non-API tasks, and checkExists matches every
            // column with its own IN filter. That tests the cross product: tasks for org 1/period
            // 5 and org 2/period 6 also clash with an existing org 1/period 6 task.
            orgIds.add(task.getLong("org_id"));
            appIds.add(task.getString("bizapp_id"));
            periodIds.add(task.getLong("period_id"));
            bookTypeIds.add(task.getLong("booktype_id"));
            inits.add(task.getBoolean("init"));
        }

        // The data type is taken from one publisher fetched up front. With a null publisher it is
        // null, and getExistTaskDataType then excludes only API tasks.
        DataTypeEnum dataType = mqPublisher == null ? null : mqPublisher.get().getParamModel().getDataType();
        //api 类型跳过 重复判断
        Set<String> dataTypeSet = getExistTaskDataType(dataType);

        // Throws before anything is saved if a matching not-started or in-progress task exists.
        checkExists(orgIds, appIds, periodIds, bookTypeIds, inits, dataTypeSet);

        // The millisecond timestamp, as text, is shared by every task of this call. It keys the
        // cache map written below and is copied into each publisher.
        String batchNo = System.currentTimeMillis()+"";
        for (DynamicObject task:tasks){
            task.set("batchno",batchNo);
        }

        // Any Throwable thrown inside this block marks the transaction for rollback in doWithTX
        // and is rethrown.
        doWithTX( ()->{
            // The cache entries and publishers below read each task's id after this save.
            SaveServiceHelper.save(tasks.toArray(new DynamicObject[0]));
            //如果需要直接自动提交 mq 消息的，则在这里提交
            if(mqPublisher !=  null ){
                //创建后初始化进度标识
                Map<String,String> taskCacheMap = new HashMap<String,String>(tasks.size());
                // Each task gets a TaskInfo at NOT_START and 0 percent, serialized to Base64 under
                // its id. isTaskOver, getTaskInfoFromCache and failTask(String, Long) later read
                // this entry by batch number and id.
                for (DynamicObject taskItem: tasks){
                    TaskInfo taskInfo = new TaskInfo();
                    taskInfo.setAppId(taskItem.getString("bizapp_id"));
                    taskInfo.setOrgId(taskItem.getLong("org_id"));
                    taskInfo.setBatchNo(batchNo);
                    taskInfo.setId(taskItem.getLong("id"));
                    ReconciliationPublish publish = mqPublisher.get();
                    taskInfo.setDataType(publish.getParamModel().getDataType());
                    taskInfo.setTaskStatus(TaskStatusEnum.NOT_START);
                    taskInfo.setPercent(0);
                    taskCacheMap.put(taskItem.getString("id"), SerializationUtils.serializeToBase64(taskInfo));
                }
                // All entries are written in one call under the batch number, so they exist before
                // any publisher is started.
                AppCacheHelper.putBatchCache(batchNo,taskCacheMap);
                // In the second pass, each task's publisher gets the task id, batch number and
                // task object before start() is called.
                for (DynamicObject taskItem: tasks){
                    ReconciliationPublish publish = mqPublisher.get();
                    publish.setId(taskItem.getString("id"));
                    publish.setBatchNo(batchNo);
                    publish.setTask(taskItem);
                    publish.start();
                }
            }
        });
    }



    /**
     * Runs fn within TX.required for kd.fi.frm.frm_task. Any Throwable from fn marks the
     * transaction for rollback and is rethrown, and closing the handle in try-with-resources then
     * ends it.
     */
    private static void doWithTX(Runnable fn){
        try(TXHandle tx = TX.required("kd.fi.frm.frm_task")) {
            try{
                fn.run();
            }catch (Throwable ex){
                tx.markRollback();
                throw ex;
            }
        }
    }
    /**
     * Throws when frm_task already holds a task that matches every column filter, has status
     * NOT_START or DOING, and has a reconresulttype outside dataTypeSet. Tasks of the excluded
     * types never block, so API tasks never clash, and a Detail request does not clash with
     * status-only or not-detail tasks.
     */
    private static void checkExists(Set<Long> orgIds, Set<String> appIds, Set<Long> periodIds, Set<Long> bookTypeIds, Set<Boolean> inits,Set<String> dataTypeSet) {
        QFilter[] filters = new QFilter[]{
                new QFilter("org", "in", orgIds),
                new QFilter("bizapp", "in", appIds),
                new QFilter("period", "in", periodIds),
                new QFilter("booktype", "in", bookTypeIds),
                new QFilter("init", "in", inits),
                new QFilter("reconresulttype", "not in", dataTypeSet),
                new QFilter("taskstatus", "in", new String[]{TaskStatusEnum.NOT_START.getValue(), TaskStatusEnum.DOING.getValue()})
        };
        boolean exists = QueryServiceHelper.exists("frm_task", filters);
        if (exists) {
            throw new KDBizException(ResManager.loadKDString("存在重复的未开始、进行中的对账任务，请稍后再操作。","TaskDao_0","fi-frm-common",new Object[0]));
        }
    }

    //通过参数获取已存在的未完成任务
    public static DynamicObjectCollection getExistTasks(ReconciliationParamModel paramModel){
        // Applies the same duplicate rules as checkExists but matches a single period, book type
        // and init flag from the request, and returns the matches instead of throwing.
        Set<String> dataTypeSet = getExistTaskDataType(paramModel.getDataType());

        // 检查是否存在未完成的任务
        QFilter[] filters = new QFilter[]{
                new QFilter("org", "in", paramModel.getOrgIds()),
                new QFilter("bizapp", "in", paramModel.getAppIds()),
                new QFilter("period", "=", paramModel.getPeriodId()),
                new QFilter("booktype", "=", paramModel.getBookTypeId()),
                new QFilter("init", "=", paramModel.isInit()),
                new QFilter("reconresulttype", "not in", dataTypeSet),
                new QFilter("taskstatus", "in", new String[]{TaskStatusEnum.NOT_START.getValue(), TaskStatusEnum.DOING.getValue()}),
        };

        // Only id, createtime, begintime, taskstatus and percent are loaded for each matching
        // task.
        DynamicObjectCollection taskList = QueryServiceHelper.query("frm_task","id,createtime,begintime,taskstatus,percent", filters);
        //同时检查是否有已失效的锁，如果有的话一并把TASK状态同步掉
        Set<Long> stopIds = new HashSet<>(taskList.size());
        // A listed task whose id has no distributed lock info is treated as abandoned. It is
        // removed from the result and collected for the STOPPED update below, so callers get only
        // tasks whose lock still exists.
        Iterator<DynamicObject> iterator = taskList.iterator();
        while (iterator.hasNext()) {
            DynamicObject task = iterator.next();
            if (DLock.getLockInfo(task.getString("id")) == null) {
                stopIds.add(task.getLong("id"));
                iterator.remove();
            }
        }
        //修改状态为 停止
        if(stopIds.size()>0) {
            String error = ResManager.loadKDString("系统停止服务", "TaskDao_2", "fi-frm-common", new Object[0]);
            SqlBuilder sqlBuilder = new SqlBuilder();
            sqlBuilder.append("update t_frm_task set ");
            sqlBuilder.append("ftaskstatus = ?", TaskStatusEnum.STOPPED.getValue());
            sqlBuilder.append(",fendtime = ?", new java.util.Date());
            sqlBuilder.append(",ferror = ?", error);
            sqlBuilder.append(",ferror_tag = ?", error);
            sqlBuilder.append(" where ");
            sqlBuilder.appendIn("fid", stopIds.toArray(new Long[0]));
            DB.execute(DBRoute.of("fi"), sqlBuilder);
        }
        return taskList;

    }

    //根据当前任务的标记计算已存在任务的待比较标记，api类型则认为总是可以进行比较操作
    public static Set<String> getExistTaskDataType(DataTypeEnum dataType){
        // Builds the reconresulttype values that existing tasks may have without counting as
        // duplicates, and API is always included. Detail yields {API, OnlyStatus, NotDetail}, so
        // an existing Detail task still blocks. OnlyStatus or NotDetail yields {API, Detail}. Null
        // or any other type yields only {API}, so every non-API task blocks.
        Set<String> dataTypeSet = new HashSet<>(3);
        dataTypeSet.add(DataTypeEnum.API.getValue()+""); // api 类型，一直允许提交
        if(DataTypeEnum.Detail == dataType){
            //明细时排除 仅明细、仅汇总的比较
            dataTypeSet.add(DataTypeEnum.OnlyStatus.getValue()+"");
            dataTypeSet.add(DataTypeEnum.NotDetail.getValue()+"");
        }else if( DataTypeEnum.OnlyStatus == dataType || DataTypeEnum.NotDetail == dataType){
            //仅明细、仅汇总时排除 明细的比较
            dataTypeSet.add(DataTypeEnum.Detail.getValue()+"");
        }
        return dataTypeSet;
    }

    public static TaskInfo getTaskInfo(Long taskId){
        // Reads the frm_task row with this id and returns null when there is none.
        DataSet dataSet = QueryServiceHelper.queryDataSet(algoKey, "frm_task", "org,bizapp,taskstatus,batchno,reconresult", new QFilter("id","=",taskId).toArray(), null);
        try(dataSet){
            if(dataSet.iterator().hasNext()){
                Row row = dataSet.iterator().next();
                TaskInfo taskInfo=new TaskInfo();
                taskInfo.setId(taskId);
                taskInfo.setOrgId(row.getLong("org"));
                taskInfo.setAppId(row.getString("bizapp"));
                // The status goes through the value-based setter. A non-empty reconresult is
                // parsed as an integer and mapped through ReconcilationResultEnum.getEnumByIndex.
                taskInfo.setTaskStatusByValue(row.getString("taskStatus"));
                taskInfo.setBatchNo(row.getString("batchno"));
                if(StringUtils.isNotEmpty(row.getString("reconresult"))){
                    taskInfo.setCode(ReconcilationResultEnum.getEnumByIndex(Integer.parseInt(row.getString("reconresult"))));
                }
                return taskInfo;
            }else{
                return null;
            }
        }
    }

    //开始任务，记录消费方实例、接口参数和开始时间
    public static void startTask(TaskInfo taskInfo,String instanceId,Date beginTime,String reconParam){
        //fapiparam 只保存前 100 个字符，完整参数保存在 fapiparam_tag
        String shortReconParam = reconParam;
        // Example: a 250-character reconParam stores its first 100 characters in fapiparam and all
        // 250 in fapiparam_tag. reconParam must not be null, because its length is read here.
        if(reconParam.length()>100){
            shortReconParam = reconParam.substring(0,100);
        }
        // Sets DOING, the consuming instance and the begin time in the database, then sets
        // consumed=true and DOING on the passed TaskInfo. The cached TaskInfo entry is not updated
        // here.
        String sql = "update t_frm_task set ftaskstatus=?, fconsinst=?, fbegintime=?, fapiparam=?, fapiparam_tag=? where fid=?";
        DB.execute(DBRoute.of("fi"), sql, TaskStatusEnum.DOING.getValue(), instanceId, beginTime,shortReconParam,reconParam,taskInfo.getId());
        taskInfo.setConsumed(true);
        taskInfo.setTaskStatus(TaskStatusEnum.DOING);
    }

    //任务失败
    public static void failTask(TaskInfo taskInfo){
        // Index 0 of the error array goes to ferror and index 1 to ferror_tag. A null array or a
        // null element becomes an empty string.
        String[] errorArr = taskInfo.getError();
        String error = "";
        String errorTag = "";
        if(errorArr != null){
            error = errorArr[0] == null?"":errorArr[0];
            errorTag = errorArr[1] == null?"":errorArr[1];
        }
        // A failed task is closed at 100 percent with status ERROR, the index of
        // ReconcilationResultEnum.error as its result, and the current end time.
        int index = ReconcilationResultEnum.error.getIndex();
        String sql = "update t_frm_task set fpercent=?, ftaskstatus=?, ferror=?,ferror_tag=?,freconresult=?,fendtime=? where fid=?";
        DB.execute(DBRoute.of("fi"), sql, 100, TaskStatusEnum.ERROR.getValue(), error,errorTag,index,new Date(),taskInfo.getId());
        taskInfo.setTaskStatus(TaskStatusEnum.ERROR);
    }

    //失败场景，兼容api类型，只能batchNo 到缓存而没有任务数据
    public static void failTask(String batchNo,Long taskId){
        // Reads the TaskInfo that addNew cached under this batch number and task id, so it works
        // when only those two values are at hand. The update matches the id stored in the cached
        // object. The ERROR status set at the end changes only this deserialized copy, not the
        // cache.
        String taskStr = AppCacheHelper.getTaskCache(batchNo,taskId.toString());
        TaskInfo taskInfo = (TaskInfo) SerializationUtils.deSerializeFromBase64(taskStr);
        String[] errorArr = taskInfo.getError();
        String error = "";
        String errorTag = "";
        if(errorArr != null){
            error = errorArr[0] == null?"":errorArr[0];
            errorTag = errorArr[1] == null?"":errorArr[1];
        }
        int index = ReconcilationResultEnum.error.getIndex();
        String sql = "update t_frm_task set fpercent=?, ftaskstatus=?, ferror=?,ferror_tag=?,freconresult=?,fendtime=? where fid=?";
        DB.execute(DBRoute.of("fi"), sql, 100, TaskStatusEnum.ERROR.getValue(), error,errorTag,index,new Date(),taskInfo.getId());
        taskInfo.setTaskStatus(TaskStatusEnum.ERROR);
    }

    //完成任务，状态都更新为 finished
    public static void finishTask(long taskId, ReconcilationResultEnum code){
        // A null code stores a single space as the result; otherwise the enum index is stored as
        // text. The task becomes FINISHED at 100 percent with the current end time, and the error
        // columns are left unchanged.
        String reconResult = " ";
        if(code != null){
            reconResult = code.getIndex()+"";
        }
        String sql = "update t_frm_task set fpercent=?, ftaskstatus=?, freconresult=?, fendtime=? where fid=?";
        DB.execute(DBRoute.of("fi"), sql, 100, TaskStatusEnum.FINISHED.getValue(), reconResult, new Date(),taskId);
    }


    //完成任务，状态都更新为 finished
    @Deprecated
    public static void finishTask(TaskInfo taskInfo){
        // getCode() must be non-null. With no error array, ferror gets a single space and
        // ferror_tag an empty string; a null element still becomes an empty string.
        String reconResult = taskInfo.getCode().getIndex()+"";
        String[] errorArr = taskInfo.getError();
        String error = " ";
        String errorTag = "";
        if(errorArr != null){
            error = errorArr[0] == null?"":errorArr[0];
            errorTag = errorArr[1] == null?"":errorArr[1];
        }
        String sql = "update t_frm_task set fpercent=?, ftaskstatus=?, freconresult=?, ferror=?,ferror_tag=?, fendtime=? where fid=?";
        DB.execute(DBRoute.of("fi"), sql, 100, TaskStatusEnum.FINISHED.getValue(), reconResult,error,errorTag, new Date(),taskInfo.getId());
        taskInfo.setTaskStatus(TaskStatusEnum.FINISHED);
    }


    //任务检查是否停止了，缓存或数据库检查
    @SuppressWarnings("deprecation")
    public static boolean isTaskOver(TaskInfo taskInfo){
        // A null TaskInfo counts as not over.
        if(taskInfo == null){
            return false;
        }
        //如果缓存不存在，再去读数据库
        String infoStr = AppCacheHelper.getTaskCache(taskInfo.getBatchNo(),String.valueOf(taskInfo.getId()));
        // When a cache entry exists, STOPPED, FINISHED or ERROR means over and any other status
        // means still running; the database is not read.
        if(!StringUtils.isEmpty(infoStr)){
            TaskInfo task = (TaskInfo)SerializationUtils.deSerializeFromBase64(infoStr);
            if(TaskStatusEnum.STOPPED == task.getTaskStatus()
                    || TaskStatusEnum.FINISHED == task.getTaskStatus()
                    || TaskStatusEnum.ERROR == task.getTaskStatus()
            ){
                return true;
            }else{
                return false;
            }
        }
        // Without a cache entry, only a STOPPED row counts as over, so FINISHED or ERROR rows
        // return false on this path. STOPPED is also copied onto the passed TaskInfo.
        String sql = "select ftaskstatus from t_frm_task where fid = ?";
        DataSet ds = null;
        try{
            ds = DB.queryDataSet(algoKey, DBRoute.of("fi"),sql,taskInfo.getId());
            for(Row row:ds){
                String status = row.getString("ftaskstatus");
                if(TaskStatusEnum.STOPPED.getValue().equals(status)){
                    taskInfo.setTaskStatus(TaskStatusEnum.STOPPED);
                    return true;
                }
            }
        }finally{
            if(ds != null){
                ds.close();
            }
        }
        return false;
    }

    //终止比较任务
    public static void stopTask(TaskInfo taskInfo){
        // Acts only when the TaskInfo carries an error array, writing STOPPED, the end time and
        // both error texts. With a null array nothing is written and the TaskInfo status is
        // unchanged.
        String[] errorArr = taskInfo.getError();
        if(errorArr != null){
            String error = errorArr[0] == null?"":errorArr[0];
            String errorTag = errorArr[1] == null?"":errorArr[1];
            String sql = "update t_frm_task set ftaskstatus=?,fendtime=?, ferror=?,ferror_tag=? where fid=?";
            DB.execute(DBRoute.of("fi"), sql, TaskStatusEnum.STOPPED.getValue(),new Date(), error,errorTag,taskInfo.getId());
            taskInfo.setTaskStatus(TaskStatusEnum.STOPPED);
        }
    }

    //通过缓存获取taskinfo
    public static TaskInfo getTaskInfoFromCache(String taskId, String batchNo){
        // Deserializes the Base64 entry stored under the batch number and task id; the cache call
        // takes the batch number first.
        return (TaskInfo)SerializationUtils.deSerializeFromBase64(AppCacheHelper.getTaskCache(batchNo, taskId));
    }

    /**
     * Overwrites only the business app and book type columns of the task header.
     */
    public static void updateTaskHeader(TaskInfo taskInfo){
        String sql = "update t_frm_task set fbizappid=?,fbooktypeid=? where fid=?";
        DB.execute(DBRoute.of("fi"), sql, taskInfo.getAppId(), taskInfo.getBookTypeId(), taskInfo.getId());
    }

    /**
     * Loads the saved task and appends plan entries for the Acct, Asstact and Assist types in that
     * order. It saves once, in a new transaction separate from any caller transaction. The result
     * is the number of rule rows created across all three types. An exception marks the new
     * transaction for rollback and is rethrown.
     */
    public static int updateTask(long taskId, long orgId, BizReconPlanModel planModel, ReconciliationParamModel paramModel, DynamicObject dataRule){
        int total = 0;
        //在新事务中生成任务分录
        try (TXHandle tx = TX.requiresNew()) {
            try {
                DynamicObject taskInfoObj = BusinessDataServiceHelper.loadSingle(taskId,"frm_task");
                DynamicObjectCollection planEntrys = taskInfoObj.getDynamicObjectCollection("planentry");
                int acctRow = buildTaskEntry(taskId,orgId, planModel, planEntrys, paramModel, dataRule, AssistTypeEnum.Acct);
                int asstactRow = buildTaskEntry(taskId,orgId, planModel, planEntrys, paramModel, dataRule, AssistTypeEnum.Asstact);
                int assistRow = buildTaskEntry(taskId,orgId, planModel, planEntrys, paramModel, dataRule, AssistTypeEnum.Assist);
                //保存 planDetail 的 task_detail
                SaveServiceHelper.save(new DynamicObject[]{taskInfoObj});
                total+=acctRow;
                total+=asstactRow;
                total+=assistRow;
            }catch (Exception ex){
                tx.markRollback();
                throw ex;
            }
        }
        return total;
    }

    /**
     * Adds one plan entry per plan detail of the given assist type. Under each entry it adds one
     * rule row per source config of each data-rule param, and it returns how many rule rows were
     * added. An empty detail list is logged and returns 0 without touching planEntrys.
     */
    private static int buildTaskEntry(long taskId,long orgId, BizReconPlanModel planModel,
                                      DynamicObjectCollection planEntrys, ReconciliationParamModel paramModel,
                                      DynamicObject dataRule, AssistTypeEnum type) {
        List<BizReconPlanDetailModel> details = ReconciliationUtil.getDetailModel(planModel,type);
        if(details.size() == 0){
            logger.info("TaskDao : build task entry detail size = 0 !");
            return 0;
        }
        int planIdIndex = 0;
        int totalRows = 0;
        List<Map<String,Object>> mqPublishParam = new ArrayList<>(10);
        for(BizReconPlanDetailModel planDetail : details){
            // The set drops duplicate amount types before the data-rule params are resolved. The
            // amttypes collection below still gets every list element, duplicates included.
            Set<Long> amountTypeSet = new HashSet<>(planDetail.getAmountTypeList().size());
            for(Long amtType : planDetail.getAmountTypeList()){
                amountTypeSet.add(amtType);
            }
            List<BizDataParam> params = ReconciliationParmUtil.getDataRuleParam(planDetail, dataRule,amountTypeSet, paramModel,orgId,planModel.getReconAmountType());
            logger.info("TaskDao : planDetailid = {}, params size = {}", planDetail.getId(), params.size());
            //创建行
            DynamicObject entry = planEntrys.addNew();
            // The entry id is taken from the plan detail and copied to entryid on every rule row
            // under this entry.
            long entryId = planDetail.getTaskEntryId();
            entry.set("id", entryId);
            // seq counts 1, 2, 3 and so on within one call, so each assist type's entries start
            // again at 1.
            planIdIndex++;
            entry.set("seq",planIdIndex);
            entry.set("plandetailid",planDetail.getId());
            entry.set("assisttype",type.getValue());

            //设置科目
            DynamicObjectCollection acctColls = entry.getDynamicObjectCollection("account");
            for(Long account :planDetail.getAccountIds()){
                DynamicObject acct = acctColls.addNew();
                acct.set("fbasedataid",account);
                acct.set("fbasedataid_id",account);
            }
            //设置币别
            DynamicObjectCollection amtTypeColls = entry.getDynamicObjectCollection("amttypes");
            for(Long amtType : planDetail.getAmountTypeList()){
                DynamicObject amt = amtTypeColls.addNew();
                amt.set("fbasedataid",amtType);
                amt.set("fbasedataid_id",amtType);
            }
            // New entries start with an executed count of 0 and status '0'. startExecutePlanEntry
            // and finishExecutePlanEntry later move the status to '1' and then '2'.
            entry.set("entryexeced",0);
            entry.set("entrystatus","0");//未开始

            //会有多个规则参数，指定合并到一个 task_entry 内
            DynamicObjectCollection ruleEntrys = entry.getDynamicObjectCollection("ruleentry");
            int entrytotalcount = 0;
            for(BizDataParam bizDataParam : params){
                List<BizDataSourceConfig> sourceConfigs = bizDataParam.getSourceConfigs();//根据数据源不同，生成不同的 ruleentry
                //新增行
                int ruleIdIndex = 0;
                for(BizDataSourceConfig sourceConfig : sourceConfigs){
                    DynamicObject detail = ruleEntrys.addNew();
                    detail.set("entryid",entryId);
                    detail.set("taskid",taskId);
                    ruleIdIndex++;
                    detail.set("seq",ruleIdIndex);
                    detail.set("detailstatus","0");//未开始
                    detail.set("ruleentryid",sourceConfig.getRuleEntryId());
                    detail.set("amttype",sourceConfig.getAmountTypeID());
                    detail.set("datatype",sourceConfig.getType().getValue());
                    detail.set("bizobj",bizDataParam.getEntityKey());
                    // 为避免过长，超过 1000 个字符时截断单据过滤描述
                    String dataFilterDesc = sourceConfig.getBillFilter().getExprDesc();
                    // Example: a 1500-character description is cut to its first 999 characters,
                    // while one of exactly 1000 is kept whole.
                    if(dataFilterDesc != null && dataFilterDesc.length()>1000){
                        dataFilterDesc = dataFilterDesc.substring(0,999);
                    }
                    detail.set("datafilterdesc",dataFilterDesc);
                    //通过 mq 发送消息，这样这里回滚时，消息也不会发送出去
                    if( paramModel.isEnableMq() ){
                        Map<String,Object> pubParam = new HashMap<String,Object>(3,1);
                        pubParam.put("taskId",paramModel.getTaskInfo().getId());
                        pubParam.put("reconParam",SerializationUtils.toJsonString(paramModel));
                        pubParam.put("bizParam",SerializationUtils.toJsonString(bizDataParam));
                        pubParam.put("bizConfig",SerializationUtils.toJsonString(sourceConfig));
                        pubParam.put("reconTab",type.getValue());
                        pubParam.put("bizOrgIds",paramModel.getTaskInfo().getBizOrgIds());
                        pubParam.put("planDetailModel",SerializationUtils.toJsonString(planDetail));
                        mqPublishParam.add(pubParam);
                    }
                    // entrytotalcount counts rule rows for this entry and totalRows counts them
                    // for the whole call. With 3 params of 2 configs each, both grow by 6.
                    entrytotalcount += 1; //当前先按每一条来累加
                    totalRows+=1;
                }
            }
            //回填分录总数
            entry.set("entrytotalcount",entrytotalcount);
        }
        if(paramModel.isEnableMq()){
            // One publisher on the detail queue sends every collected message and is closed in
            // finally, even when a publish throws.
            MessagePublisher publisher = MQFactory.get().createSimplePublisher(ReconciliationPublish.REGION,"fi.frm.checkaccount_queue_detail");
            try {
                for (Map<String,Object> pubParam : mqPublishParam){
                    publisher.publishInDbTranscation(ReconciliationPublish.REGION,pubParam);
                }
            } finally {
                publisher.close();
            }
        }
        return totalRows;
    }

    //开始明细方案的准备
    public static void startExecutePlanEntry(Long taskId, Long planEntryId) {
        // Moves a plan entry from '0' to '1' and records the begin time and trace id. Because of
        // the status condition, a repeat call, or a call on an entry past '0', updates nothing.
        String sql = "update t_frm_task_entry set fentrybegin=? , ftraceid=? , fstatus = '1' where fid=? and fplandetailid = ? and fstatus = '0'";
        DB.execute(DBRoute.of("fi"), sql, new Date(), RequestContext.get().getTraceId(),taskId,planEntryId);
    }

    //结束明细方案的准备
    public static boolean finishExecutePlanEntry(Long taskId, Long planEntryId) {
        // Moves an entry from '1' to '2' with an end time. It returns what DB.execute reports for
        // this update, which has the same status condition.
        String sql = "update t_frm_task_entry set fentryend=? , fstatus = '2' where fid=? and fplandetailid = ? and fstatus = '1'";
        return DB.execute(DBRoute.of("fi"), sql, new Date(),taskId,planEntryId);
    }

    //判断是否已经执行完成此任务方案的所有明细数据抓取，为汇总做准备
    public static boolean isExecutePlanEntryFinish(Long taskEntryId) {
        // The entry is finished once its executed count reaches its total, and a missing row gives
        // false. Example: total 4 with 4 executed gives true, 3 executed gives false. In this
        // class only finishExecuteRuleEntry increments fexeced.
        String sql = "select ftotalcount,fexeced from t_frm_task_entry where fentryid=?";
        //只要跑完所有的rule就可以认为结束这一轮查询,包含成功和失败的
        return DB.query(DBRoute.of("fi"), sql,new Object[]{taskEntryId},new ResultSetHandler<Boolean>(){
            @Override
            public Boolean handle(ResultSet resultSet) throws Exception {
                if(resultSet.next()){
                    int totalCount = resultSet.getInt("ftotalcount");
                    int execedCount = resultSet.getInt("fexeced");
                    return execedCount >= totalCount;
                }
                return false;
            }
        });
    }

    //开始明细规则的执行计划
    public static void startExecuteRuleEntry(Long taskId, Long ruleEntryId, Long taskEntryId) {
        // Sets matching rule rows to '1' with the begin time and trace id. There is no status
        // condition, so any current status is overwritten.
        String sql = "update t_frm_task_detail set fdetailbegin=?, fstatus = '1' , ftraceid=? where ftaskid=? and fruleentryid = ? and fentryid = ? ";
        DB.execute(DBRoute.of("fi"), sql, new Date(),RequestContext.get().getTraceId(),taskId,ruleEntryId,taskEntryId);
    }

    //失败，但不回传失败信息
    public static void failExecuteRuleEntry(Long taskId, Long ruleEntryId, Long taskEntryId) {
        // Sets status '3' and rewrites fdetailbegin and the trace id. The entry's fexeced counter
        // is not incremented here.
        String sql = "update t_frm_task_detail set fdetailbegin=?, fstatus = '3' , ftraceid=? where ftaskid=? and fruleentryid = ? and fentryid = ? ";
        DB.execute(DBRoute.of("fi"), sql, new Date(),RequestContext.get().getTraceId(),taskId,ruleEntryId,taskEntryId);
    }

    //明细规则的计划执行结束
    public static void finishExecuteRuleEntry(Long taskId, Long ruleEntryId, long taskEntryId,String cacheId) {
        // Makes two separate updates: the rule row goes to '2' with its cache id, then the entry's
        // fexeced grows by 1. Every call adds 1, so calling twice for one rule counts it twice.
        String detail = "update t_frm_task_detail set fdetailend=?, fstatus = '2', fdscacheid=? where ftaskid=? and fruleentryid = ? and fentryid = ? ";
        DB.execute(DBRoute.of("fi"), detail, new Date(),cacheId,taskId,ruleEntryId,taskEntryId);
        String entry = "update t_frm_task_entry set fexeced=fexeced+1 where fid=? and fentryid = ? ";
        DB.execute(DBRoute.of("fi"), entry, taskId,taskEntryId);
    }

    //明细规则的cacheId
    public static Set<String> getTaskEntryDetailCachedId(Long taskEntryId) {
        // Returns the distinct non-empty fdscacheid values of all rule rows under the given entry.
        String sql = "select fdetailid, fdscacheid from t_frm_task_detail where fentryid=?";
        return DB.query(DBRoute.of("fi"), sql, new Object[]{taskEntryId},new ResultSetHandler<Set<String>>() {
            @Override
            public Set<String> handle(ResultSet resultSet) throws Exception {
                Set<String> cacheSet = new HashSet<>(resultSet.getRow());
                while (resultSet.next()){
                    String cacheId = resultSet.getString("fdscacheid");
                    if(StringUtils.isEmpty(cacheId)){
                        continue;
                    }
                    cacheSet.add(cacheId);
                }
                return cacheSet;
            }
        });
    }

    //判断整体任务是否已完成
    public static boolean isTaskAllFinish(Long id) {
        // Returns true when every entry row of the task has status '2' or '3'. A task with no
        // entry rows also gives true, because 0 >= 0.
        String sql = "select fstatus from t_frm_task_entry where fid = ?";
        return DB.query(DBRoute.of("fi"), sql, new Object[]{id}, new ResultSetHandler<Boolean>() {
            @Override
            public Boolean handle(ResultSet resultSet) throws Exception {
                int finishedRow = 0;
                int totalRow = 0;
                while (resultSet.next()){
                    totalRow+=1;
                    String status = resultSet.getString("fstatus");
                    if( ! "2".equals(status) && ! "3".equals(status)){
                        continue;
                    }
                    finishedRow+=1;
                }
                return finishedRow >= totalRow;
            }
        } );
    }

    //更新 task 的对账方案和数据规则
    public static void updateTaskReconPlan(Long taskId,long planId,long ruleId) {
        // Stores the plan and data rule ids on the header. taskId is the first argument but is
        // bound last, to fid.
        String sql = "update t_frm_task set freconplanid = ?, fdataruleid = ? where fid = ?";
        DB.execute(DBRoute.of("fi"), sql,planId,ruleId , taskId);
    }



}
