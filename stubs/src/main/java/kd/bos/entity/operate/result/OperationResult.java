// Stand-in for the host platform: outcome of an entity operation with the validators' messages.
package kd.bos.entity.operate.result;

import java.util.ArrayList;
import java.util.List;

public class OperationResult {
    private boolean success = true;
    private final List<String> messages = new ArrayList<>();
    private final List<Object> successPkIds = new ArrayList<>();

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    /** The error and validation messages, in the order the validators added them. */
    public List<String> getAllErrorOrValidateInfo() {
        return messages;
    }

    public List<Object> getSuccessPkIds() {
        return successPkIds;
    }

    public String getMessage() {
        return String.join("\n", messages);
    }
}
