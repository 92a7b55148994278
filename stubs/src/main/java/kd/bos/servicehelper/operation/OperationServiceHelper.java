// Stand-in for the host platform: runs an entity operation declared in the entity's metadata
// ("operations": key, type, plugins): the plug-ins' validators first, then save/delete/enable/disable
// on the objects that passed.
package kd.bos.servicehelper.operation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.orm.DataStore;

public class OperationServiceHelper {
    /**
     * option is not read by either overload here, whereas the platform's OperateOption carries
     * variables that change how the operation runs.
     */
    public static OperationResult executeOperate(String operationKey, String entity, Object[] ids, Object option) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entity);
        return executeOperate(operationKey, entity, DataStore.load(type, Arrays.asList(ids)), option);
    }

    /** The operation on objects already in memory (e.g. a form's data). */
    @SuppressWarnings("unchecked")
    public static OperationResult executeOperate(String operationKey, String entity, DynamicObject[] objs, Object option) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entity);
        Map<String, Object> op = null;
        for (Map<String, Object> o : (List<Map<String, Object>>) type.getMetadataJson().getOrDefault("operations", new ArrayList<>())) {
            if (operationKey.equals(o.get("key"))) {
                op = o;
            }
        }
        if (op == null) {
            throw new IllegalArgumentException("no operation " + operationKey + " on " + entity);
        }
        OperationResult result = new OperationResult();
        ExtendedDataEntity[] entities = new ExtendedDataEntity[objs.length];
        for (int i = 0; i < objs.length; i++) {
            entities[i] = new ExtendedDataEntity(objs[i]);
        }
        PreparePropertysEventArgs prepare = new PreparePropertysEventArgs();
        AddValidatorsEventArgs add = new AddValidatorsEventArgs();
        // Plug-ins get only onPreparePropertys and onAddValidators here; the platform also raises
        // its transaction events, such as beginOperationTransaction and
        // afterExecuteOperationTransaction, which never run in this stub.
        for (String cls : (List<String>) op.getOrDefault("plugins", new ArrayList<>())) {
            AbstractOperationServicePlugIn plugin = newPlugin(cls);
            plugin.onPreparePropertys(prepare);
            plugin.onAddValidators(add);
        }
        Set<ExtendedDataEntity> failed = new LinkedHashSet<>();
        for (AbstractValidator v : add.getValidators()) {
            v.setDataEntities(Arrays.stream(entities).filter(e -> !failed.contains(e)).toArray(ExtendedDataEntity[]::new));
            v.validate();
            for (Object[] m : v.getMessages()) {
                result.getAllErrorOrValidateInfo().add((String) m[1]);
                if (m[2] != ErrorLevel.Warning) {
                    failed.add((ExtendedDataEntity) m[0]);
                }
            }
        }
        List<DynamicObject> passed = new ArrayList<>();
        for (ExtendedDataEntity e : entities) {
            if (!failed.contains(e)) {
                passed.add(e.getDataEntity());
                result.getSuccessPkIds().add(e.getDataEntity().getPkValue());
            }
        }
        String kind = String.valueOf(op.getOrDefault("type", operationKey));
        if ("enable".equals(kind) || "disable".equals(kind)) {
            passed.forEach(o -> o.set("enable", "enable".equals(kind)));
        }
        if (!passed.isEmpty() && ("save".equals(kind) || "enable".equals(kind) || "disable".equals(kind))) {
            DataStore.save(passed.toArray(new DynamicObject[0]));
        } else if (!passed.isEmpty() && "delete".equals(kind)) {
            DataStore.delete(type, result.getSuccessPkIds());
        }
        result.setSuccess(failed.isEmpty());
        return result;
    }

    private static AbstractOperationServicePlugIn newPlugin(String cls) {
        try {
            return (AbstractOperationServicePlugIn) Class.forName(cls, true, Thread.currentThread().getContextClassLoader())
                    .getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("operation plug-in " + cls + ": " + e, e);
        }
    }
}
