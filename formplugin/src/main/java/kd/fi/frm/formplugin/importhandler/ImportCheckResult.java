/*
 * Mutable holder for a save check's pass flag and message; the flag is a Boolean, so it stays null
 * until set.
 */
package kd.fi.frm.formplugin.importhandler;

/**
 * 保存校验结果：是否通过及不通过的提示
 */
public class ImportCheckResult {

    private Boolean status;

    private String message;

    public ImportCheckResult() {
    }

    public Boolean getStatus() {
        return status;
    }

    public void setStatus(Boolean status) {
        this.status = status;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
