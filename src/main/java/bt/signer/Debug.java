/*
 * Routes every message from the static helpers through one private log path: it replaces null with
 * a placeholder, redacts emails, certificate subject names and long hex hashes, and finds the
 * calling class and method from the stack. The message then passes a severity filter set by
 * setLogLevel before going to a java.util.logging logger. That logger writes one formatted line
 * per record both to the console and to btsigner.log beside the JAR, or in the working directory
 * if the JAR's location cannot be found. The filter judges severity by keywords in the message
 * first and by the Java level only when no keyword matches.
 */
package bt.signer;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;
import java.util.logging.ConsoleHandler;
import java.util.logging.FileHandler;
import java.util.logging.Formatter;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.regex.Pattern;

public class Debug {
    /**
     * Records are written with logp using the resolved caller, so the output names the caller
     * rather than this class.
     */
    private static final Logger logger = Logger.getLogger(Debug.class.getName());
    /**
     * Stays null if creating the file handler throws IOException, which leaves console output
     * only.
     */
    private static FileHandler fileHandler;

    private static final boolean SIGNING_ONLY = false;
    private static final Set<String> SIGNING_ALLOWLIST = new HashSet<>(Arrays.asList(
            "bt.signer.Main",
            "bt.signer.BTCertificateManager",
            "bt.signer.MacTokenManager",
            "bt.signer.crypto.Pkcs11SignerBuilder",
            "bt.signer.BTCreateVisibleSignatureWindowsStore"
    ));

    // Define log levels
    public enum LogLevel {
        /**
         * Filtering compares ordinals, so this order matters: CRITICAL is 0 and DEBUG is 4, and a
         * message passes when its severity ordinal is at most the current level's.
         */
        CRITICAL,  // severe failures
        HIGH,      // errors, critical warnings
        MEDIUM,    // major operations
        LOW,       // technical details
        DEBUG      // everything
    }

    /**
     * At MEDIUM, severities CRITICAL, HIGH and MEDIUM pass, while LOW is dropped.
     */
    private static LogLevel currentLogLevel = LogLevel.MEDIUM; // Default level

    // Patterns for different log levels
    private static final Pattern CRITICAL_PATTERN = Pattern.compile("(?i)\\[SEVERE\\]|\\[ERROR\\]|\\b(failed|exception|corrupt|invalid)\\b");
    /**
     * This pattern is only tried after CRITICAL_PATTERN fails, so the tags it shares with that
     * pattern never reach it; in practice it catches [WARNING], timeout and unauthorized.
     */
    private static final Pattern HIGH_PATTERN = Pattern.compile("(?i)\\[SEVERE\\]|\\[ERROR\\]|\\[WARNING\\]|\\b(failed|timeout|unauthorized)\\b");
    /**
     * There are no word boundaries here, so a substring also counts: "Restarting" matches
     * "Starting" case-insensitively.
     */
    private static final Pattern MEDIUM_PATTERN = Pattern.compile("(?i)Starting|Completed|Processing|Validating|Executing");
    private static final Pattern LOW_PATTERN = Pattern.compile("(?i)\\b(Matrix decomposition|Extracting rectangle data|Generating image identifier|ICC profile assigned|ScaleX|ScaleY|Rotation|Shear|Color space embedded)\\b");

    // Add an allowlist for critical messages that should always be logged
    private static final Pattern ALWAYS_LOG_PATTERN = Pattern.compile("(?i)(QR Code detection results|Signed and validated file)");

    // Pre-compiled patterns for redaction
    private static final Pattern FILE_PATH_PATTERN = Pattern.compile("(?:[A-Z]:\\\\|/)(?:[^\\\\/\\n]+[\\\\/])*[^\\\\/]+\\.(?:pdf|bin|png|crt|key|config|json)");
    /**
     * Whole addresses become "[REDACTED EMAIL]".
     */
    private static final Pattern EMAIL_PATTERN = Pattern.compile("[a-zA-Z0-9._%+-]+@[a-zA-Z0-9.-]+\\.[a-zA-Z]{2,}");
    /**
     * The value is word characters joined by single whitespace, so "CN=Test User,O=X" becomes
     * "CN=[REDACTED],O=X" and the key is kept through $1.
     */
    private static final Pattern NAME_PATTERN = Pattern.compile("(GIVENNAME|SURNAME|CN)=\\w+(\\s\\w+)*");
    /**
     * This matches standalone hex runs of 40 to 64 characters; shorter or longer runs, or runs
     * glued to other word characters, are left alone.
     */
    private static final Pattern HASH_PATTERN = Pattern.compile("\\b[0-9a-fA-F]{40,64}\\b");

