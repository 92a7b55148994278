/*
 * Chooses the view by data type: OnlyStatus gets the result view and NotDetail the summary view.
 * Every other value, null included, gets the detail view.
 */
package kd.fi.frm.common.util;

import kd.fi.frm.common.enums.DataTypeEnum;

public class ReconciliationViewFactory {
    public static AbstarctReconciliationView getReconciliationView(DataTypeEnum dataType) {
        if (dataType == DataTypeEnum.OnlyStatus) {
            return new ReconciliationResultView();
        } else if (dataType == DataTypeEnum.NotDetail) {
            return new ReconciliationSummaryView();
        } else {
            return new ReconciliationDetailView();
        }
    }
}
