// Stand-in for the host platform: a text field (metadata types text, largetext).
package kd.bos.entity.property;

public class TextProp extends FieldProp {
    private static final long serialVersionUID = 1L;
}
