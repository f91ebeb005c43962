// Stand-in for the host platform's log: java.util.logging underneath, {} placeholders filled in order.
package kd.bos.logging;

import java.util.logging.Level;
import java.util.logging.Logger;

public class Log {

    private final Logger logger;

    Log(Class<?> type) {
        logger = Logger.getLogger(type.getName());
    }

    /**
     * Info goes to FINE, hidden by default in java.util.logging; the platform's log writes it at
     * info level.
     */
    public void info(String message, Object... args) {
        if (logger.isLoggable(Level.FINE)) {
            logger.fine(format(message, args));
        }
    }

    public void error(String message) {
        logger.severe(message);
    }

    public void error(Throwable e) {
        logger.log(Level.SEVERE, e.getMessage(), e);
    }

    private static String format(String message, Object... args) {
        StringBuilder text = new StringBuilder();
        int from = 0;
        for (Object arg : args) {
            int at = message.indexOf("{}", from);
            if (at < 0) {
                break;
            }
            text.append(message, from, at).append(arg);
            from = at + 2;
        }
        return text.append(message.substring(from)).toString();
    }
}
