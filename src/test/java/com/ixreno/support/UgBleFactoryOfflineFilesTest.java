package com.ixreno.support;

import static com.ixreno.support.Events.await;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.app.Application;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import app.ble.command.DeviceFileBean;
import app.ble.gatt2.BleUuids;
import app.util.ByteUtils;
import standin.tablet.PenTablet;

@RunWith(RobolectricTestRunner.class)
public class UgBleFactoryOfflineFilesTest {

    static final String ZEROS = "00000000000000000000";
    static final byte[] HEARTBEAT = bytes("FAFAA50000000008" + "0000" + ZEROS);
    static final byte[] SETTINGS = bytes("FAFAA5DFF000010A0000000000000000" + "0000");
    static final byte[] FILE_INFO_REQUEST = bytes("FAFAA5F59000010200000000000000000000");

    private Application app;
    private final Events events = new Events();
    private PenTablet tablet;

    static byte[] bytes(String hex) {
        return ByteUtils.hexStringToBytes(hex);
    }

    @Before
    public void setUp() {
        app = Events.start();
        Fitpolo.init(app);
        tablet = UgBleFactoryConnectTest.stateOneTablet();
    }

    @After
    public void tearDown() {
        Events.stop();
    }

    private List<byte[]> writes() {
        return tablet.writesTo(BleUuids.serviceFfe0, BleUuids.charUuid00000002);
    }

    private void awaitWrites(int count) throws InterruptedException {
        await(() -> writes().size() == count);
    }

    /**
     * Connects, then sends the heartbeat packets; ends once the SDK has asked for the file information.
     * The max values come in bytes 12 to 19 of a packet, among FA bytes or not.
     */
    private void connectUpToTheFileList(String maxBytes, byte[]... heartbeat) throws InterruptedException {
        UgBleFactory.getInstance().connect(app, tablet.device, events);
        awaitWrites(1);
        tablet.send(heartbeat);
        awaitWrites(2);
        assertArrayEquals(SETTINGS, writes().get(1));
        // The attribute answer, then the packet with the max values.
        tablet.send(bytes("FAFAA50000000001" + "0000" + ZEROS), bytes("000000000000000000000000" + maxBytes));
        await(() -> events.has("max 12 10000 20000 1 8192"));
        awaitWrites(3);
        assertArrayEquals(FILE_INFO_REQUEST, writes().get(2));
        tablet.send(bytes("FAFAA50000000002" + "0000" + ZEROS));
    }

    private List<DeviceFileBean> files() {
        return UgBleFactory.getInstance().bluetoothPresenter.transport.deviceFileBeanList;
    }

    @Test
    public void pagerAsksForOneFileWithItsCrc() throws InterruptedException {
        connectUpToTheFileList("1027204E0020FAFA", HEARTBEAT);
        // Two steps forward before the list is known ask for nothing.
        UgBleFactory.getInstance().nextDevicePager();
        UgBleFactory.getInstance().nextDevicePager();
        await(() -> events.seen.stream().filter("message getSingleFile error!"::equals).count() == 2);
        // Five files in one packet: a count, then 4 size bytes and 2 index bytes each.
        tablet.send(bytes("0500" + "001000000001" + "002000000002" + "003000000081" + "00400000000A" + "005000000110"));
        await(() -> files().size() == 5);

        // CRC16/MODBUS, low byte first, of the body, the index and 00; index 1 is file 0001, not 0110.
        UgBleFactory.getInstance().lastDevicePager();
        awaitWrites(5);
        assertArrayEquals(bytes("FAFAA5" + "7D9B" + "00010300030100000000000000"), writes().get(3));
        assertArrayEquals(bytes("FAFA" + "0001" + "0000000000000000000000000000"), writes().get(4));
        UgBleFactory.getInstance().nextDevicePager();
        awaitWrites(7);
        assertArrayEquals(bytes("FAFAA5" + "7D6B" + "00010300030100000000000000"), writes().get(5));
        UgBleFactory.getInstance().indexDevicePager(0x81);
        awaitWrites(9);
        assertArrayEquals(bytes("FAFAA5" + "1C5B" + "00010300030100000000000000"), writes().get(7));
        assertArrayEquals(bytes("FAFA" + "0081" + "0000000000000000000000000000"), writes().get(8));
        // An index with a letter in its hex.
        UgBleFactory.getInstance().indexDevicePager(10);
        awaitWrites(11);
        assertArrayEquals(bytes("FAFAA5" + "7AAB" + "00010300030100000000000000"), writes().get(9));
        assertArrayEquals(bytes("FAFA" + "000A" + "0000000000000000000000000000"), writes().get(10));

        // A single-file success sends the settings again.
        tablet.send(bytes("FAFAA50000000007" + "0000" + ZEROS));
        awaitWrites(12);
        assertArrayEquals(SETTINGS, writes().get(11));
    }

    @Test
    public void framesAndTheFileListSplitOverTwoPackets() throws InterruptedException {
        // Pen data, then a heartbeat header whose operation code comes in the next packet.
        connectUpToTheFileList("1027204E00200000", bytes("0211E803D0070001" + "0000000000" + "FAFAA500000000"),
                bytes("080000" + ZEROS + "00000000000000"));
        await(() -> events.has("point 17 1000 2000 256"));

        // The second file ends before a header; the packet after that header is skipped, FA and all.
        tablet.send(bytes("0400" + "001000000001" + "00200000"), bytes("0002" + "FAFAA5" + ZEROS + "0000000000"),
                bytes("003000000081" + "00FA00"), bytes("003000000081"));
        await(() -> files().size() == 3);
        assertArrayEquals(bytes("0002"), files().get(1).getData());
        assertArrayEquals(bytes("0081"), files().get(2).getData());
        assertEquals(4, UgBleFactory.getInstance().bluetoothPresenter.transport.fileCount);
    }
}
