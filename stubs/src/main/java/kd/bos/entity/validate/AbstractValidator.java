// Stand-in for the host platform: an operation validator over the operation's data entities.
package kd.bos.entity.validate;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.ExtendedDataEntity;

public abstract class AbstractValidator {
    private ExtendedDataEntity[] dataEntities = new ExtendedDataEntity[0];
    private final List<Object[]> messages = new ArrayList<>(); // {ExtendedDataEntity, String, ErrorLevel}

    public abstract void validate();

    public ExtendedDataEntity[] getDataEntities() {
        return dataEntities;
    }

    public void setDataEntities(ExtendedDataEntity[] dataEntities) {
        this.dataEntities = dataEntities;
    }

    public void addMessage(ExtendedDataEntity entity, String message, ErrorLevel level) {
        messages.add(new Object[] {entity, message, level});
    }

    /** The messages added by validate(): {ExtendedDataEntity, String, ErrorLevel}. */
    public List<Object[]> getMessages() {
        return messages;
    }
}
