/*
 * Resolves a service name to a shared instance of its implementation class. A static table, filled
 * once when the class loads, maps each known name to a fully qualified class name. getService
 * looks the name up and hands that class name to TypesContainer.getOrRegisterSingletonInstance,
 * returning whatever it gives back.
 */
package kd.fi.frm.servicehelper;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.resource.ResManager;

public class ServiceFactory {

    /**
     * Only read after the static block; keys match exactly and case-sensitively.
     */
    private static Map<String, String> serviceMap = new HashMap<>();

    static {
        // Class names are plain strings, so a typo is not caught at compile time and surfaces only
        // when getService passes it on.
        serviceMap.put("ReconciliationService", "kd.fi.frm.mservice.ReconciliationServiceImpl");
        serviceMap.put("ReconPlanAssistUpgradeService", "kd.fi.frm.upgradeservice.ReconPlanAssistUpgradeService");
        serviceMap.put("ReconPlanDataRuleIdUpgradeService", "kd.fi.frm.upgradeservice.ReconPlanDataRuleIdUpgradeService");
        serviceMap.put("DataRuleNumberUpgradeService", "kd.fi.frm.upgradeservice.DataRuleNumberUpgradeService");
        serviceMap.put("CalPreinsdataInsertService2", "kd.fi.frm.upgradeservice.CalPreinsdataInsertService2");
        serviceMap.put("SchemeUseOrgUpgradeService", "kd.fi.frm.upgradeservice.SchemeUseOrgUpgradeService");
        serviceMap.put("ReconSchemeUpgradeService", "kd.fi.frm.upgradeservice.ReconSchemeUpgradeService");
        serviceMap.put("ApArAcctFieldUpgradeService", "kd.fi.frm.upgradeservice.ApArAcctFieldUpgradeService");
        serviceMap.put("ReconSchemeAccountsUpgradeService", "kd.fi.frm.upgradeservice.ReconSchemeAccountsUpgradeService");
        serviceMap.put("ReconDataRuleSeqUpgradeService", "kd.fi.frm.upgradeservice.ReconDataRuleSeqUpgradeService");
        serviceMap.put("CalPreinsdataInsertService3", "kd.fi.frm.upgradeservice.CalPreinsdataInsertService3");
        serviceMap.put("FaReconDataRuleUpService", "kd.fi.frm.upgradeservice.FaReconDataRuleUpService");
   }

    public static Object getService(String serviceName) {
        String className = serviceMap.get(serviceName);
        // An unknown or null name gets null from the map, so with "Foo" the caller gets a
        // RuntimeException whose localized message has Foo in place of %s.
        if (className == null) {
            throw new RuntimeException(String.format(ResManager.loadKDString("%s对应的服务实现未找到", "ServiceFactory_0", "fi-ai-servicehelper", new Object[0]), serviceName));
        }
        // The result is typed Object, so callers must cast it to the type they expect.
        return TypesContainer.getOrRegisterSingletonInstance(className);
    }
}
