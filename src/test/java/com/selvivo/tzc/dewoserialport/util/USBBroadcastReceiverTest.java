/*
 * Checks with Robolectric that the receiver hands attach and detach broadcasts for the device with
 * vendor id 516 and product id 2954 to its callback, ignores a device with another product id, and
 * reports nothing after close. Each broadcast goes to the application context, and the main looper
 * is idled so delivery happens before the next step.
 */
package com.selvivo.tzc.dewoserialport.util;

import android.content.Context;
import android.content.Intent;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class USBBroadcastReceiverTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Only the two ids differ between devices; the path, empty configuration list and other
     * arguments are fixed.
     */
    private UsbDevice device(int vendorId, int productId) {
        return new UsbDevice.Builder("/dev/bus/usb/001/002", vendorId, productId, 0, 0, 0, null, null, "1.0",
                new UsbConfiguration[0], null, false, false, false, false, false)
                .build(new IUsbSerialReader.Default());
    }

    private void send(String action, UsbDevice device) {
        context.sendBroadcast(new Intent(action).putExtra(UsbManager.EXTRA_DEVICE, device));
        // Broadcasts are delivered through the main looper, so without idling it the receiver
        // would not have run before the assertion.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void reportsTheScannerComingAndGoingUntilClosed() {
        USBBroadcastReceiver receiver = new USBBroadcastReceiver(context);
        List<String> reports = new ArrayList<>();
        receiver.setiReceiver((device, flag) -> reports.add(device.getVendorId() + "/" + device.getProductId() + ":" + flag));
        UsbDevice scanner = device(516, 2954);

        send(UsbManager.ACTION_USB_DEVICE_ATTACHED, scanner);
        send(UsbManager.ACTION_USB_DEVICE_ATTACHED, device(516, 1));
        send(UsbManager.ACTION_USB_DEVICE_DETACHED, scanner);
        receiver.close();
        send(UsbManager.ACTION_USB_DEVICE_ATTACHED, scanner);

        // Just two reports: the product-1 attach is left out and the attach after close never
        // reaches the callback.
        assertEquals(Arrays.asList("516/2954:" + receiver.ATTACHED, "516/2954:" + receiver.DETACHED), reports);
    }
}
