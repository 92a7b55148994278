/*
 * Collects a reconciliation task's parameters and, when start runs, publishes them as one map
 * message to the fi.frm.checkaccount_queue queue in the fi region. The setters must run before
 * start; the detail parameter is optional and is left out of the message when it is null.
 */
package kd.fi.frm.common.mq;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mq.MQFactory;
import kd.bos.mq.MessagePublisher;
import kd.fi.frm.common.model.ReconciliationParamModel;
import kd.fi.frm.common.model2.RelationDataParam3;

/**
 * 对账任务消息发布：在当前数据库事务中把任务消息发到对账队列，
 * 消息为 Map：taskId、batchNo、paramModel、glparam（明细对账时）
 */
public class ReconciliationPublish {
    public static final String REGION = "fi";
    public static final String QUEUE = "fi.frm.checkaccount_queue";

    private ReconciliationParamModel paramModel;
    private RelationDataParam3 glParam;
    private String id;
    private String batchNo;
    private DynamicObject task;

    public ReconciliationParamModel getParamModel() {
        return paramModel;
    }

    public void setParamModel(ReconciliationParamModel paramModel) {
        this.paramModel = paramModel;
    }

    public void setGlParam(RelationDataParam3 glParam) {
        this.glParam = glParam;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setBatchNo(String batchNo) {
        this.batchNo = batchNo;
    }

    public void setTask(DynamicObject task) {
        this.task = task;
    }

    public void start() {
        Map<String, Object> message = new HashMap<>(4);
        // An explicit id or batch number wins over the task object's fields. So at least one of id
        // and task must be set, and likewise at least one of batchNo and task.
        message.put("taskId", id == null ? task.getString("id") : id);
        message.put("batchNo", batchNo == null ? task.getString("batchno") : batchNo);
        message.put("paramModel", paramModel);
        if (glParam != null) {
            message.put("glparam", glParam);
        }
        // The publisher is closed in finally, even when publishing throws.
        MessagePublisher publisher = MQFactory.get().createSimplePublisher(REGION, QUEUE);
        try {
            publisher.publishInDbTranscation(REGION, message);
        } finally {
            publisher.close();
        }
    }
}