    static {
        try {
            // Without this, records would also go to the root logger's console handler and print
            // twice.
            logger.setUseParentHandlers(false);
            // The logger and its handlers accept every level, so the only filtering is done by
            // shouldLog.
            logger.setLevel(Level.ALL);

            // Console handler
            ConsoleHandler consoleHandler = new ConsoleHandler();
            consoleHandler.setLevel(Level.ALL);
            consoleHandler.setFormatter(new CustomFormatter());
            logger.addHandler(consoleHandler);

            // Determine the log file path
            String logFilePath = "btsigner.log"; // Default fallback
            try {
                // The code-source location is the JAR file, or the classes directory when not
                // packaged; its parent is used as the log directory.
                File jarFile = new File(Debug.class.getProtectionDomain().getCodeSource().getLocation().toURI());

                // Directory containing the JAR
                File jarDir = jarFile.getParentFile();

                // The log file sits beside the JAR, or beside the classes directory.
                logFilePath = new File(jarDir, "btsigner.log").getAbsolutePath();
            } catch (Exception e) {
                // Any failure to resolve the location keeps the relative name, so the file lands
                // in the process working directory.
                System.err.println("Could not determine JAR path, logging to current dir.");
            }

            // File handler to write to the JAR's directory or fallback to current directory
            fileHandler = new FileHandler(logFilePath, false);
            // The handler was opened with append set to false, so each run truncates the previous
            // log.
            fileHandler.setLevel(Level.ALL);
            fileHandler.setFormatter(new CustomFormatter());
            logger.addHandler(fileHandler);
        } catch (IOException e) {
            // Console logging stays configured because its handler was added before the file
            // handler was attempted.
            System.err.println("Failed to configure logging: " + e.getMessage());
        }
    }

    public static void setLogLevel(LogLevel level) {
        // DEBUG disables all filtering; other levels admit messages up to their ordinal.
        currentLogLevel = level;
    }

    public static void printf(String format, Object... args) {
        // String.format runs before any filtering, so a format mismatch throws even when the
        // message would be dropped.
        log(Level.FINE, String.format(format, args));
    }

    public static void debug(String message) {
        log(Level.FINE, message);  // Use FINE for debug
    }

    public static void info(String message) {
        log(Level.INFO, message);
    }

    public static void warn(String message) {
        log(Level.WARNING, message);
    }

    public static void error(String message) {
        log(Level.SEVERE, message);
    }

    // Overloaded methods with formatting support
    public static void debug(String format, Object... args) {
        log(Level.FINE, String.format(format, args));  // Use FINE for debug
    }

    public static void info(String format, Object... args) {
        log(Level.INFO, String.format(format, args));
    }

    public static void error(String format, Object... args) {
        log(Level.SEVERE, String.format(format, args));
    }

    public static void println(String message) {
        log(Level.FINE, message);  // Use FINE for debug
    }

    private static void log(Level level, String message) {
        if (message == null) {
            // Null becomes a literal placeholder instead of failing in redaction or pattern
            // matching.
            message = "[NULL MESSAGE]";
        }
        // Redaction runs first, so the level patterns and the always-log check see the redacted
        // text, and only redacted text is written.
        message = redactPII(message);

        StackTraceElement caller = getRealCaller();

        // Allow critical messages to always pass through
        if (ALWAYS_LOG_PATTERN.matcher(message).find()) {
            // An always-log message bypasses shouldLog at every setting, even CRITICAL.
            logger.logp(level, caller.getClassName(), caller.getMethodName(), message);
            return;
        }

        // For example, with the level at MEDIUM, debug("Processing page") passes as MEDIUM by
        // keyword, but debug("page 3") maps FINE to LOW and is dropped.
        if (!shouldLog(level, message)) {
            return;
        }

        logger.logp(level, caller.getClassName(), caller.getMethodName(), message);
    }

