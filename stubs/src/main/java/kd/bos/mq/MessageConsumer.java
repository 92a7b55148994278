// Stand-in for the host platform: a queue consumer (registered in classpath files mq/queues.properties).
package kd.bos.mq;

public interface MessageConsumer {
    void onMessage(Object message, String messageId, boolean redelivered, MessageAcker acker);
}
