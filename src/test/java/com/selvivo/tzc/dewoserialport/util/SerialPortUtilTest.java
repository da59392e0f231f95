/*
 * Runs SerialPortUtil against a socat pseudo-terminal pair: the util opens one end by path while
 * the test reads and writes the other end, checking the bytes the scan commands send and the
 * frames the callback gets in the end-mark and idle-gap read modes. Frames are queued so each test
 * can poll with a timeout instead of hanging. Path, baud rate and callback are set afresh for
 * every test, and tearDown always closes the port.
 */
package com.selvivo.tzc.dewoserialport.util;

import com.selvivo.tzc.dewoserialport.bean.ComBean;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

// Each test plays the scanner on the far end of its own socat pseudo-terminal pair.
public class SerialPortUtilTest {

    private final SerialPortUtil serialPort = SerialPortUtil.getInstance();
    /**
     * Filled by the callback; poll with a timeout gives null when no frame came.
     */
    private final BlockingQueue<ComBean> results = new LinkedBlockingQueue<>();
    private File dir;
    private String port;
    private Process socat;
    /**
     * scannerIn reads what the util writes to the port; scanner writes what the util should
     * receive.
     */
    private FileInputStream scannerIn;
    private FileOutputStream scanner;

    @Before
    public void setUp() throws Exception {
        dir = Files.createTempDirectory("pty").toFile();
        port = dir + "/port";
        File far = new File(dir, "scanner");
        // raw,echo=0 passes bytes unchanged and keeps the pty from echoing the util's writes back
        // to it; link= gives each end a fixed path in the temp directory.
        socat = new ProcessBuilder("socat", "pty,raw,echo=0,link=" + port, "pty,raw,echo=0,link=" + far).start();
        long end = System.currentTimeMillis() + 10000;
        // The links may appear only after start returns, so this waits up to ten seconds; if they
        // never appear, opening the streams below throws.
        while (!(far.exists() && new File(port).exists()) && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        scannerIn = new FileInputStream(far);
        scanner = new FileOutputStream(far);
        serialPort.setPath(port);
        serialPort.setBaudrate(115200);
    }

    @After
    public void tearDown() throws Exception {
        // Runs after tests that already closed the port, so a second close must not throw.
        serialPort.closeSerialPort();
        scannerIn.close();
        scanner.close();
        socat.destroy();
        socat.waitFor();
        // File.delete fails on a directory that still holds entries, so it is emptied first.
        for (File file : dir.listFiles()) file.delete();
        dir.delete();
    }

    /**
     * Reads only what available reports, so read never blocks past the ten-second limit; if time
     * runs out, fewer than size bytes come back and the array comparison fails.
     */
    private byte[] readLine(int size) throws Exception {
        byte[] line = new byte[size];
        int got = 0;
        long end = System.currentTimeMillis() + 10000;
        while (got < size && System.currentTimeMillis() < end) {
            if (scannerIn.available() > 0) got += scannerIn.read(line, got, size - got);
            else Thread.sleep(10);
        }
        return Arrays.copyOf(line, got);
    }

    private String text(ComBean bean) {
        return new String(bean.data, StandardCharsets.US_ASCII);
    }

    /**
     * getAllStackTraces lists only live threads, so a read thread that has ended drops out of this
     * count of threads whose class is a nested ReadThread.
     */
    private long readThreads() {
        return Thread.getAllStackTraces().keySet().stream()
                .filter(t -> t.getClass().getName().endsWith("$ReadThread")).count();
    }

    // closeSerialPort must end the read thread, or it would go on reading the next port.
    private void closeAndAwaitReadThreadEnd() throws Exception {
        serialPort.closeSerialPort();
        long end = System.currentTimeMillis() + 10000;
        // Polls every 20 ms and fails after ten seconds instead of waiting forever.
        while (readThreads() > 0) {
            assertTrue("read thread still running", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    @Test
    public void scanStartGetsTheCodeUpToTheEndMark() throws Exception {
        serialPort.setSerilaPortResult(results::add);
        serialPort.startSerialPort(SerialPortUtil.READ_END_0D_MODE);
        assertTrue(serialPort.sendScanStart());
        // sendScanStart writes exactly these three bytes to the port.
        assertArrayEquals(new byte[]{0x1a, 0x54, 0x0d}, readLine(3));
        scanner.write("69012".getBytes(StandardCharsets.US_ASCII));
        Thread.sleep(100); // spaces the pieces so that the first one is seen without its end mark
        scanner.write("34567\r".getBytes(StandardCharsets.US_ASCII));
        // Both pieces come back as one frame without the 0x0d, so the reader joins reads up to the
        // end mark and leaves the mark out.
        ComBean bean = results.poll(10, TimeUnit.SECONDS);
        assertEquals(port, bean.port);
        assertEquals("6901234567", text(bean));
        assertTrue(serialPort.sendScanStop());
        assertArrayEquals(new byte[]{0x1a, 0x55, 0x0d}, readLine(3));
    }

    @Test
    public void fullBufferWithoutTheEndMarkIsHandedOn() throws Exception {
        serialPort.setSerilaPortResult(results::add);
        serialPort.startSerialPort(SerialPortUtil.READ_END_0D_MODE);
        // 1030 bytes with no end mark overflow the 1024-byte frame, which is then handed on whole;
        // a later line ending in 0x0d still arrives as its own frame.
        byte[] noise = new byte[1030];
        Arrays.fill(noise, (byte) 'x');
        scanner.write(noise);
        assertEquals(1024, results.poll(10, TimeUnit.SECONDS).data.length);
        scanner.write("69012\r".getBytes(StandardCharsets.US_ASCII));
        assertEquals("69012", text(results.poll(10, TimeUnit.SECONDS)));
    }

    @Test
    public void sleepModeHandsOnWhatCameBeforeTheIdleGap() throws Exception {
        serialPort.setSerilaPortResult(results::add);
        // No end mark is needed in this mode: once bytes stop coming, what was read is handed on,
        // so abc alone comes back.
        serialPort.startSerialPort(SerialPortUtil.READ_SLEEP_MODE);
        scanner.write("abc".getBytes(StandardCharsets.US_ASCII));
        assertEquals("abc", text(results.poll(10, TimeUnit.SECONDS)));
    }

    @Test
    public void closedPortSendsNothingAndCloseDropsTheCallback() throws Exception {
        // Empty, null and the text null are all ignored, so the path from setUp stays.
        serialPort.setPath("");
        serialPort.setPath(null);
        serialPort.setPath("null");
        assertEquals(port, serialPort.getPath());
        // The port has not been opened, so both commands return false.
        assertFalse(serialPort.sendScanStart());
        assertFalse(serialPort.sendScanStop());

        serialPort.setSerilaPortResult(results::add);
        serialPort.startSerialPort(SerialPortUtil.READ_SLEEP_MODE);
        closeAndAwaitReadThreadEnd();
        // Close clears the open state, so sending fails again.
        assertFalse(serialPort.sendScanStart());

        // Opened again without a callback, nothing reads the port.
        serialPort.startSerialPort(SerialPortUtil.READ_SLEEP_MODE);
        // The port is open, so the command is written, but the bytes the scanner sends next stay
        // unread in the pty.
        assertTrue(serialPort.sendScanStart());
        scanner.write("kept".getBytes(StandardCharsets.US_ASCII));
        // A full second with no frame shows that close dropped the earlier callback.
        assertNull(results.poll(1, TimeUnit.SECONDS));
        closeAndAwaitReadThreadEnd();

        // A fresh queue tells the new callback's frames from the old one's; kept, left in the pty
        // since the last open, is read once a callback is set.
        BlockingQueue<ComBean> next = new LinkedBlockingQueue<>();
        serialPort.setSerilaPortResult(next::add);
        serialPort.startSerialPort(SerialPortUtil.READ_SLEEP_MODE);
        assertEquals("kept", text(next.poll(10, TimeUnit.SECONDS)));
        assertTrue(results.isEmpty());
    }

    @Test
    public void quickReopenEndsTheOldReadThread() throws Exception {
        serialPort.setSerilaPortResult(results::add);
        serialPort.startSerialPort(SerialPortUtil.READ_END_0D_MODE);
        // Lets the read thread get going before the port is closed.
        Thread.sleep(100);
        PrintStream err = System.err;
        CountDownLatch reopened = new CountDownLatch(1);
        // Holds the old read thread in its stack trace print, after the interrupted sleep, until
        // the port is open again.
        System.setErr(new PrintStream(new OutputStream() {
            @Override
            public void write(int b) {
                try {
                    // Each byte written to System.err blocks here until the reopen is done,
                    // keeping the old read thread alive across it.
                    reopened.await();
                } catch (InterruptedException ignored) {
                }
                err.write(b);
            }
        }));
        try {
            serialPort.closeSerialPort();
            serialPort.setSerilaPortResult(results::add);
            serialPort.startSerialPort(SerialPortUtil.READ_END_0D_MODE);
        } finally {
            // Released in finally so the old thread and System.err are freed even if reopening
            // throws.
            reopened.countDown();
            System.setErr(err);
        }
        Thread.sleep(200);
        // After 200 ms, one read thread left shows the old one ended once released.
        assertEquals(1, readThreads());
    }
}
