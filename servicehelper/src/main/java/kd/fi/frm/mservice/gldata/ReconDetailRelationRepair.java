/*
 * Takes the displayed difference rows and finds groups whose differences cancel out. Rows are
 * grouped by voucher and business direction, and rows with no voucher are grouped by bill and
 * direction. A voucher group is settled when its own diff sums to zero, or when a bill group in
 * the same direction has the opposite diff. The ids of the settled rows are returned, and their
 * amounts are subtracted from amountModel.
 */
package kd.fi.frm.mservice.gldata;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.algo.Row;
import kd.fi.frm.common.model.DetailAmountModel;

/**
 * 关联修复：差异明细按业务方向分为凭证侧（同一凭证的行）与单据侧（未关联凭证的同一单据的行）。
 * 凭证侧自身差额为零，或与一个单据侧的差额相抵时，这些行的单据与凭证两边已对上：
 * 返回其 id 以便从缓存移除，并从汇总金额中扣除其业务金额、总账金额与差额
 */
public class ReconDetailRelationRepair {

    /**
     * Value of both bizdc and dc that marks the debit side. Any other value is treated as credit.
     */
    private static final String DEBIT = "2";

    public static Set<Long> execute(List<Row> resultList, DetailAmountModel amountModel) {
        Map<String, List<Row>> vouchers = new LinkedHashMap<>();
        Map<String, List<Row>> bills = new LinkedHashMap<>();
        for (Row row : resultList) {
            String bizDc = row.getString("bizdc");
            // Rows with a voucher id always go to the voucher side, even if they also have a bill
            // id. Rows with neither id are ignored.
            if (row.get("vchid") != null) {
                vouchers.computeIfAbsent(row.getString("vchid") + "|" + bizDc, k -> new ArrayList<>()).add(row);
            } else if (row.get("billid") != null) {
                // The key includes the bill entity because bill ids are only compared within one
                // entity.
                bills.computeIfAbsent(row.getString("billentity") + "|" + row.getString("billid") + "|" + bizDc, k -> new ArrayList<>()).add(row);
            }
        }
        List<Row> offsetRows = new ArrayList<>();
        for (List<Row> voucher : vouchers.values()) {
            BigDecimal diff = sum(voucher, "diff");
            // A group whose diff sums to zero is removed as it is. A non-zero group needs an
            // offset: voucher diff -50 matches a bill group whose diff sums to 50.
            if (diff.signum() != 0) {
                List<Row> bill = takeOffsetBill(bills, voucher.get(0).getString("bizdc"), diff);
                if (bill == null) {
                    // When no bill group offsets it, the voucher group stays in the result.
                    continue;
                }
                offsetRows.addAll(bill);
            }
            offsetRows.addAll(voucher);
        }
        Set<Long> ids = new HashSet<>(offsetRows.size());
        for (Row row : offsetRows) {
            ids.add(row.getLong("id"));
            // Business amount and diff are reduced on the row's business direction.
            if (DEBIT.equals(row.getString("bizdc"))) {
                amountModel.setBizDebitAmount(subtract(amountModel.getBizDebitAmount(), amount(row, "bizamt")));
                amountModel.setBalanceDebitAmount(subtract(amountModel.getBalanceDebitAmount(), amount(row, "diff")));
            } else {
                amountModel.setBizCreditAmount(subtract(amountModel.getBizCreditAmount(), amount(row, "bizamt")));
                amountModel.setBalanceCreditAmount(subtract(amountModel.getBalanceCreditAmount(), amount(row, "diff")));
            }
            // Bill-only rows carry no ledger amount, so only voucher rows reduce the GL totals.
            if (row.get("vchid") == null) {
                continue;
            }
            // The ledger amount is reduced on the row's own debit/credit side, which is the
            // opposite of bizdc for the same row.
            if (DEBIT.equals(row.getString("dc"))) {
                amountModel.setGlDebitAmount(subtract(amountModel.getGlDebitAmount(), amount(row, "glamt")));
            } else {
                amountModel.setGlCreditAmount(subtract(amountModel.getGlCreditAmount(), amount(row, "glamt")));
            }
        }
        return ids;
    }

    /** 取出第一个同方向、差额与凭证侧相抵的单据侧 */
    private static List<Row> takeOffsetBill(Map<String, List<Row>> bills, String bizDc, BigDecimal voucherDiff) {
        Iterator<List<Row>> it = bills.values().iterator();
        while (it.hasNext()) {
            List<Row> bill = it.next();
            if (Objects.equals(bizDc, bill.get(0).getString("bizdc")) && sum(bill, "diff").add(voucherDiff).signum() == 0) {
                // Removing the bill group means it can offset at most one voucher group. The first
                // match in insertion order wins.
                it.remove();
                return bill;
            }
        }
        return null;
    }

    private static BigDecimal sum(List<Row> rows, String field) {
        BigDecimal total = BigDecimal.ZERO;
        for (Row row : rows) {
            total = total.add(amount(row, field));
        }
        return total;
    }

    private static BigDecimal amount(Row row, String field) {
        Object value = row.get(field);
        if (value == null) {
            return BigDecimal.ZERO;
        }
        // Values that are not BigDecimal are parsed from their string form.
        return value instanceof BigDecimal ? (BigDecimal) value : new BigDecimal(value.toString());
    }

    private static BigDecimal subtract(BigDecimal total, BigDecimal value) {
        // A null total starts from zero, so null minus 30 gives -30.
        return total == null ? value.negate() : total.subtract(value);
    }
}
