/* Stand-in for the Kingdee Cosmic platform: Log. Writes to stderr; level from system property
   kd.log.level (debug, info, warn, error, off; default info). */
package kd.bos.logging;

import java.time.LocalTime;

public class Log {
    private static final String[] LEVELS = {"DEBUG", "INFO", "WARN", "ERROR", "OFF"};
    private final String name;

    public Log(String name) {
        this.name = name;
    }

    private static int threshold() {
        String lv = System.getProperty("kd.log.level", "info").toUpperCase();
        for (int i = 0; i < LEVELS.length; i++) {
            if (LEVELS[i].equals(lv)) {
                return i;
            }
        }
        return 1;
    }

    private void write(int level, String msg, Object[] args) {
        if (level < threshold()) {
            return;
        }
        Throwable t = null;
        if (args != null && args.length > 0 && args[args.length - 1] instanceof Throwable) {
            t = (Throwable) args[args.length - 1];
        }
        StringBuilder sb = new StringBuilder();
        String text = String.valueOf(msg);
        int ai = 0;
        for (int i = 0; i < text.length(); i++) {
            if (args != null && ai < args.length && text.startsWith("{}", i)) {
                sb.append(args[ai++]);
                i++;
            } else {
                sb.append(text.charAt(i));
            }
        }
        String simple = name.substring(name.lastIndexOf('.') + 1);
        System.err.println(LocalTime.now() + " " + LEVELS[level] + " [" + simple + "] " + sb);
        if (t != null && level >= 2) {
            t.printStackTrace(System.err);
        }
    }

    public boolean isDebugEnabled() {
        return threshold() <= 0;
    }

    public boolean isInfoEnabled() {
        return threshold() <= 1;
    }

    public boolean isWarnEnabled() {
        return threshold() <= 2;
    }

    public boolean isErrorEnabled() {
        return threshold() <= 3;
    }

    public void debug(String msg) {
        write(0, msg, null);
    }

    public void debug(String msg, Object... args) {
        write(0, msg, args);
    }

    public void info(String msg) {
        write(1, msg, null);
    }

    public void info(String msg, Object... args) {
        write(1, msg, args);
    }

    public void info(String msg, Throwable t) {
        write(1, msg + " " + t, null);
    }

    public void warn(String msg) {
        write(2, msg, null);
    }

    public void warn(String msg, Object... args) {
        write(2, msg, args);
    }

    public void warn(String msg, Throwable t) {
        write(2, msg, new Object[] {t});
    }

    public void warn(Throwable t) {
        write(2, String.valueOf(t), new Object[] {t});
    }

    public void error(String msg) {
        write(3, msg, null);
    }

    public void error(String msg, Object... args) {
        write(3, msg, args);
    }

    public void error(String msg, Throwable t) {
        write(3, msg, new Object[] {t});
    }

    public void error(Throwable t) {
        write(3, String.valueOf(t), new Object[] {t});
    }
}
