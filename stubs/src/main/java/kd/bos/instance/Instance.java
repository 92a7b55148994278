// Stand-in for the host platform: the id of this running instance (the process).
package kd.bos.instance;

public class Instance {
    private static final String ID = "instance-" + ProcessHandle.current().pid();

    public static String getInstanceId() {
        return ID;
    }
}
