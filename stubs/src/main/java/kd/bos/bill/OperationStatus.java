// Stand-in for the host platform: whether a bill opens new, for editing or read-only.
package kd.bos.bill;

public enum OperationStatus { ADDNEW, EDIT, VIEW }
