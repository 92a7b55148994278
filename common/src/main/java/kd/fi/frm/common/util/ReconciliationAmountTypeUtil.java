/*
 * Decides whether a reconciliation shows a difference by comparing business and general ledger
 * amounts for each data type in the detail map. Unless initFlag is set, only the amount types
 * chosen by the balance basis are kept before the comparison.
 */
package kd.fi.frm.common.util;

import java.util.HashMap;
import java.util.Map;

import kd.fi.frm.common.enums.BalanceBasisEnum;
import kd.fi.frm.common.model.bizdata.BizDataTypeEnum;
import kd.fi.frm.common.model.bizdata.BizResultDetailModel;

public class ReconciliationAmountTypeUtil {

    public static Boolean amountEqualCheck(Boolean initFlag, Map<BizDataTypeEnum, BizResultDetailModel> detailMap, BalanceBasisEnum balanceBasis){
        // With initFlag true every entry of detailMap is compared, whatever the balance basis.
        if (!initFlag) {
            Map<BizDataTypeEnum, BizResultDetailModel> compareDetailMap = new HashMap<>(detailMap.size());
            switch (balanceBasis) {
                case DEBIT:
                    compareDetailMap.put(BizDataTypeEnum.Debit, detailMap.get(BizDataTypeEnum.Debit));
                    break;

                case CREDIT:
                    compareDetailMap.put(BizDataTypeEnum.Credit, detailMap.get(BizDataTypeEnum.Credit));
                    break;

                case DEBIT_CREDIT:
                    compareDetailMap.put(BizDataTypeEnum.Debit, detailMap.get(BizDataTypeEnum.Debit));
                    compareDetailMap.put(BizDataTypeEnum.Credit, detailMap.get(BizDataTypeEnum.Credit));
                    break;

                case OPENING:
                    compareDetailMap.put(BizDataTypeEnum.PeriodStart, detailMap.get(BizDataTypeEnum.PeriodStart));
                    break;

                case CLOSE:
                    compareDetailMap.put(BizDataTypeEnum.Close, detailMap.get(BizDataTypeEnum.Close));
                    break;

                case ALL:
                    compareDetailMap.putAll(detailMap);
                    break;

                // A basis with no case leaves the map empty, so the loop never runs and the result
                // is false.
                default: break;
            }

            detailMap = compareDetailMap;
        }

        // The result is true as soon as one kept entry has business and ledger amounts that differ
        // under compareTo, so 1.0 and 1.00 count as equal. It is false when all kept entries
        // agree.
        boolean notEqual = Boolean.FALSE;
        for (BizResultDetailModel amount : detailMap.values()) {
            notEqual = amount.getBizAmount().compareTo(amount.getGlAmount()) != 0;
            if (notEqual) {
                break;
            }
        }

        return notEqual;

    }

}
