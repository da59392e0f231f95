/*
 * Manages one shared serial port. Callers get the instance from getInstance, set the path and baud
 * rate, register a result callback, and then call startSerialPort. That call opens the port, takes
 * its streams and, only when a callback is set, starts a background reader. The reader collects
 * incoming bytes into a 1024-byte buffer and hands them to the callback as a ComBean, either after
 * a quiet spell or when the last byte is 0D. sendData writes hex text as bytes, and
 * closeSerialPort stops the reader, drops the callback and closes the streams and the port.
 */
package com.selvivo.tzc.dewoserialport.util;

import com.selvivo.tzc.dewoserialport.bean.ComBean;
import com.selvivo.tzc.serialportlib.SerialPort;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidParameterException;
import java.util.List;

public class SerialPortUtil {

    private SerialPort mSerialPort;

    private OutputStream mOutputStream;

    private InputStream mInputStream;

    private ReadThread mReadThread;

    private static SerialPortUtil mInstance;

    //线程休眠毫秒数，读取实体有效（尤其是读取大段数据是接受不全现象有效）
    private Long sleepTime = 40L;

    public Long getSleepTime() {
        return sleepTime;
    }

    /**
     * Becomes true only after the port opens; sendData and closeSerialPort do nothing useful while
     * it is false.
     */
    private boolean isOpen = false;

    public boolean getIsOpen() {
        return isOpen;
    }

    /**
     * These defaults are read only when startSerialPort opens the port, so changing them while it
     * is open has no effect until the port is closed and reopened.
     */
    private String path = "/dev/ttymxc1";
    private int baudrate = 9600;
    private iSerilaPortResult mSerilaPortResult;

    public void setBaudrate(int baudrate) {
        this.baudrate = baudrate;
    }

    public void setPath(String path) {
        // isEmpty counts "" and the literal text "null" as empty, so either value keeps the
        // current path.
        if (!isEmpty(path))
            this.path = path;
    }

    //判断对象是否为空
    private boolean isEmpty(Object obj) {
        // A null argument fails every instanceof test and reaches the last branch, returning true.
        // An array counts as empty only when each element is empty by these same rules, so a
        // zero-length array is empty.
        if (obj instanceof String) { //String类型判空
            return obj == null || ((String) obj).length() == 0 || "null".equals(obj);
        } else if (obj instanceof Object[]) { //数组类型判空
            Object[] temp = (Object[]) obj;
            for (int i = 0; i < temp.length; i++) {
                if (!isEmpty(temp[i])) return false;
            }
            return true;
        } else if (obj instanceof List) { //集合类型判空
            return obj == null || ((List) obj).isEmpty();
        } else {    //其他类型判空
            return obj == null;
        }
    }

    public String getPath() {
        return path;
    }

    private SerialPortUtil() {
    }

    /**
     * 开启串口
     *
     * @param READ_MODE
     * @throws IOException
     * @throws InvalidParameterException
     */
    public void startSerialPort(int READ_MODE)
            throws IOException, InvalidParameterException {
        // Uses the same 40 ms default that the field starts with.
        startSerialPort(READ_MODE, 40L);
    }

    /**
     * 开启串口
     *
     * @param sleepTime 线程休眠毫秒数，读取实体有效（尤其是读取大段数据是接受不全现象有效）
     * @param READ_MODE
     * @throws IOException
     * @throws InvalidParameterException
     */
    public void startSerialPort(int READ_MODE, Long sleepTime)
            throws IOException, InvalidParameterException {
        // A second call while the port exists does nothing, so a new read mode or sleep time takes
        // effect only after closeSerialPort.
        if (mSerialPort == null) {
            mSerialPort = new SerialPort(new File(path), baudrate, 0);
            mOutputStream = mSerialPort.getOutputStream();
            mInputStream = mSerialPort.getInputStream();
        /* 创建接收线程 */
            if (mSerilaPortResult != null) {
                // The read mode and sleep time are stored only when a reader is started; without a
                // callback the port is opened for writing only.
                readMode = READ_MODE;
                this.sleepTime = sleepTime;
                mReadThread = new ReadThread();
                mReadThread.start();
            }
            isOpen = true;
        }
    }

    public void setSerilaPortResult(iSerilaPortResult mSerilaPortResult) {
        this.mSerilaPortResult = mSerilaPortResult;
    }

    /**
     * Creates the instance lazily on the first call and returns that same instance afterwards.
     */
    public static SerialPortUtil getInstance() {
        if (mInstance == null) {
            mInstance = new SerialPortUtil();
        }
        return mInstance;
    }

