/*
 * Stand-in for the maker's separate serial-port library, which can't be had. It opens the device
 * file (a serial tty or a pseudo-terminal) after setting it to the line speed in raw mode with
 * stty, and gives streams on it.
 */
package com.selvivo.tzc.serialportlib;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;

public class SerialPort {

    private final FileInputStream mFileInputStream;

    private final FileOutputStream mFileOutputStream;

    public SerialPort(File device, int baudrate, int flags) throws IOException {
        Process stty = new ProcessBuilder("stty", "-F", device.getPath(), String.valueOf(baudrate), "raw", "-echo")
                .inheritIO().start();
        try {
            if (stty.waitFor() != 0) {
                throw new IOException("cannot open " + device + " at " + baudrate);
            }
        } catch (InterruptedException e) {
            throw new InterruptedIOException();
        }
        mFileInputStream = new FileInputStream(device);
        mFileOutputStream = new FileOutputStream(device);
    }

    public InputStream getInputStream() {
        return mFileInputStream;
    }

    public OutputStream getOutputStream() {
        return mFileOutputStream;
    }

    public void close() throws IOException {
        mFileInputStream.close();
        mFileOutputStream.close();
    }
}
