/*
 * Validates the enable operation of a reconciliation scheme by flagging any record whose use
 * organization, book type, business application and account table already match an enabled scheme.
 * onPreparePropertys first asks the platform to load those four reference fields, so the validator
 * added in onAddValidators can read their id and name sub-properties. For each record the
 * validator builds five equality filters, looks up one matching scheme in
 * frm_reconciliation_scheme, and attaches a formatted error message when one is found.
 */
package kd.fi.frm.opplugin;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * ClassName: 启用operation插件
 * 功能描述: 若组织，业务系统，账簿类型，是否启用已维护提示：[%1$s]的[%2$s]的[%3$s]已存在对账方案[%4$s]
 */
public class ReconciliationPlanEnableOp extends AbstractOperationServicePlugIn {
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // The validator reads useorg.id, useorg.name and the other reference sub-properties, so
        // these fields are listed here to have them loaded on the entity.
        e.getFieldKeys().add("useorg");
        e.getFieldKeys().add("booktype");
        e.getFieldKeys().add("bizapp");
        e.getFieldKeys().add("accounttable");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new AbstractValidator() {
            @Override
            public void validate() {
                ExtendedDataEntity[] dataEntities = this.getDataEntities();

                // Each selected record is checked on its own against the stored schemes.
                for (ExtendedDataEntity extDataEntity : dataEntities) {
                    // 查询组合条件
                    List<QFilter> filters = new ArrayList<>();
                    // 取得单据中的数据
                    DynamicObject dataEntity = extDataEntity.getDataEntity();

                    // 查询过滤条件
                    // 1) 使用组织
                    QFilter orgIdFilter = new QFilter("useorg", "=", dataEntity.get("useorg.id"));
                    QFilter bookTypeIdFilter = new QFilter("booktype", "="
                            , dataEntity.get("booktype.id"));
                    QFilter appIdFilter = new QFilter("bizapp", "=", dataEntity.get("bizapp.id"));
                    // Only schemes already enabled count as conflicts; a disabled scheme with the
                    // same combination does not raise the message.
                    QFilter enableFilter = new QFilter("enable", "=", Boolean.TRUE);
                    QFilter accountTableFilter = new QFilter("accounttable", "="
                            , dataEntity.get("accounttable.id"));

                    filters.add(orgIdFilter);
                    filters.add(bookTypeIdFilter);
                    filters.add(appIdFilter);
                    filters.add(enableFilter);
                    filters.add(accountTableFilter);
                    // Fetches only id and name, and returns null when no scheme matches all five
                    // filters.
                    DynamicObject dyScheme = BusinessDataServiceHelper.loadSingleFromCache(
                            "frm_reconciliation_scheme", "id,name", filters.toArray(new QFilter[0]));

                    if (dyScheme != null ) {
                        String alertStr = String.format(ResManager.loadKDString(
                                "[%1$s]的[%2$s]的[%3$s]已存在对账方案[%4$s]", "ReconciliationPlanEnableOp_1",
                                "fi-frm-opplugin", new Object[0]), dataEntity.get("useorg.name"),
                                dataEntity.get("booktype.name"), dataEntity.get("bizapp.name"),
                                dyScheme.getString("name")
                        );
                        // Error level marks this record as failing validation.
                        this.addMessage(extDataEntity, alertStr, ErrorLevel.Error);
                    }
                }
            }
        });
    }
}
