// Stand-in for the host platform: the type of a bill (metadata type "bill").
package kd.bos.entity;

public class BillEntityType extends MainEntityType {
    private static final long serialVersionUID = 1L;
}
