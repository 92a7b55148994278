// Stand-in for the host platform: marker of properties that are entity fields.
package kd.bos.entity.property;

public interface IFieldHandle {
}
