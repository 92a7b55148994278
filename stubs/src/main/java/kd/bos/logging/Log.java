// Stand-in for the host platform: a logger with slf4j-style {} placeholders.
package kd.bos.logging;

public interface Log {
    void info(String msg);

    void info(String format, Object... args);

    void warn(String format, Object... args);

    void error(String msg);

    void error(Throwable t);

    void error(String msg, Throwable t);
}
