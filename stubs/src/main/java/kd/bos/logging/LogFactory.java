// Stand-in for the host platform: loggers printing warn/error to stderr; info only when -Dfrm.log=info.
package kd.bos.logging;

public class LogFactory {

    public static Log getLog(Class<?> type) {
        return getLog(type.getName());
    }

    public static Log getLog(String name) {
        return new StderrLog(name.substring(name.lastIndexOf('.') + 1));
    }

    private static final class StderrLog implements Log {
        private final String name;

        StderrLog(String name) {
            this.name = name;
        }

        @Override
        public void info(String msg) {
            if ("info".equals(System.getProperty("frm.log"))) {
                print("INFO", msg, null);
            }
        }

        @Override
        public void info(String format, Object... args) {
            if ("info".equals(System.getProperty("frm.log"))) {
                print("INFO", fill(format, args), null);
            }
        }

        @Override
        public void warn(String format, Object... args) {
            print("WARN", fill(format, args), null);
        }

        @Override
        public void error(String msg) {
            print("ERROR", msg, null);
        }

        @Override
        public void error(Throwable t) {
            print("ERROR", String.valueOf(t), t);
        }

        @Override
        public void error(String msg, Throwable t) {
            print("ERROR", msg, t);
        }

        private void print(String level, String msg, Throwable t) {
            System.err.println(level + " [" + name + "] " + msg);
            if (t != null) {
                t.printStackTrace();
            }
        }

        /**
         * In this stub each argument fills the next {} in order. An argument with no placeholder
         * left is dropped, and a placeholder with no argument stays as {}. A Throwable passed last
         * is printed at most as text, never with its stack trace, whereas SLF4J prints the trace
         * of a trailing Throwable that fills no placeholder.
         */
        private static String fill(String format, Object[] args) {
            if (format == null || args == null) {
                return format;
            }
            StringBuilder sb = new StringBuilder();
            int from = 0;
            for (Object arg : args) {
                int at = format.indexOf("{}", from);
                if (at < 0) {
                    break;
                }
                sb.append(format, from, at).append(arg);
                from = at + 2;
            }
            return sb.append(format.substring(from)).toString();
        }
    }
}
