/*
 * STAND-IN: plays the F101 frequency generator for the tests and the stand-in start (see README).
 * It takes the place of jSerialComm's SerialPort, with only the members SerialDevice calls: one
 * port named "F101" whose streams reach the in-memory generator in F101Generator. The system
 * property f101.unplugged=true makes the generator absent. The program itself ships the real
 * jSerialComm.
 */
package com.fazecast.jSerialComm;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * openPort clears the generator's link and opens only while the generator is plugged; stream calls
 * then check both flags, so unplugging later makes reads and writes throw IOException.
 */
public class SerialPort {

    public static final int NO_PARITY = 0;
    public static final int ONE_STOP_BIT = 1;
    public static final int TIMEOUT_READ_SEMI_BLOCKING = 0x00000001;

    private static final SerialPort F101 = new SerialPort();

    private final F101Generator generator = new F101Generator();
    private boolean opened = false;

    public static SerialPort[] getCommPorts() {
        return plugged() ? new SerialPort[] {F101} : new SerialPort[0];
    }

    private static boolean plugged() {
        return !Boolean.getBoolean("f101.unplugged");
    }

    public String getDescriptivePortName() {
        return "F101";
    }

    public String getPortDescription() {
        return "F101";
    }

    public boolean openPort() {
        opened = plugged();
        generator.clearLink();
        return opened;
    }

    public boolean closePort() {
        opened = false;
        return true;
    }

    /**
     * This setter and the four below ignore their arguments and always return true, while
     * jSerialComm applies each setting to the port.
     */
    public boolean setBaudRate(int newBaudRate) {
        return true;
    }

    public boolean setNumDataBits(int newDataBits) {
        return true;
    }

    public boolean setNumStopBits(int newStopBits) {
        return true;
    }

    public boolean setParity(int newParity) {
        return true;
    }

    public boolean setComPortTimeouts(int newTimeoutMode, int newReadTimeout, int newWriteTimeout) {
        return true;
    }

    private void checkOpen() throws IOException {
        if (!opened || !plugged()) throw new IOException("The port is not open");
    }

    public OutputStream getOutputStream() {
        return new OutputStream() {
            @Override
            public void write(int b) throws IOException {
                write(new byte[] {(byte) b}, 0, 1);
            }

            @Override
            public void write(byte[] b, int off, int len) throws IOException {
                checkOpen();
                generator.receive(b, off, len);
            }
        };
    }

    public InputStream getInputStream() {
        return new InputStream() {
            @Override
            public int available() throws IOException {
                checkOpen();
                return generator.available();
            }

            @Override
            public int read() throws IOException {
                byte[] b = new byte[1];
                return read(b, 0, 1) < 1 ? -1 : b[0] & 0xff;
            }

            @Override
            public int read(byte[] b, int off, int len) throws IOException {
                checkOpen();
                return generator.send(b, off, len);
            }
        };
    }
}
