/*
 * Path, baud rate and callback are all set before startSerialPort, since the tests show a port
 * opened with no callback is never read. Frames can reach the callback only during the one-second
 * sleep between scan start and scan stop.
 */
import com.selvivo.tzc.dewoserialport.util.SerialPortUtil;

import java.nio.charset.StandardCharsets;

// Scans once on the serial port given as the argument and prints what comes back.
public class ScanExample {

    public static void main(String[] args) throws Exception {
        SerialPortUtil serialPort = SerialPortUtil.getInstance();
        serialPort.setPath(args[0]);
        serialPort.setBaudrate(9600);
        serialPort.setSerilaPortResult(ComRecData -> System.out.println(ComRecData.port + ": "
                + new String(ComRecData.data, StandardCharsets.US_ASCII)));
        serialPort.startSerialPort(SerialPortUtil.READ_END_0D_MODE);
        serialPort.sendScanStart();
        Thread.sleep(1000);
        serialPort.sendScanStop();
        serialPort.closeSerialPort();
    }
}
