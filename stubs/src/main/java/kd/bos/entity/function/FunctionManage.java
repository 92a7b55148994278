// Stand-in for the host platform: the user functions of a FunctionTypes, by name.
package kd.bos.entity.function;

import java.util.HashMap;
import java.util.Map;

public class FunctionManage {
    private final Map<String, BOSUDFunction> funcMap = new HashMap<>();

    public static FunctionManage get(FunctionTypes types) {
        FunctionManage m = new FunctionManage();
        for (BOSUDFunction f : types.getFunctions()) {
            m.funcMap.put(f.getName(), f);
        }
        return m;
    }

    public Map<String, BOSUDFunction> getFuncMap() {
        return funcMap;
    }
}
