/*
 * Its single method takes and returns nothing, so implementations carry their own input.
 */
package kd.fi.frm.mservice;

/**
 * 对账服务：执行一个对账任务（汇总、初始化或差异明细），结果写入任务的结果缓存
 */
public interface IReconciliationService {

    void execute();
}