    public void closeSerialPort() throws Exception {
        if (mInstance != null && isOpen) {
            isOpen = false;
            if (mReadThread != null) {
                // The reader is interrupted before the streams close, so it leaves through its
                // interrupt or exception path rather than reading a closed stream.
                mReadThread.interrupt();
                mReadThread = null;
            }
            if (mSerilaPortResult != null) {
                // The callback is dropped, so setSerilaPortResult must be called again before the
                // next startSerialPort, or no reader will start.
                mSerilaPortResult = null;
            }
            if (mOutputStream != null) {
                mOutputStream.close();
            }
            if (mInputStream != null) {
                mInputStream.close();
            }
            if (mSerialPort != null) {
                mSerialPort.close();
                mSerialPort = null;
            }
        }
    }

    /**
     * 发送数据
     *
     * @param writeBytes 要写入串口的数据
     * @return true||false
     */
    private boolean sendData(String writeBytes) {
        boolean result = true;
        if (mInstance != null && isOpen) {
            // The text is converted with MyFunc.HexToByteArr. The method returns false when the
            // port is closed, there is no output stream, or the write throws.
            byte[] mBuffer = MyFunc.HexToByteArr(writeBytes);
            try {
                if (mOutputStream != null) {
                    mOutputStream.write(mBuffer);
                } else {
                    result = false;
                }
            } catch (IOException e) {
                e.printStackTrace();
                result = false;
            }
        } else {
            result = false;
        }
        return result;
    }

    /**
     * 开启扫码
     */
    public boolean sendScanStart() {
        return sendData("1a540d");
    }

    /**
     * 停止扫码
     */
    public boolean sendScanStop() {
        return sendData("1A550D");
    }

    /***
     * 主动返回结果的模式（有些板卡返回不稳定某段时间返回一次或 无数据 接受结束标志 两种模式）
     */
    public static final int READ_SLEEP_MODE = 0;    //休眠等待模式（不稳定某段时间返回一次）
    public static final int READ_END_0D_MODE = 1;   //接受结束标志模式（数据尾带结束标志 0D 的）
    private int readMode;

    /**
     * Data is delivered only on the second empty poll in a row after bytes arrive. For example,
     * poll one reads data and clears isOldstart; poll two finds nothing and sets isOldstart; poll
     * three finds nothing and delivers.
     */
    private class ReadThread extends Thread {
        private boolean isOldstart = false;
        private byte[] read = new byte[1024];
        private int readSize = 0;

        /**
         * After the callback, a new array is created instead of clearing the old one, so the array
         * passed to ComBean is not overwritten by later reads.
         */
        private void resultData() {
            ComBean ComRecData = new ComBean(path, read, readSize);
            //回调监听
            if (mSerilaPortResult != null) {
                mSerilaPortResult.SerilaPortResult(ComRecData);
            }
            readSize = 0;
            read = new byte[1024];
        }

        @Override
        public void run() {
            super.run();
            while (!isInterrupted()) {
                try {
                    if (mInputStream == null) {
                        return;
                    }
                    if (mInputStream.available() > 0) {
                        byte[] buffer = new byte[1024];
                        int size = mInputStream.read(buffer);
                        if (size > 0) {
                            for (int i = 0; i < size; i++) {
                                // Bytes past 1024 are dropped. For example, with readSize 1000 and
                                // size 100, only 24 bytes are copied and readSize is clamped to
                                // 1024.
                                if (readSize + i >= 1024) break;
                                read[readSize + i] = buffer[i];
                            }
                            readSize += size;
                            if (readSize >= 1024) readSize = 1024;
                        }
                        isOldstart = false;
                    } else {
                        if (readSize > 0 && isOldstart) {
                            if (readMode == READ_SLEEP_MODE) {  //休眠等待模式数据处理
                                resultData();
                            } else if (readMode == READ_END_0D_MODE) {
                                //接受结束标志模式数据处理
                                if ("0D".equals(MyFunc.Byte2Hex(read[readSize - 1]))) {
                                    // The trailing 0D is left out of the reported size, though it
                                    // stays in the array.
                                    readSize--;
                                    resultData();
                                } else if (readSize == 1024) {
                                    // A full buffer without 0D is handed on whole.
                                    resultData();
                                }
                            }
                        }
                        isOldstart = true;
                    }
                    try {
                        if (readMode == READ_SLEEP_MODE) {  //休眠等待模式 等待时间选择
                            // With the default 40 ms this sleeps (long)(40 * 0.5) = 20 ms between
                            // polls.
                            Thread.sleep((long) (sleepTime * 0.5));
                        } else if (readMode == READ_END_0D_MODE) {  //接受结束标志模式 等待时间选择
                            Thread.sleep(20);
                        }
                    } catch (InterruptedException e) {
                        // An interrupt during sleep, as sent by closeSerialPort, ends the thread
                        // here; an interrupt at any other time is caught by the loop condition.
                        e.printStackTrace();
                        return;
                    }
                } catch (Throwable e) {
                    // Any other error, such as a read on a closed stream, also ends the thread.
                    e.printStackTrace();
                    return;
                }
            }
        }
    }

    /**
     * The callback runs on the reader thread, not on the thread that opened the port.
     */
    public interface iSerilaPortResult {
        void SerilaPortResult(ComBean ComRecData);
    }
}
