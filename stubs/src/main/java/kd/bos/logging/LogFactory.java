/* Stand-in for the kd.bos host platform: loggers that write errors to stderr. */
package kd.bos.logging;

public class LogFactory {
    public static Log getLog(Class<?> type) {
        String name = type.getSimpleName();
        return new Log() {
            // Info messages are dropped here; the platform's logger records them.
            public void info(String message) {
            }

            public void error(String message) {
                System.err.println("[error] " + name + ": " + message);
            }

            public void error(String message, Throwable t) {
                error(message + ": " + t);
            }

            public void error(Throwable t) {
                error(String.valueOf(t));
            }
        };
    }
}
