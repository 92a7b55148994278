// Stand-in for the host platform: hears that an F7 list is about to open.
package kd.bos.form.field.events;

@FunctionalInterface
public interface BeforeF7SelectListener {
    void beforeF7Select(BeforeF7SelectEvent evt);
}
