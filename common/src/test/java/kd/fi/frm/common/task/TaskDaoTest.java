/*
 * Runs one reconciliation task through its whole life against rows loaded from task.sql. It builds
 * and adds tasks, reads them back from the cache and checks the message published for each add. It
 * rejects a second open task for the same parameters, then starts, finishes, fails and stops
 * tasks. Each step is checked against the stored row, read straight from t_frm_task by row, not
 * from the cache. param and add reuse the same org, app and book, so every added task competes
 * with the earlier ones for the same reconciliation.
 */
package kd.fi.frm.common.task;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.dlock.DLock;
import kd.bos.exception.KDBizException;
import kd.bos.mq.MessageAcker;
import kd.bos.mq.MessageConsumer;
import kd.fi.frm.common.TestData;
import kd.fi.frm.common.cache.frm.AppCacheHelper;
import kd.fi.frm.common.enums.DataTypeEnum;
import kd.fi.frm.common.enums.ReconcilationResultEnum;
import kd.fi.frm.common.model.ReconciliationParamModel;
import kd.fi.frm.common.mq.ReconciliationPublish;

class TaskDaoTest {
    private static final long ORG = 11L;

    /** Consumer of the reconciliation queue in this test (mq/queues.properties). */
    public static class Recorder implements MessageConsumer {
        /**
         * Static because the queue, not the test, creates the consumer instance; the test reads
         * what was received through this list, which only grows.
         */
        static final List<Map<String, Object>> MESSAGES = new ArrayList<>();

        @Override
        public void onMessage(Object message, String messageId, boolean redelivered, MessageAcker acker) {
            // Each message is a map carrying at least taskId, batchNo and paramModel, as the
            // assertions below read them.
            MESSAGES.add((Map<String, Object>) message);
            // Acknowledged right after recording so the queue counts the message as handled.
            acker.ack(messageId);
        }
    }

    @Test
    void taskLife() {
        TestData.load("task.sql");
        ReconciliationParamModel pm = param(12L);
        // A period id of 0 counts as no period, so building a non-initial task fails before
        // anything is stored or published.
        KDBizException e = assertThrows(KDBizException.class, () -> TaskDao.buildTask(ORG, "frm_app", param(0L)));
        assertEquals("非初始化对账，对账期间却为空，请重试。", e.getMessage());

        DynamicObject task = add(pm);
        String id = task.getString("id"), batchNo = task.getString("batchno");
        TaskInfo cached = TaskDao.getTaskInfoFromCache(id, batchNo);
        assertEquals(TaskStatusEnum.NOT_START, cached.getTaskStatus());
        assertEquals(0, cached.getPercent());
        // The newest message belongs to the task just added; the expected string joins its id,
        // batch number and the period 12 carried in the published param model.
        Map<String, Object> msg = Recorder.MESSAGES.get(Recorder.MESSAGES.size() - 1);
        assertEquals(id + "|" + batchNo + "|12", msg.get("taskId") + "|" + msg.get("batchNo") + "|"
                + ((ReconciliationParamModel) msg.get("paramModel")).getPeriodId());
        // The first task is still not started, so adding the same parameters again is refused as a
        // duplicate.
        e = assertThrows(KDBizException.class, () -> add(pm));
        assertEquals("存在重复的未开始、进行中的对账任务，请稍后再操作。", e.getMessage());

        // 持有锁的任务保留，开始并完成
        DLock lock = DLock.create(id);
        // Holding the lock named by the task id marks the task as alive, so getExistTasks keeps
        // it; compare the unlocked task at the end, which is stopped instead.
        assertTrue(lock.tryLock(0));
        assertEquals(1, TaskDao.getExistTasks(pm).size());
        TaskInfo info = TaskDao.getTaskInfo(Long.valueOf(id));
        TaskDao.startTask(info, "inst1", new Date(), "{}");
        // row yields status|percent|result; right after start the result column is still blank.
        assertEquals("1|0|", row(id));
        AppCacheHelper.updateTaskStatusWithDB(batchNo, id, ReconcilationResultEnum.Pass, null, TaskStatusEnum.FINISHED, null, null);
        lock.close();
        assertEquals("2|100|1", row(id));
        assertEquals(100, TaskDao.getTaskInfoFromCache(id, batchNo).getPercent());
        assertTrue(TaskDao.isTaskOver(info));

        task = add(pm);
        TaskDao.failTask(task.getString("batchno"), task.getLong("id"));
        // A failed task is stored with percent 100 and its own result value.
        assertEquals("3|100|7", row(task.getString("id")));

        task = add(pm);
        info = TaskDao.getTaskInfo(task.getLong("id"));
        info.addError("stop");
        TaskDao.stopTask(info);
        assertEquals("4|0|", row(task.getString("id")));
        // 运行中被终止的任务，消费者结束时不再记为完成
        AppCacheHelper.updateTaskStatus(info.getBatchNo(), task.getString("id"), null, null, TaskStatusEnum.STOPPED, null, null);
        // The row still shows the stopped values, so a finish reported after a stop leaves the
        // stored status alone.
        AppCacheHelper.updateTaskStatusWithDB(info.getBatchNo(), task.getString("id"), null, null, TaskStatusEnum.FINISHED, null, null);
        assertEquals("4|0|", row(task.getString("id")));

        // 无锁的未完成任务被终止
        task = add(pm);
        // This task holds no lock, so getExistTasks stops it and returns nothing; its row then
        // matches the stopped row above.
        assertTrue(TaskDao.getExistTasks(pm).isEmpty());
        assertEquals("4|0|", row(task.getString("id")));
        // Four successful adds published messages; the refused duplicate published none.
        assertEquals(4, Recorder.MESSAGES.size());
    }

    private static ReconciliationParamModel param(long periodId) {
        ReconciliationParamModel pm = new ReconciliationParamModel();
        pm.addOrg(ORG);
        pm.addAppId("frm_app");
        pm.setBookTypeId(13L);
        pm.setPeriodId(periodId);
        pm.setDataType(DataTypeEnum.NotDetail);
        return pm;
    }

    private static DynamicObject add(ReconciliationParamModel pm) {
        DynamicObject task = TaskDao.buildTask(ORG, "frm_app", pm);
        // The supplier builds the message that addNew publishes for the task, carrying the same
        // param model.
        TaskDao.addNew(task, () -> {
            ReconciliationPublish publish = new ReconciliationPublish();
            publish.setParamModel(pm);
            return publish;
        });
        return task;
    }

    /**
     * Returns null when no row has the id; the result column is trimmed so a blank value ends the
     * string with an empty segment, as in 1|0|.
     */
    private static String row(String id) {
        return DB.query(DBRoute.of("fi"), "select ftaskstatus, fpercent, freconresult from t_frm_task where fid = ?",
                new Object[] {Long.valueOf(id)}, rs -> rs.next() ? rs.getString(1) + "|" + rs.getInt(2) + "|"
                        + rs.getString(3).trim() : null);
    }
}
