/*
 * Listens for USB attach and detach broadcasts and passes on, through the Receiver callback, only
 * those for the device whose vendor id is 516 and product id is 2954. The constructor that takes a
 * Context registers this receiver itself, and close unregisters it. setiReceiver must be called
 * before a matching broadcast arrives, because onReceive calls the callback directly.
 */
package com.selvivo.tzc.dewoserialport.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

public final class USBBroadcastReceiver extends BroadcastReceiver {

    private final String TAG = USBBroadcastReceiver.class.getName();
    private final int pid = 2954;
    private final int vid = 516;
    /**
     * These values are passed as the flag argument of UpViewData.
     */
    public final int DETACHED = 1;
    public final int ATTACHED = 0;

    private Context context;


    /**
     * Registers nothing and leaves context unset; close depends on the context set by the other
     * constructor.
     */
    public USBBroadcastReceiver() {

    }

    public USBBroadcastReceiver(Context context) {
        this.context = context;
        IntentFilter filter = new IntentFilter();
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        context.registerReceiver(this, filter);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
        // Broadcasts for any other device are ignored.
        if (pid == device.getProductId() && vid == device.getVendorId()) {
            if (intent.getAction().equals(UsbManager.ACTION_USB_DEVICE_DETACHED)) {
                iReceiver.UpViewData(device, DETACHED);
            } else if (intent.getAction().equals(UsbManager.ACTION_USB_DEVICE_ATTACHED)) {
                iReceiver.UpViewData(device, ATTACHED);
            }
        }
    }

    private Receiver iReceiver;

    public void setiReceiver(Receiver receiver) {
        iReceiver = receiver;
    }

    public interface Receiver {
        void UpViewData(UsbDevice device, int flag);
    }

    public void close() {
        context.unregisterReceiver(this);
        // The context is cleared after unregistering, so this instance cannot be unregistered
        // through it again.
        context = null;
    }
}
