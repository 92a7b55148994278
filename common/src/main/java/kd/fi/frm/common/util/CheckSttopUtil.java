/*
 * Decides whether a running reconciliation task should stop. A null task never stops, and a task
 * that TaskDao reports as over always stops. For OnlyStatus tasks, a cached copy of the task whose
 * result code is fail also stops it.
 */
package kd.fi.frm.common.util;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.fi.frm.common.cache.frm.AppCacheHelper;
import kd.fi.frm.common.enums.DataTypeEnum;
import kd.fi.frm.common.enums.ReconcilationResultEnum;
import kd.fi.frm.common.task.TaskDao;
import kd.fi.frm.common.task.TaskInfo;

public class CheckSttopUtil {

    /**
     * 是否终止任务
     * @param taskInfo  任务信息
     */
    public static boolean isStoped(DataTypeEnum type, TaskInfo taskInfo){
           if(taskInfo==null){
               return false;
           }
           if(TaskDao.isTaskOver(taskInfo)){
                return true;
            }
            //会计任务 需要判断系统任务是否已失败 失败也需终止
            String infoStr = AppCacheHelper.getTaskCache(taskInfo.getBatchNo(), String.valueOf(taskInfo.getId()));
            if (StringUtils.isNotEmpty(infoStr)) {
                TaskInfo task = (TaskInfo) SerializationUtils.deSerializeFromBase64(infoStr);
                if(DataTypeEnum.OnlyStatus == type && ReconcilationResultEnum.fail == task.getCode()){
                    return true;
                }
            }
            return  false;
    }
}