    private static boolean shouldLog(Level level, String message) {
        if (currentLogLevel == LogLevel.DEBUG) {
            return true; // Always log everything in DEBUG mode
        }

        // First try to determine level from message content
        LogLevel messageSeverity = determineLogLevelFromMessage(message);
        if (messageSeverity != null) {
            // A keyword overrides the call's level, so debug("upload failed") counts as CRITICAL
            // and is logged at any setting; with no keyword, SEVERE maps to CRITICAL, WARNING to
            // HIGH, INFO to MEDIUM, and CONFIG or FINE to LOW.
            return currentLogLevel.ordinal() >= messageSeverity.ordinal();
        }

        // Fallback to level-based determination
        return currentLogLevel.ordinal() >= convertJavaLogLevel(level).ordinal();
    }

    private static LogLevel determineLogLevelFromMessage(String message) {
        // The first match wins, checked from most to least severe, so a message with both "failed"
        // and "Processing" is CRITICAL.
        if (CRITICAL_PATTERN.matcher(message).find()) {
            return LogLevel.CRITICAL;
        } else if (HIGH_PATTERN.matcher(message).find()) {
            return LogLevel.HIGH;
        } else if (MEDIUM_PATTERN.matcher(message).find()) {
            return LogLevel.MEDIUM;
        } else if (LOW_PATTERN.matcher(message).find()) {
            return LogLevel.LOW;
        }
        return null; // No clear log level match, use level-based fallback
    }

    private static boolean isSigningClass(String className) {
        for (String allowedClass : SIGNING_ALLOWLIST) {
            // This is a prefix match, so nested classes such as bt.signer.Main$Inner also count.
            if (className.startsWith(allowedClass)) {
                return true;
            }
        }
        return false;
    }

    private static LogLevel convertJavaLogLevel(Level level) {
        if (level == Level.SEVERE) return LogLevel.CRITICAL;
        if (level == Level.WARNING) return LogLevel.HIGH;
        if (level == Level.INFO) return LogLevel.MEDIUM;
        if (level == Level.CONFIG || level == Level.FINE) return LogLevel.LOW;
        // Any other level, such as FINER, FINEST or ALL, is DEBUG and passes only when the level
        // is set to DEBUG.
        return LogLevel.DEBUG;
    }

    /**
     * Emails are replaced before names and hashes, so an address containing a hex run is removed
     * whole.
     */
    private static String redactPII(String message) {
        if (message == null) {
            message = "[NULL MESSAGE]"; // Replace null with a default message - avoids null related crash
        }
        // Redact email addresses
        message = EMAIL_PATTERN.matcher(message).replaceAll("[REDACTED EMAIL]");
        // Redact certificate subjects
        message = NAME_PATTERN.matcher(message).replaceAll("$1=[REDACTED]");
        // Redact hashes
        message = HASH_PATTERN.matcher(message).replaceAll("[REDACTED HASH]");
        // File paths are not redacted
        return message;
    }

    private static StackTraceElement getRealCaller() {
        // The trace begins with Thread.getStackTrace itself, then the frames of this class, then
        // the code that called the helper.
        StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
        boolean foundDebugClass = false;

        // Walk through the stack trace
        for (StackTraceElement element : stackTrace) {
            // The first frame after a run of this class's frames is returned; if none follows, the
            // outermost frame is used instead.
            if (element.getClassName().equals(Debug.class.getName())) {
                foundDebugClass = true;
            } else if (foundDebugClass) {
                // This is our actual caller
                return element;
            }
        }

        // Fallback - shouldn't happen if log() is called properly
        return stackTrace[stackTrace.length - 1];
    }

    private static class CustomFormatter extends Formatter {
        /**
         * Each formatter instance has its own date format, and the console and file handlers each
         * get a separate instance.
         */
        private final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

        @Override
        public String format(LogRecord record) {
            // This produces lines such as "2024-01-01 12:00:00 [INFO] bt.signer.Main.run():
            // Completed".
            StringBuilder builder = new StringBuilder();

            // Timestamp
            builder.append(dateFormat.format(new Date(record.getMillis())));

            // Log level
            builder.append(" [").append(record.getLevel()).append("] ");

            // Class and method name
            builder.append(record.getSourceClassName()).append(".").append(record.getSourceMethodName()).append("(): ");

            // Message
            builder.append(formatMessage(record)).append(System.lineSeparator());

            return builder.toString();
        }
    }
}
