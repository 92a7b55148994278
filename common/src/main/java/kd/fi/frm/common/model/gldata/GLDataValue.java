/*
 * Holds the local-currency opening, debit, credit and closing amounts for one ledger group.
 */
package kd.fi.frm.common.model.gldata;

import java.math.BigDecimal;

public class GLDataValue {

	/**
	 * All four amounts start as null, not zero, so readers must handle an unset amount before
	 * doing arithmetic.
	 */
	private BigDecimal beginlocal;//期初金额（本位币)
	private BigDecimal debitlocal;//借方金额（本位币）
	private BigDecimal creditlocal;//贷方金额（本位币）
	private BigDecimal endlocal;//期末金额（本位币)

	public BigDecimal getBeginlocal() {
		return beginlocal;
	}

	public void setBeginlocal(BigDecimal beginlocal) {
		this.beginlocal = beginlocal;
	}

	public BigDecimal getDebitlocal() {
		return debitlocal;
	}

	public void setDebitlocal(BigDecimal debitlocal) {
		this.debitlocal = debitlocal;
	}

	public BigDecimal getCreditlocal() {
		return creditlocal;
	}

	public void setCreditlocal(BigDecimal creditlocal) {
		this.creditlocal = creditlocal;
	}

	public BigDecimal getEndlocal() {
		return endlocal;
	}

	public void setEndlocal(BigDecimal endlocal) {
		this.endlocal = endlocal;
	}

}
