// Stand-in for the Paper server: a logger printing "[LEVEL] [Name] message" to the server's output.
package standin;

import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

final class StandInLogger extends Logger {
    StandInLogger(StandInServer server, String name, String prefix) {
        super(name, null);
        setUseParentHandlers(false);
        SimpleFormatter formatter = new SimpleFormatter();
        addHandler(new Handler() {
            @Override public void publish(LogRecord record) {
                if (!isLoggable(record)) return;
                server.print("[" + record.getLevel().getName() + "] " + prefix + formatter.formatMessage(record));
                Throwable thrown = record.getThrown();
                if (thrown != null) {
                    server.print("[" + record.getLevel().getName() + "] " + prefix + thrown);
                    // The stack trace goes to standard error instead of through the server's print
                    // like the lines above, while Paper writes it to its log.
                    thrown.printStackTrace();
                }
            }

            @Override public void flush() {}
            @Override public void close() {}
        });
    }
}
