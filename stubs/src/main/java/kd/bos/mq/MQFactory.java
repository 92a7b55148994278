// Stand-in for the host platform: creates publishers for in-process queues.
package kd.bos.mq;

public class MQFactory {
    private static final MQFactory INSTANCE = new MQFactory();

    public static MQFactory get() {
        return INSTANCE;
    }

    public MessagePublisher createSimplePublisher(String region, String queue) {
        return new MessagePublisher(queue);
    }
}
