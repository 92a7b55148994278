// Stand-in for the host platform: publishes to an in-process queue. A message goes out when the
// publishing transaction commits, to the consumer class registered for the queue in the classpath
// files mq/queues.properties (queue=class), on a thread of its own while the publisher waits.
// As with a broker, the consumer gets a copy of the message taken when it was published.
package kd.bos.mq;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Enumeration;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.tx.TX;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class MessagePublisher {
    private static final Log LOG = LogFactory.getLog(MessagePublisher.class);
    private static final AtomicLong SEQ = new AtomicLong();
    private static Properties queues;

    private final String queue;

    MessagePublisher(String queue) {
        this.queue = queue;
    }

    public void publishInDbTranscation(String region, Object message) {
        String copy = SerializationUtils.serializeToBase64(message);
        TX.afterCommit(() -> deliver(queue, SerializationUtils.deSerializeFromBase64(copy)));
    }

    public void close() {
        // nothing is held open
    }

    private static void deliver(String queue, Object message) {
        String className = queues().getProperty(queue);
        if (className == null) {
            LOG.warn("no consumer registered for queue {}; message dropped", queue);
            return;
        }
        MessageConsumer consumer = (MessageConsumer) TypesContainer.getOrRegisterSingletonInstance(className);
        String messageId = queue + "-" + SEQ.incrementAndGet();
        // A denied message is delivered once more, marked as redelivered.
        for (boolean redelivered = false; ; redelivered = true) {
            Acker acker = new Acker();
            boolean again = redelivered;
            Thread t = new Thread(() -> {
                try {
                    consumer.onMessage(message, messageId, again, acker);
                } catch (RuntimeException | Error e) {
                    LOG.error("consumer of " + queue + " failed on " + messageId, e);
                }
            }, "mq-" + messageId);
            t.start();
            try {
                t.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
            if (!acker.denied || redelivered) {
                return;
            }
        }
    }

    private static synchronized Properties queues() {
        if (queues == null) {
            Properties all = new Properties();
            try {
                Enumeration<URL> files = Thread.currentThread().getContextClassLoader().getResources("mq/queues.properties");
                while (files.hasMoreElements()) {
                    try (InputStream in = files.nextElement().openStream()) {
                        all.load(in);
                    }
                }
            } catch (IOException e) {
                throw new KDException(e, new ErrorCode("MQ", "cannot read mq/queues.properties"));
            }
            queues = all;
        }
        return queues;
    }

    private static final class Acker implements MessageAcker {
        volatile boolean denied;

        @Override
        public void ack(String messageId) {
            denied = false;
        }

        @Override
        public void deny(String messageId) {
            denied = true;
        }
    }
}
