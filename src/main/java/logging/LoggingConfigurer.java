/*
 * Replaces the logback configuration with a single encrypted rolling log file in the app's files
 * directory. It gathers device and app identifiers once and bakes them as literal text into the
 * encoder pattern. It then wires that encoder, a fixed-window rolling policy and a size trigger to
 * an EncryptedRollingFileAppender attached to the root logger at DEBUG. Each component receives
 * the logger context and is started before the appender that uses it is started.
 */
package logging;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;

import app.device.DeviceInfo;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.encoder.PatternLayoutEncoder;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.rolling.FixedWindowRollingPolicy;
import ch.qos.logback.core.rolling.RollingFileAppender;
import ch.qos.logback.core.rolling.SizeBasedTriggeringPolicy;
import ch.qos.logback.core.util.FileSize;

import com.teltatec.pingidsdkv2.SecurePreferences;

import java.io.File;

import org.slf4j.LoggerFactory;

public class LoggingConfigurer {
    public static void configure(Context context) {
        LoggerContext loggerContext = (LoggerContext) LoggerFactory.getILoggerFactory();
        // Resetting removes any previously attached appenders, so calling configure again does not
        // duplicate output.
        loggerContext.reset();

        String sdkVersion = "1.7.0";
        String sdkVersionCode = "7268";
        String appVersionRelease = "NA";
        String appVersionBuild = "NA";
        // Dates print as ISO8601 in the America/Denver zone. app_info is a placeholder that is
        // later swapped for the formatted device text.
        String sPattern = "[PingOne] time=\"%date{ISO8601,America/Denver}\" logLevel=\"%p\" %m" +
                "  file=\"%F\" method=\"%M\" line=\"%L\" app_info thread=\"%t\"";
        String deviceId = DeviceInfo.getDeviceId(context);
        String mobileDeviceId = SecurePreferences.getInstance().getMobileDeviceId(context);
        String appId = SecurePreferences.getInstance().getInstalledAppId(context);

        // Any failure here, including a null versionName, is swallowed and the value stays NA.
        try {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            // Parentheses become spaces because the version is wrapped in escaped parentheses in
            // the pattern, where a bare parenthesis would be read as logback grouping. For
            // example, 2.1(5) becomes "2.1 5 ".
            appVersionRelease = pInfo.versionName.replace("(", " ").replace(")", " ");
        } catch (Throwable t) {
        }

        try {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            appVersionBuild = String.valueOf(pInfo.versionCode);
        } catch (Throwable t) {
        }

        String bundleId = context.getPackageName();
        String apiVersion = "2.0";
        String osVersion = Build.VERSION.RELEASE;
        String deviceModel = Build.MODEL;
        String rawDevice = Build.MANUFACTURER;

        // The doubled backslashes leave backslash-escaped parentheses in the final pattern, so
        // logback prints them literally instead of treating them as grouping.
        String format = "deviceFp=\"%s\" mobileDeviceId=\"%s\" appId=\"%s\" " +
                "sdkVersion=\"%s\\(%s\\)\" appVersion=\"%s\\(%s\\)\" " +
                "bundleID=\"%s\"  " +
                "apiVersion=\"%s\", osVersion=\"%s\", model=\"%s\", rawDevice=\"%s\"";
        String appInfo = String.format(format,
                deviceId, mobileDeviceId, appId,
                sdkVersion, sdkVersionCode,
                appVersionRelease, appVersionBuild,
                bundleId,
                apiVersion, osVersion, deviceModel, rawDevice
        );


        PatternLayoutEncoder encoder = new PatternLayoutEncoder();
        encoder.setContext(loggerContext);
        // The identifiers are fixed as text at configure time and are not re-read for later
        // events.
        sPattern = sPattern.replace("app_info", appInfo);
        // %n ends each event with the platform line separator.
        sPattern = sPattern + " %n";
        encoder.setPattern(sPattern);
        encoder.start();

        // Setup FileAppender
        RollingFileAppender<ILoggingEvent> rfAppender = new EncryptedRollingFileAppender<>(context);
        // The appender is the encrypted subclass, so every file it opens is written through the
        // cipher and Base64.
        rfAppender.setName("FILE");
        rfAppender.setContext(loggerContext);
        rfAppender.setAppend(true);
        String filesPath = context.getFilesDir().getAbsolutePath();
        // A separator is added only when missing, which avoids a doubled one in the file path.
        if (!filesPath.endsWith(File.separator)) {
            filesPath += File.separator;
        }
        rfAppender.setFile(filesPath + "pingone.log");

        rfAppender.setEncoder(encoder);

        FixedWindowRollingPolicy rollingPolicy = new FixedWindowRollingPolicy();
        rollingPolicy.setContext(loggerContext);
        // %i is replaced by the window index, giving pingone.1.log and pingone.2.log.
        rollingPolicy.setFileNamePattern(context.getFilesDir().getAbsolutePath() + File.separator + "pingone.%i.log");
        // setParent lets the policy find the active file it renames on rollover.
        rollingPolicy.setParent(rfAppender);
        // With logback's default minimum index of 1, at most two archives are kept besides the
        // active file; the one at index 2 is deleted on the next rollover.
        rollingPolicy.setMaxIndex(2);
        rollingPolicy.start();

        SizeBasedTriggeringPolicy triggeringPolicy = new SizeBasedTriggeringPolicy();
        // The size is checked against the file on disk, so 1 MB counts bytes after encryption and
        // Base64 encoding.
        triggeringPolicy.setMaxFileSize(FileSize.valueOf("1mb"));
        triggeringPolicy.setContext(loggerContext);
        triggeringPolicy.start();

        rfAppender.setRollingPolicy(rollingPolicy);
        rfAppender.setTriggeringPolicy(triggeringPolicy);
        // Started last, after the encoder and both policies have been started.
        rfAppender.start();

        Logger logger = (Logger) LoggerFactory.getLogger(Logger.ROOT_LOGGER_NAME);
        // DEBUG on the root lets events at debug level and above from every logger reach the file.
        logger.setLevel(Level.DEBUG);
        logger.addAppender(rfAppender);
        logger.info("message=\"Logback configured\"");

    }
}
