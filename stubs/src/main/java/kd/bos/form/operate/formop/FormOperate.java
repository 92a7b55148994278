// Stand-in for the host platform: a form operation as the source of the operation events.
package kd.bos.form.operate.formop;

public class FormOperate {
    private final String operateKey;

    public FormOperate(String operateKey) {
        this.operateKey = operateKey;
    }

    public String getOperateKey() { return operateKey; }
}
