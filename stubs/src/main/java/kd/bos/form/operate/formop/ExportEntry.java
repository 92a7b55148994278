// Stand-in for the host platform: the export-entry form operation.
package kd.bos.form.operate.formop;

public class ExportEntry extends FormOperate {
    public ExportEntry(String operateKey) {
        super(operateKey);
    }
}
