/*
 * Reassembles frames that start with FA FA A5 from received packets, even when one frame is split
 * across two packets, and reacts to each frame's op code, state and size in inspectCommand. Flags
 * set there route later packets: deviceAttrReceived sends the next one to handleMaxXyFlag, which
 * queues a file-info request, and fileInfoExpected or inFileData send headerless packets through
 * scanFrames to collectFileEntry, which fills deviceFileBeanList with one entry per file.
 * requestSingleFileInfo then writes a two-frame request for one stored index. The parse state
 * lives in fields here and in ProtocolBase and is updated by each parseReceivedData call in turn.
 */
package app.ble.command;

import androidx.annotation.NonNull;

import app.util.ByteUtils;
import app.ble.log.AppLog;
import com.ugee.pentabletinterfacelibrary.pool.ThreadPoolUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public abstract class  FileTransferProtocol extends  ProtocolBase{

    public abstract void reportStatus(int status);
    public abstract void onSingleFileSuccess();
    /**
     * Receives both the bytes found in front of a header and the 8-byte record built by
     * handleMaxXyFlag.
     */
    public abstract void handlePayload(byte[] data);
    public abstract int getDataLogicCount();
    public abstract void reportMessage(String message);
    // 获取单个文件信息
    public void requestSingleFileInfo(int index){

        // Runs on a cached pool thread, so the caller returns before the frames are built or
        // written.
        ThreadPoolUtils.getInstanceCachedThread().execute(new Thread(){
            @Override
            public void run() {
                super.run();
                // fileInfoPending and the millisecond timestamp are set before the request is
                // built, even when nothing ends up being written.
                fileInfoPending = true;
                lastTimestamp  = System.currentTimeMillis();
                try {

                    // buildIndexFileInfo returns either two frames or none; none comes back for an
                    // unknown index or one already requested, so a repeated call for the same
                    // index writes nothing.
                    List<byte[]> dataList = buildIndexFileInfo(index,1);
                    if (dataList.size()>1){
                        // The command frame goes out first, then the frame that carries the index
                        // bytes.
                        writeFrame(dataList.get(0));
                        writeFrame(dataList.get(1));
                        AppLog.getInstance().info(ByteUtils.bytesToHexString(dataList.get(0)));
                        AppLog.getInstance().info(ByteUtils.bytesToHexString(dataList.get(1)));
                        AppLog.getInstance().debug("Get single file information! 获取单个文件信息。");
                    }


                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }



    /**
     * Every outgoing frame in this class is sent through this, from the parsing thread or from a
     * pool thread.
     */
    public abstract boolean writeFrame(byte[] data);

    /**
     * 核心 处理接收到的设备数据
     *
     * @param bytes 接收到的数据
     * @return true 有可能可以正常解析的 false 无法继续解析的
     */
    public  synchronized boolean parseReceivedData(@NonNull byte[] bytes) {

        String valueString = ByteUtils.bytesToHexString(bytes);

        AppLog.getInstance().debug("base : " + valueString + ",getMaxXyFlag : " + deviceAttrReceived);


        // While set, the whole packet is the device-attribute payload that follows an 01 response,
        // and none of the frame parsing below runs for it.
        if (deviceAttrReceived) {
            // 处理获取的XY
            handleMaxXyFlag(bytes);
            return true;
        }

        if (fileInfoExpected || inFileData) {
            // A headerless packet while a file list is expected holds only list bytes.
            if (!Objects.requireNonNull(valueString).contains(headerPattern)) {

                if (fileInfoExpected && !inFileData) {
                    // 文件个数取低16位
                    fileCount = (short) (ByteUtils.bytesToLong(bytes) & 0xFFFF);
                    AppLog.getInstance().info("fileNum : " + fileCount);
                    // 跳过前两个字节后收集文件信息
                    scanFrames(bytes, true);
                    // Later headerless packets are then scanned from byte 0; collectFileEntry
                    // clears this flag once the list is one entry short of fileCount.
                    inFileData = true;
                } else {
                    // 从第一个字节开始收集文件信息
                    scanFrames(bytes, false);
                }

                // Cleared on every headerless packet, so only the first one after the file-info
                // response is read as starting with the count.
                fileInfoExpected = false;
                return true;

            } else {
                // 数据包含帧头时逐字节收集文件信息
                int bSize = bytes.length;
                // Collects every non-FA byte and any FA byte with non-FA bytes on both sides; the
                // first FA that touches another FA, the start of the FA FA A5 header, ends
                // collection, and the header is then parsed below. An FA at the very first or last
                // position is passed over without stopping.
                for (int i = 0; i < bSize; i++) {
                    if (!ByteUtils.byteToHex(bytes[i]).contains(framePrefixHex)) {
                        collectFileEntry(bytes, i);
                    } else if (i - 1 >= 0 && i + 1 < bSize) {
                        if (!ByteUtils.byteToHex(bytes[i - 1]).contains(framePrefixHex)
                                && !ByteUtils.byteToHex(bytes[i + 1]).contains(framePrefixHex)) {
                            collectFileEntry(bytes, i);
                        } else if (valueString.contains(headerPattern)) {
                            if (!ByteUtils.byteToHex(bytes[i + 1]).contains(framePrefixHex)) {
                                collectFileEntry(bytes, i);
                            }
                            break;
                        }
                    }
                }
            }
        }


        // 收到数据FA开头
        if (Objects.requireNonNull(valueString).contains(headerPattern) || awaitingCount || awaitingPayload) {
            // Entered for a header packet or for the packet that continues a frame split by the
            // previous call; count stays 0 unless the first-packet branch sets it.
            int count = 0;
            String operationCode;
            String state;
            String payLoadSize;

            // A skipNextData left set by an earlier packet puts the parser back into file mode
            // before this packet is read.
            if (skipNextData) {
                inFileData = true;
            }


            // Continues a frame whose first dataCount bytes ended the previous packet, so its
            // offset-7 byte sits at index 7 - dataCount here; e.g. dataCount 4 puts op code, state
            // and size at indices 3, 4 and 5.
            if (awaitingCount && awaitingPayload && !valueString.contains(headerPattern)) {
                // 上一个有数据
                operationCode = ByteUtils.byteToHex(bytes[dataOffset - dataCount]);
                state = ByteUtils.byteToHex(bytes[dataOffset - dataCount + 1]);
                payLoadSize = ByteUtils.byteToHex(bytes[dataOffset - dataCount + 2]);

                // 0 上一个有数据 后一个有数据
                if (valueString.contains(framePrefixHex)) {
                    int bSize = bytes.length;
                    for (int i = 0; i < bSize; i++) {
                        String stringData = ByteUtils.byteToHex(bytes[i]);
                        AppLog.getInstance().debug("0 stringData : " + stringData);
                        // Only an FA within the first 11 bytes is taken as the next frame's start;
                        // the tail from it goes to handlePayload, or to scanFrames while a file
                        // list is in progress.
                        if (stringData.contains(framePrefixHex) && i < 11) {
                            byte[] bytes2 = new byte[bytes.length - i];
                            System.arraycopy(bytes, i, bytes2, 0, bytes.length - i);
                            if (!inFileData) {
                                handlePayload(bytes2);

                            } else {
                                scanFrames(bytes2, false);
                                skipNextData = true;
                            }

                            break;
                        }

                        //添加文件数据传输
                        if (inFileData && stringData.contains(framePrefixHex)) {

                            byte[] bytes2 = new byte[dataCount];
                            System.arraycopy(bytes, bytes.length - dataCount, bytes2, 0, dataCount);
                            scanFrames(bytes2, false);

                        }
                    }
                }
                // Both awaiting flags and pendingPayload are cleared so the next packet is parsed
                // as a fresh one.
                pendingPayload = "";
                awaitingCount = false;
                awaitingPayload = false;
            } else if ((awaitingCount && !pendingPayload.equals("")) && !valueString.contains(headerPattern)) {
                // 上一个有数据
                operationCode = pendingPayload;
                // The previous packet ended exactly on this frame's op code, kept in
                // pendingPayload, so state and size are this packet's first two bytes.
                state = ByteUtils.byteToHex(bytes[0]);
                payLoadSize = ByteUtils.byteToHex(bytes[1]);

                // 1 上一个有数据 后一个有数据
                if (valueString.contains(framePrefixHex)) {
                    int bSize = bytes.length;
                    for (int i = 0; i < bSize; i++) {
                        String stringData = ByteUtils.byteToHex(bytes[i]);
                        AppLog.getInstance().debug("1 stringData : " + stringData);
                        // Unlike the branch above, an FA at any index starts the tail.
                        if (stringData.contains(framePrefixHex)) {
                            byte[] bytes2 = new byte[bytes.length - i];
                            System.arraycopy(bytes, i, bytes2, 0, bytes.length - i);
                            if (!inFileData) {
                                handlePayload(bytes2);

                            } else {
                                scanFrames(bytes2, false);
                                skipNextData = true;
                            }
                            break;
                        }

                    }
                }
                pendingPayload = "";
                awaitingCount = false;
                awaitingPayload = false;
            } else if (!awaitingCount && !awaitingPayload && valueString.contains(headerPattern)) {
                // 第一次判断  第一行数据
                pendingPayload = "";
                boolean isEnd = false;
                int dataLogicCount = 0;//有效命令的字节数 合逻辑的byte
                int bSize = bytes.length;

                // dataLogicCount ends as the index of the first FA byte, the number of bytes
                // before the header; the increments in the else branch are overwritten by that
                // assignment.
                for (int i = 0; i < bSize; i++) {
                    String stringData = ByteUtils.byteToHex(bytes[i]);
                    AppLog.getInstance().debug("2 stringData : " + stringData);
                    if (stringData.contains(framePrefixHex)) {
                        dataLogicCount = i;
                        isEnd = true;
                        AppLog.getInstance().info("inspectCommand count : " + dataLogicCount);
                        break;
                    } else {
                        dataLogicCount++;
                    }
                }
                // 未找到FA时按0处理
                if (!isEnd) {
                    dataLogicCount = 0;
                }

                // 逻辑数据长度
                if (dataLogicCount > 0 && dataLogicCount < 20) {
                    // One to 19 bytes in front of the header form their own record for
                    // handlePayload; during a file list they are dropped and skipNextData is set
                    // instead.
                    if (!inFileData) {
                        byte[] bytes2 = new byte[dataLogicCount];
                        System.arraycopy(bytes, 0, bytes2, 0, dataLogicCount);
                        handlePayload(bytes2);
                    } else {
                        skipNextData = true;
                    }

                    // A header starting at byte 12 or later cannot fit its fields: in a 20-byte
                    // packet a start at 12 puts the op code at index 19, the last byte, with state
                    // and size in the next packet, and a later start pushes the op code over as
                    // well.
                    if (dataLogicCount > 11) {
                        awaitingCount = true;
                        if (dataLogicCount > 12) {
                            // 具有后续数据
                            pendingPayload = "";
                            inFileData = false;
                            // dataCount is how many of the frame's bytes this packet holds; e.g. a
                            // 20-byte packet with the header at 14 gives 6, and the next call
                            // reads the op code at index 1.
                            dataCount = bytes.length - dataLogicCount;
                            if (dataCount > 7) {
                                AppLog.getInstance().info("count>" + 12 + " logic error --> dataLogicCount ：" + getDataLogicCount());
                            }
                            awaitingPayload = true;
                        } else {
                            // 没有后续数据
                            awaitingPayload = false;
                            // Exactly 12 bytes before the header: the op code is byte 7 + 12 = 19,
                            // so the packet must hold at least 20 bytes, and it is kept as hex for
                            // the next call.
                            pendingPayload = ByteUtils.byteToHex(bytes[dataOffset + dataLogicCount]);
                        }

                        // Returns before inspectCommand; the frame is inspected when its remaining
                        // fields arrive.
                        return true;
                    }

                }

                // The guard keeps the operation-code, state and size reads in range.
                if (dataStartIndex + dataLogicCount + 1 > bytes.length - 1) {
                    reportMessage("data error!");
                    return true;
                } else {
                    // Fields sit at fixed offsets from the header start, op code at 7, state at 8
                    // and size at 9; e.g. a header at byte 3 gives indices 10, 11 and 12.
                    operationCode = ByteUtils.byteToHex(bytes[dataOffset + dataLogicCount]);
                    state = ByteUtils.byteToHex(bytes[dataStartIndex + dataLogicCount]);
                    payLoadSize = ByteUtils.byteToHex(bytes[dataStartIndex + dataLogicCount + 1]);
                }
                count = dataLogicCount;


            } else {


                // Reached, for instance, when a header packet arrives while a split frame is still
                // awaited; fields are read as if the header began at byte 0, and the awaiting
                // flags are left as they are.
                AppLog.getInstance().info("is else");
                operationCode = ByteUtils.byteToHex(bytes[dataOffset + count]);
                state = ByteUtils.byteToHex(bytes[dataStartIndex + count]);
                payLoadSize = ByteUtils.byteToHex(bytes[dataStartIndex + count + 1]);
            }

            AppLog.getInstance().info("count : " + count + ",dataCount ：" + dataCount);

            // inspectCommand returns true on every path, so this call always reports the packet as
            // parseable.
            return inspectCommand(operationCode, state, payLoadSize, valueString);


        }

        // Reached only for a packet without a header while no split frame, file list or attribute
        // payload is pending.
        return false;

    }


    /**
     * 检验命令
     *
     * @return true 有可能可以正常解析的 false 无法继续解析的
     */
    public final boolean inspectCommand(String OperationCode, String state, String payLoadSize, String valueString) {
        AppLog.getInstance().debug("isDataLogicInterceptFlag inspectCommand OperationCode : " + OperationCode + ",state : " + state);
        AppLog.getInstance().info("isDataLogicInterceptFlag inspectCommand payLoadSize : " + payLoadSize);
        reportMessage("OperationCode : " + OperationCode + ",state : " + state + "payLoadSize : " + payLoadSize);
        // 满足发送命令
        if (state.contains(successState)) {
            // Before any heartbeat, a packet holding the maxXyCommandHex frame is consumed here
            // and no op code is dispatched.
            if (matchStartCommand(valueString)) {
                return true;
            }

            // The first code in the order below that the received op code contains wins. This one
            // makes parseReceivedData pass the next packet whole to handleMaxXyFlag.
            if (OperationCode.contains(deviceAttrCode)) {
                // 获取设备属性
                AppLog.getInstance().info("command deviceAttrResponse");
                deviceAttrReceived = true;
                return true;
            }


            if (OperationCode.contains(getFileInfoCode)) {
                // 获取文件信息
                AppLog.getInstance().info("command getFileInformationResponse");
                // Not armed while a file list is being read or skipped, so a file-info response
                // arriving then does not restart the count read.
                if (!skipNextData && !inFileData) {
                    fileInfoExpected = true;
                }
                return true;
            }


            if (OperationCode.contains(getSingleCode)) {
                // 获取单个文件信息
                AppLog.getInstance().info("command getSingleFileInformationResponse");
                return true;
            }


            if (OperationCode.contains(heartBeatCode)) {
                // 收到心跳包
                heartbeatReceived = true;
                // 设置设备属性
                byte[] data = ByteUtils.hexStringsToBytes(deviceAttrSettings);

                // Replies with the deviceAttrSettings frame, whose bytes match maxXyCommandHex;
                // heartbeatReceived, set just above, also switches matchStartCommand off.
                writeFrame(data);

                AppLog.getInstance().info("command heartBeat");

                return true;
            }


            if (OperationCode.contains(onLineCode)) {
                AppLog.getInstance().info("command onLine callback");
                reportStatus(0);
                reportStatus(18);

                return true;
            }


            if (OperationCode.contains(singleSuccessCode)) {
                AppLog.getInstance().info("command singleFileSuccess");
                onSingleFileSuccess();
                return true;
            }


            if (OperationCode.contains(deleteAllCode)) {
                // 删除所有文件
                AppLog.getInstance().info("command deleteAllFileResponse");

                return true;
            }
        } else if (state.contains(stateErrorCode)) {
            // A non-00 state never reaches the op-code checks; it is only logged, and the method
            // still returns true.
            AppLog.getInstance().info("command stateError!! dataLogicCount ：" + getDataLogicCount());
        } else {
            AppLog.getInstance().info("command error!! dataLogicCount ：" + getDataLogicCount());
        }

        return true;
    }



    /**
     * 扫描数据帧并将其添加到文件项列表中。
     *
     * @param bytes 数据数组
     * @param shouldSkip 为 true 时跳过前两个字节
     */
    public final void scanFrames(@NonNull byte[] bytes, boolean shouldSkip) {
        // Skipping two bytes drops the file-count field at the start of the first list packet.
        int startIdx = shouldSkip ? 2 : 0;
        int maxIdx = bytes.length;
        for (int i = startIdx; i < maxIdx; i++) {
            // With skipNextData set, each FA byte leads to scanFrameAt at index 0 of the tail
            // copied from it; that byte is FA with nothing before it, so scanFrameAt returns at
            // once and nothing from the packet is stored.
            if (skipNextData ) {
                String stringData = ByteUtils.byteToHex(bytes[i]);
                if (stringData.contains(framePrefixHex) ) {
                    // 在当前索引处扫描帧
                    byte[] bytes2 = new byte[bytes.length - i];
                    System.arraycopy(bytes, i, bytes2, 0, bytes.length - i);
                    scanFrameAt(bytes2, 0, bytes.length - i);
                }
            } else {
                // 在当前索引处扫描帧
                scanFrameAt(bytes, i, maxIdx);
            }

        }
        // 重置 skipNextData 标志
        skipNextData = false;
    }

    /**
     * 在给定索引处扫描帧并将其添加到文件项列表中。
     *
     * @param bytes 数据数组
     * @param i 当前索引
     * @param maxIdx 数组长度
     */
    public final void scanFrameAt(@NonNull byte[] bytes, int i, int maxIdx) {
        String stringData = ByteUtils.byteToHex(bytes[i]);
        if (!stringData.contains(framePrefixHex)) {
            // 将文件项信息添加到列表中
            collectFileEntry(bytes, i);
            return;
        }
        // An FA at either end of the range is dropped, since both of its neighbours cannot be
        // checked.
        if (i - 1 < 0 || i + 1 >= maxIdx) {
            return;
        }

        String prevStringData = ByteUtils.byteToHex(bytes[i - 1]);

        String nextStringData = ByteUtils.byteToHex(bytes[i + 1]);
        // An FA touching another FA is taken as part of a header and dropped.
        if (prevStringData.contains(framePrefixHex) || nextStringData.contains(framePrefixHex)) {
            return;
        }

        // 如果当前索引前后的字节中没有一个包含前缀，则将文件项信息添加到列表中
        collectFileEntry(bytes, i);
    }


    /**
     * Assembles entries one byte per call: four size bytes, then two index bytes, then one
     * DeviceFileBean; e.g. twelve bytes yield two entries. Nothing is stored once
     * deviceFileBeanList already holds fileCount entries, so a fileCount of zero stores nothing.
     */
    public final void collectFileEntry(@NonNull byte[] bytes, int index) {
        // Add the file entry
        if (deviceFileBeanList.size() >= fileCount) {
            return;
        }


        if (fileSizeByteIndex < fileSizeBytes.length) {
            fileSizeBytes[fileSizeByteIndex] = bytes[index];
            fileSizeByteIndex++;

            // Index bytes are counted from 0 again only here, once all four size bytes are in.
            if (fileSizeByteIndex == fileSizeBytes.length) {
                // 开始收集索引字节
                indexByteIndex = 0;
                AppLog.getInstance().debug("byteFileSize : " + ByteUtils.bytesToHexString(fileSizeBytes));
            }
        } else if (indexByteIndex < indexBytes.length) {
            indexBytes[indexByteIndex] = bytes[index];
            indexByteIndex++;

            if (indexByteIndex == indexBytes.length) {
                // 使用文件名大小和文件索引创建文件数据对象
                DeviceFileBean deviceFileBean = new DeviceFileBean();
                deviceFileBean.validatePayload(fileSizeBytes);
                // Only the index bytes become the bean's data; valid starts false so
                // buildIndexFileInfo accepts one request for this index.
                deviceFileBean.setData(indexBytes);
                deviceFileBean.setValid(false);
                deviceFileBeanList.add(deviceFileBean);
                AppLog.getInstance().debug("byteIndexes : " + ByteUtils.bytesToHexString(indexBytes));
                // Fresh arrays are needed because the bean keeps a reference to indexBytes;
                // refilling the old array would change the stored entry.
                fileSizeBytes = new byte[4];
                indexBytes = new byte[2];
                // 如果文件项数等于文件数减一，则停止接收文件数据
                if (deviceFileBeanList.size() == fileCount - 1) {
                    if (bytes.length - index > 16) {
                        // 获取文件数据错误
                        reportMessage("Error acquiring the total number of files !!!");
                    }
                    inFileData = false;

                }
                AppLog.getInstance().debug("deviceFileBeanList.size() ：" + deviceFileBeanList.size() + ",fileNum+2 : " + (fileCount + 2));
                // 重置计数器
                fileSizeByteIndex = 0;
            }
        } else {
            AppLog.getInstance().info("error getFileInformationResponse!! --> dataLogicCount ：" + getDataLogicCount());
        }
    }


    /**
     * 匹配开始命令。
     *
     * @param valueString 数组的 String 值
     * @return 如果命令匹配成功，则返回 true，否则返回 false
     */
    public final boolean matchStartCommand(String valueString) {

        if (!heartbeatReceived) {
            // Spaces are stripped from both sides so the spaced hex of the packet can match the
            // unspaced command anywhere in it; success sets heartbeatReceived, so this matches at
            // most once.
            String strOne = maxXyCommandHex.replaceAll(" ", "");
            String strTwo = valueString.replaceAll(" ", "");
            AppLog.getInstance().debug("getMaxCommendLogic isFaOrFdFlag client return strOne :" + strOne + ",strTwo :" + strTwo + "," + strTwo.contains(strOne) + ",isFaOrFdFlag ：" + heartbeatReceived);
            if ((strTwo.contains(strOne))) {
                heartbeatReceived = true;
                return true;
            }

        }
        return false;
    }



    // 发送到设备
    public final void sendFileInfoRequest() {
        // 获取文件信息
        byte[] data = ByteUtils.hexStringsToBytes(fileInfoCommandBytes);
        // Called from handleMaxXyFlag's pool thread; the device's 02 response then arms
        // fileInfoExpected in inspectCommand.
        writeFrame(data);
        AppLog.getInstance().debug("Get file information! 获取文件信息。");
    }

    /**
     * 处理最大 X 和 Y 值标志。
     *
     * @param bytes 数据数组
     */
    public final void handleMaxXyFlag(@NonNull byte[] bytes) {

        // The record is 8 bytes: fixed 2 and 100, then up to six non-FA bytes from indices 12 to
        // 19 of the packet; FA bytes there are skipped, so later bytes shift forward and unfilled
        // slots stay 0.
        byte[] bytes2 = new byte[8];

        int j = 2;

        bytes2[0] = 2;
        bytes2[1] = 100;
        // 取第12到19个字节中不含FA的数据
        int bSize = bytes.length;
        for (int i = 0; i < bSize && j < bytes2.length; i++) {
            if (i >= 12 && i <= 19) {
                String hex = ByteUtils.byteToHex(bytes[i]);
                if (!hex.contains(framePrefixHex)) {
                    bytes2[j] = bytes[i];
                    j++;
                } else {
                    AppLog.getInstance().info("hex : " + hex);
                }
            }
        }
        String maxStr = ByteUtils.bytesToHexString(bytes2);
        // Checks the fourth copied byte; a zero there drops the record, but the flag is still
        // cleared and the file-info request still sent.
        if (bytes2[5] != 0) {
            //save
            handlePayload(bytes2);
            AppLog.getInstance().debug("byteMax maxStr : " + maxStr);
        } else {
            AppLog.getInstance().info("error maxStr : " + maxStr + ",dataLogicCount ：" + getDataLogicCount());
        }
        deviceAttrReceived = false;
        ThreadPoolUtils.getInstanceCachedThread().execute(new Thread(){
            @Override
            public void run() {
                super.run();
                try {
                    // 获取最大命令后重新发送获取文件信息
                    sendFileInfoRequest();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

    }

    /**
     * writeByteCount is not used. The index matches a file's two index bytes as a whole.
     */
    public final List<byte[]> buildIndexFileInfo(int index, int writeByteCount) {
        List<byte[]> dataBytes = new ArrayList<>();
        byte[] pdBytesIndex = null;
        // E.g. index 10 gives 000A, which is compared with each bean's index bytes printed as hex
        // with spaces removed.
        String indexFileStr = String.format("%04X", index);
        AppLog.getInstance().info("getIndexFileInformation indexFileStr : " + indexFileStr + ",indexFile : " + index);
        int size = deviceFileBeanList.size();
        for (int i = 0; i < size; i++) {
            if (Objects.requireNonNull(ByteUtils.bytesToHexString(deviceFileBeanList.get(i).getData()))
                    .replaceAll(" ", "").equals(indexFileStr)) {
                // An index already requested returns an empty list at once, without the
                // getSingleFile error message; otherwise the entry is marked so the next request
                // for it comes back empty.
                if (deviceFileBeanList.get(i).isValid()) {
                    return new ArrayList<>();
                }
                pdBytesIndex = deviceFileBeanList.get(i).getData();
                deviceFileBeanList.get(i).setValid(true);
            }
        }

        if (pdBytesIndex != null && pdBytesIndex.length > 0) {
            String byteIndexes = ByteUtils.bytesToHexString(pdBytesIndex).replaceAll(" ", "");
            AppLog.getInstance().info("byteIndexes : " + byteIndexes);
            // The first frame is header, CRC and a body whose op byte at offset 7 is 03; the CRC
            // covers that body followed by the index bytes and a zero byte, while the index bytes
            // themselves go in the second frame after ackHeader, padded with 14 zero bytes.
            String bodyData = indexPrefix + indexSuffix + successState + indexSuffix + "0100" + zeroSuffix + "0000";
            String createCrcData = bodyData + byteIndexes + "00";
            String crcData = crc16Hex(Objects.requireNonNull(ByteUtils.hexStringToBytes(createCrcData)));
            AppLog.getInstance().debug("createCrcData : " + createCrcData + ",CRC : " + crcData);
            String commandMain = frameHeader + crcData + bodyData;
            AppLog.getInstance().debug("commandMain : " + commandMain + ",commandMain.length()/2 : " + commandMain.length() / 2);
            dataBytes.add(ByteUtils.hexStringToBytes(commandMain));
            dataBytes.add(ByteUtils.hexStringToBytes(ackHeader + byteIndexes + emptyPadding));

        }
        if (dataBytes.size() == 0) {
            reportMessage("getSingleFile error!");
        }

        return dataBytes;
    }

    /**
     * Static, so the BLE mode flag is shared by every instance, even though the setter is an
     * instance method.
     */
    public static boolean bleMode = false; // 默认为Classic模式

    // 获取是否BLE模式
    public boolean isBleMode() {
        return bleMode;
    }

    // 设置是否BLE模式
    public void setBleMode(boolean bleMode) {
        this.bleMode = bleMode;
    }


    /**
     * Set by inspectCommand on an 01 response and cleared by handleMaxXyFlag after it consumes the
     * following packet.
     */
    public boolean deviceAttrReceived = false;

    /**
     * Set by requestSingleFileInfo when a single-file request starts, with its start time in
     * milliseconds.
     */
    public boolean fileInfoPending;
    public long lastTimestamp ;
    // 标志是否期望接收文件信息
    public boolean fileInfoExpected = false;
    // 临时变量，用于存储文件大小字节
    public byte[] fileSizeBytes = new byte[4];
    // 数据的字节索引
    public int fileSizeByteIndex = 0;
    // 临时变量，用于存储索引字节
    public byte[] indexBytes = new byte[2];
    // 标志是否正在接收文件数据
    public boolean inFileData = false;
    // 标志是否跳过下一组数据
    public boolean skipNextData = false;
    // 数据的字节索引
    public int indexByteIndex = 0;
    // 标志是否正在等待数据计数
    public boolean awaitingCount = false;
    // 标志是否正在等待数据有效负载
    public boolean awaitingPayload = false;
    public boolean framesRotated = false;

}
