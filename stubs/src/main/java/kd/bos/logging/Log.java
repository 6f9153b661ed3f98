/* Stand-in for the kd.bos host platform: a logger. */
package kd.bos.logging;

public interface Log {
    void info(String message);

    default void info(String message, Object... args) {
        info(message);
    }

    void error(String message);

    void error(String message, Throwable t);

    void error(Throwable t);
}
