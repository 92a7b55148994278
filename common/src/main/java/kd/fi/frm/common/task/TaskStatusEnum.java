/*
 * Task states carry the string codes 0 to 4, which are stored in the task table and the cache and
 * compared as strings.
 */
package kd.fi.frm.common.task;

/**
 * 对账任务状态，值存于 t_frm_task.ftaskstatus 及任务缓存
 */
public enum TaskStatusEnum {
    NOT_START("0"),
    DOING("1"),
    FINISHED("2"),
    ERROR("3"),
    STOPPED("4");

    private final String value;

    TaskStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
