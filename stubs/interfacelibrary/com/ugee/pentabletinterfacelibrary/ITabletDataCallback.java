/*
 * Stand-in for the tablet maker's interface library, which no registry serves: the data callback
 * an app hands to UgBleFactory.connect, with the members the SDK calls.
 */
package com.ugee.pentabletinterfacelibrary;

public interface ITabletDataCallback {
    void tabletConnectTypeCallback(int type);

    void tabletBatteryLevelCallback(String battery);

    void pointDataCallback(byte button, int x, int y, short pressure);

    void hardKeyDataCallback(byte button, int x, int y);

    void tabletMaxAttrCallback(int maxScreenPressure, int maxScreenTiltX, int maxScreenTiltY,
                               int maxScreenPositionX, int maxScreenPositionY);
}
