package app.ble.command;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the shared protocol constants and parser state.
 */
public class ProtocolBase {

    public volatile boolean heartbeatReceived = false; // 是否收到心跳包



    public String frameHeader = "FAFAA5";

    public String ackHeader = "FAFA";
    public String indexPrefix = "0001";
    public String indexSuffix = "03";
    public String zeroSuffix = "00000000";

    public String framePrefixHex = "FA";
    public String heartBeatCode = "08";

    /**
     * Spaced so it matches the output of bytesToHexString.
     */
    public String headerPattern = "FA FA A5"; //接收到数据包的FAFAA5
    public int dataCount = 0;
    /**
     * The operation code sits at dataOffset (7), and the state and size at dataStartIndex (8, 9),
     * counted from the frame start.
     */
    public int dataOffset = 7;
    public String pendingPayload = "";
    public int dataStartIndex = 8;
    public String successState = "00";  //成功返回值
    public String stateErrorCode = "01";  //失败返回值
    public String onLineCode = "0A";
    public String singleSuccessCode = "07";
    public int fileCount = 0;
    public String maxXyCommand = "0464010000000000";
    public String deviceAttrCommand = "FAFAA5FAD400010100000000000000000000";
    public String deviceAttrCode = "01";
    public String[] deviceAttrSettings = { "FA", "FA", "A5", "DF", "F0", "00","01", "0A", "00", "00", "00", "00", "00","00", "00", "00", "00", "00" };
    public String maxXyCommandHex = "FAFAA5DFF000010A00000000000000000000";
    public String[] fileInfoCommandBytes = { "FA", "FA", "A5", "F5", "90", "00","01", "02", "00", "00", "00", "00", "00","00", "00", "00", "00", "00"};
    public String getFileInfoCode = "02";
    public List<DeviceFileBean> deviceFileBeanList = new ArrayList<>();
    public String emptyPadding = "0000000000000000000000000000";
    public  String getSingleCode = "03";
    public String deleteAllCode = "06";
    public String zeroPayload = "0000";

    public String writeCommandE = "FDFD01F2000000000000";
    public String writeCommandF = "800664000000000000";
    public String writeCommandG = "02B004000000000000";

    public ProtocolBase(){}

    /**
     * 计算给定字节数据的 CRC16 校验和。
     *
     * @param bytes 用于计算 CRC16 校验和的字节数据
     * @return 由字节数据的 CRC16 校验和表示的字符串
     */
    public String crc16Hex(byte[] bytes) {
        // 初始化 CRC16 值
        int crc = 0xFFFF;
        int polynomial = 0xA001; //CRC Poly(多项式标准): A001（CRC16_MODBUS）

        // 循环遍历字节数组，根据 CRC16 算法更新 CRC16 值
        for (int i = 0; i < bytes.length; i++) {
            // Masked so that a byte of 0x80 or more is not sign-extended into the high bits.
            crc ^= bytes[i] & 0xFF;
            for (int j = 0; j < 8; j++) {
                if ((crc & 1) == 1) {
                    crc = (crc >> 1) ^ polynomial;
                } else {
                    crc = crc >> 1;
                }
            }
        }

        // Swaps the bytes so the low byte comes first, always as four hex digits.
        return String.format("%04X", (crc & 0xFF00) >> 8 | (crc & 0x00FF) << 8);

    }

}
