/*
 * Sets up Logback logging at run time. configure resets the logger context; in debug mode it
 * attaches two appenders to the root logger, a size-rolled file appender under the app's external
 * files directory and a Logcat appender, and both share one encoder. The log path is built only in
 * getMainLogPath, and getLogDirectory and getLogFiles build on it, so moving the log file moves
 * the listing too. If external storage is unavailable the path is null: configure returns before
 * attaching any appender, and getLogFiles yields an empty array.
 */
package uk.co.lanbetro.gpstour.Diagnostics;

import android.content.Context;

import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.android.LogcatAppender;
import ch.qos.logback.classic.encoder.PatternLayoutEncoder;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.rolling.FixedWindowRollingPolicy;
import ch.qos.logback.core.rolling.RollingFileAppender;
import ch.qos.logback.core.rolling.SizeBasedTriggeringPolicy;

import java.io.File;

import org.slf4j.LoggerFactory;

public class DiagnosticsConfigurator {

    /**
     * Application context, kept in place of the passed context so the configurator does not hold
     * on to an Activity.
     */
    private final Context mContext;

    public DiagnosticsConfigurator(final Context context) {
        mContext = context.getApplicationContext();
    }

    public void configure(final boolean debug) {
        final LoggerContext lc = (LoggerContext) LoggerFactory.getILoggerFactory();
        // Reset removes all appenders and logger settings, so a second call to configure replaces
        // the earlier setup instead of stacking duplicate appenders.
        lc.reset();

        if (!debug) return;     // reset is enough to disable logging

        // setup logger
        final PatternLayoutEncoder encoder = new PatternLayoutEncoder();
        encoder.setContext(lc);
        encoder.setPattern("%date{yyyy-MM-dd'T'HH:mm:ss,SSS} %-5level %msg%n");
        // The encoder is started before any appender uses it, and this one instance serves both
        // the file and the Logcat appenders.
        encoder.start();

        final RollingFileAppender<ILoggingEvent> rfAppender = new RollingFileAppender<>();
        rfAppender.setContext(lc);
        File file = getMainLogPath();
        if (file == null) return;
        createDirectoryIfNeeded(file);
        rfAppender.setFile(file.getAbsolutePath());

        final FixedWindowRollingPolicy rollingPolicy = new FixedWindowRollingPolicy();
        rollingPolicy.setContext(lc);
        // Rolled files are zipped next to the live log, and indices 1 to 5 keep at most five
        // archives; at each roll the oldest is dropped and gpstour.1.log.zip holds the newest.
        rollingPolicy.setFileNamePattern(file.getParent() + "/gpstour.%i.log.zip");
        rollingPolicy.setMinIndex(1);
        rollingPolicy.setMaxIndex(5);
        // The rolling policy needs its parent appender to find the active file it renames.
        rollingPolicy.setParent(rfAppender);
        rollingPolicy.start();

        // A roll happens once the live file passes 100 KB, so disk use stays bounded at the live
        // file plus five archives.
        final SizeBasedTriggeringPolicy<ILoggingEvent> triggeringPolicy = new SizeBasedTriggeringPolicy<>("100KB");
        triggeringPolicy.setContext(lc);
        triggeringPolicy.start();

        rfAppender.setRollingPolicy(rollingPolicy);
        rfAppender.setTriggeringPolicy(triggeringPolicy);

        rfAppender.setEncoder(encoder);
        rfAppender.start();

        final LogcatAppender adbAppender = new LogcatAppender();
        adbAppender.setContext(lc);
        adbAppender.setEncoder(encoder);
        adbAppender.start();

        // ROOT names the root logger, so every SLF4J logger in the app inherits both appenders.
        final Logger logger = (Logger) LoggerFactory.getLogger("ROOT");
        logger.addAppender(rfAppender);
        logger.addAppender(adbAppender);

    }

    private void createDirectoryIfNeeded(final File file) {
        String path = file.getParent();
        if (!new File(path).exists()) {
            new File(path).mkdirs();
        }
    }

    /**
     * Returns <external files dir>/logs/gpstour.log, or null when getExternalFilesDir reports no
     * storage.
     */
    private File getMainLogPath() {
        File dir = mContext.getExternalFilesDir(null);
        if (dir == null) return null;
        return new File(dir.getAbsolutePath() + "/logs/gpstour.log");
    }

    private String getLogDirectory() {
        File file = getMainLogPath();
        if (file == null) return null;
        return file.getParent();
    }

    /**
     * Lists every file in the log directory, including the rolled zip archives.
     */
    public File[] getLogFiles() {
        String dir = getLogDirectory();
        if (dir == null) return new File[0];
        return new File(dir).listFiles();
    }
}
