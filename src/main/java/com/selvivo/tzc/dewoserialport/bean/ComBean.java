/*
 * Keeps the port path and its own copy of the first size bytes of the read buffer, so later reads
 * into that buffer leave data unchanged.
 */
package com.selvivo.tzc.dewoserialport.bean;

import java.util.Arrays;

/**
 * One frame received on a serial port: the port path and the received bytes.
 */
public class ComBean {

    public final String port;

    public final byte[] data;

    public ComBean(String port, byte[] buffer, int size) {
        this.port = port;
        this.data = Arrays.copyOf(buffer, size);
    }
}
