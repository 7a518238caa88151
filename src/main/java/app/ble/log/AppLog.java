/*
 * Lazily created shared logger with one synchronized method per level, from error down to verbose;
 * getInstance creates the instance on first call and returns it afterwards.
 */
package app.ble.log;

public class AppLog {

    public static AppLog instance;

    public static AppLog getInstance() {
        if (instance == null){
            instance = new AppLog();
        }
        return instance;
    }

    synchronized public void error(String msg){
    }

    synchronized public void warn(String msg){
    }

    synchronized public void info(String msg){
    }

    synchronized public void debug(String msg){
    }

    synchronized public void verbose(String msg){
    }
}
