package kd.fi.frm.formplugin;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.form.control.events.TreeNodeClickListener;

/**
 * Declares no handlers, so it compiles only because every TreeNodeClickListener method has a
 * default body.
 */
public class ReconciliactionConfigTreePlugin extends AbstractBillPlugIn implements TreeNodeClickListener {
}
