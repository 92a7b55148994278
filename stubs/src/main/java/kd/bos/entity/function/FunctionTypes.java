// Stand-in for the host platform: a set of user functions offered to formulas and the formula editor.
package kd.bos.entity.function;

import java.util.ArrayList;
import java.util.List;

public class FunctionTypes {
    private final List<BOSUDFunction> functions = new ArrayList<>();

    public List<BOSUDFunction> getFunctions() {
        return functions;
    }

    public static String serializeToXML(FunctionTypes types) {
        StringBuilder sb = new StringBuilder("<FunctionTypes>");
        for (BOSUDFunction f : types.getFunctions()) {
            sb.append("<FunctionType name=\"").append(f.getName()).append("\"/>");
        }
        return sb.append("</FunctionTypes>").toString();
    }
}
