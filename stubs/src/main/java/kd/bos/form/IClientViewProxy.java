// Stand-in for the host platform: client-side actions of a view (recorded only).
package kd.bos.form;

import java.util.Map;

public interface IClientViewProxy {
    void addAction(String action, Map<String, Object> param);
    void preInvokeControlMethod(String key, String method, Object[] args);
    void setEntryProperty(String key, String property, Map<String, Object> value);
}
