/*
 * Talks to the generator over a serial port: openPort() finds the port by name, configures it and
 * sends a wake-up packet, write() sends data in chunks of 63 bytes, and the read methods poll the
 * input stream until enough bytes arrive or the poll budget runs out. The open flag and the two
 * streams are shared by every method; openPort() must succeed before any read or write, and any
 * I/O error or short read calls closeF100(), so later calls fail until the port is opened again.
 * Everything written also goes to a temporary file.
 */
package com.evrifen.f100;

import com.fazecast.jSerialComm.SerialPort;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.output.TeeOutputStream;

public class SerialDevice {
    /**
     * Found once by determineSerialPort() and kept after closing, so the next openPort() reuses it
     * without searching again.
     */
    private SerialPort serialPort;
    private OutputStream outputStream;
    private InputStream inputStream;


    public Thread caller;
    /**
     * Read and write methods return false at once while this is false.
     */
    public boolean open = false;

    // Using a serialport instead of HID for communicating.
    public boolean sPort = true;

    /**
     * Gives a placeholder until a port has been found, even if it was never opened.
     */
    public String portIdentifier() {
        if (serialPort != null) {
            return serialPort.getDescriptivePortName();
        }
        return "<no port>";
    }

    /**
     * Initializes a stream that collects information sent to USB for debug purposes.
     *
     * @return The output stream.
     */
    private static OutputStream initializeDebugStream() {
        try {
            // Each call makes a new file with a unique name in the system temp directory, so every
            // successful open starts a separate log.
            return new FileOutputStream(File.createTempFile("EvriFen-", ".tmp"), false);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    public String portId = null;

    /**
     * Five bytes fit in one 63-byte chunk, so write() sends this as a single flushed write.
     */
    public void sendUSBWakeup() {
        byte[] cmd = new byte[5];
        cmd[0] = 0;
        cmd[1] = 0x15;
        cmd[2] = 0x16;
        cmd[3] = 0x17;
        cmd[4] = 0x18;
        write(cmd, cmd.length);
    }

    /**
     * An open connection is closed first. If no matching port is found, or opening or configuring
     * it fails, this returns false and open stays false.
     */
    public boolean openPort() {
        if (open) {
            closeF100(0);
        }
        sPort = true;
        open = false;
        if (serialPort == null) {
            determineSerialPort();
        }
        if (serialPort != null) {
            try {
                if (!serialPort.openPort()) {
                    return false;
                }
                serialPort.setBaudRate(115200);
                serialPort.setNumDataBits(8);
                serialPort.setNumStopBits(SerialPort.ONE_STOP_BIT);
                serialPort.setParity(SerialPort.NO_PARITY);
                // Timeouts are irrelevant to the read methods below, which only call read() for as
                // many bytes as available() reports.
                serialPort.setComPortTimeouts(SerialPort.TIMEOUT_READ_SEMI_BLOCKING, 0, 0);
            } catch (Exception e) {
                System.err.println("Error setting port parameters");
                System.err.println(e.getMessage());
                return false;
            }
            try {
                // For a gui application (such as this) where everything in stdout/stderr is invisible
                // to the user in the normal usage case, having an extra stream that writes
                // everything that is usb-related to the disk is a good idea.
                this.outputStream = new TeeOutputStream(serialPort.getOutputStream(), initializeDebugStream());
                this.outputStream.flush();

                inputStream = serialPort.getInputStream();
            } catch (IOException e) {
                System.err.println("exception10");
                return false;
            }
            open = true;
        }
        // The wake-up is sent only after the streams exist, because write() refuses to run while
        // open is false.
        if (open) {
            sendUSBWakeup();
        }
        return open;
    }

    /**
     * open is cleared before the streams are closed, so even a close that throws leaves the device
     * marked closed. serialPort is kept; only portId is reset.
     */
    public boolean closeF100(int force) {
        System.out.println("closeF100() called");

        if (open == false)
            return true;
        open = false;
        try {
            if (sPort == true) {
                outputStream.close();
                inputStream.close();
                serialPort.closePort();
                portId = null;
            }
        } catch (Exception e) {
            System.err.println(e.getMessage());
            sPort = true;
            return false;
        }
        sPort = true;
        return true;
    }

    public boolean read(byte[] rsp, int len) {
        int cnt = 0;
        int rlen = len;
        int i = 0;
        if (open == false)
            return false;
        if (sPort == true) {
            // Polls at most 100 times with a 10 ms sleep, about one second in total. rsp must hold
            // len bytes. Bytes past len stay buffered for the next read.
            while (rlen > 0 && i < 100) {
                try {
                    int avail = inputStream.available();
                    if (avail > 0) {
                        // Asks for at most the missing bytes. Example: len 10, available 4 then 8
                        // gives reads of 4 and then 6.
                        cnt += inputStream.read(rsp, cnt, Math.min(avail, rlen));
                    }
                    rlen = len - cnt;
                    Thread.sleep(10L);
                    i++;
                } catch (Exception e) {
                    System.err.println("Error: Exception:" + e.getMessage());
                    closeF100(1);
                    return false;
                }
            }
        }

        // A short read closes the port, so the caller must call openPort() again before further
        // I/O.
        if (cnt < len) {
            System.err.println("USB: Could not read all bytes, asked:" + String.valueOf(len) + "Got :" + String.valueOf(cnt));

            closeF100(1);

            return false;
        }
        return true;
    }

    /**
     * Same polling as read(rsp, len), but bytes land in rsp[start] to rsp[start + len - 1], so rsp
     * needs at least start + len elements.
     */
    public boolean read(byte[] rsp, int start, int len) {
        int cnt = 0;
        int rlen = len;
        int i = 0;
        if (open == false) {
            return false;
        }
        if (sPort == true) {
            while ((rlen > 0) && (i < 100)) {
                try {
                    int avail = inputStream.available();
                    if (avail > 0) {
                        cnt += inputStream.read(rsp, cnt + start, Math.min(avail, rlen));
                    }
                    rlen = len - cnt;
                    Thread.sleep(10L);
                    i++;
                } catch (Exception e) {
                    System.err.println("Error: Exception:" + e.getMessage());
                    closeF100(1);
                    return false;
                }
            }
        }
        if (cnt < len) {
            System.err.println("USB: Could not read all bytes, asked:" + String.valueOf(len) + "Got :" + String.valueOf(cnt));
            closeF100(1);
            return false;
        }
        return true;
    }

    /**
     * delay is the number of 10 ms polls: 50 waits about half a second. With delay 0 nothing is
     * read, so any len above 0 fails and closes the port.
     */
    public boolean read(byte[] rsp, int start, int len, int delay) {
        int cnt = 0;
        int rlen = len;
        int i = 0;
        if (open == false) {
            return false;
        }
        if (sPort == true) {
            while ((rlen > 0) && (i < delay)) {
                try {
                    int avail = inputStream.available();
                    if (avail > 0) {
                        cnt += inputStream.read(rsp, cnt + start, Math.min(avail, rlen));
                    }
                    rlen = len - cnt;
                    Thread.sleep(10L);
                    i++;
                } catch (Exception e) {
                    System.err.println("Error: Exception:" + e.getMessage());
                    closeF100(1);
                    return false;
                }
            }
        }
        if (cnt < len) {
            System.err.println("USB: Could not read all bytes, asked:" + String.valueOf(len) + "Got :" + String.valueOf(cnt));
            closeF100(1);
            return false;
        }
        return true;
    }

    /**
     * Errors are swallowed here; the 2 ms pause spaces out consecutive chunks sent by write().
     */
    void hardFlush() {
        try {
            outputStream.flush();
            TimeUnit.MILLISECONDS.sleep(2);
        } catch (Exception fe) {
        }

    }

    /**
     * Write USB packets of at most 63 bytes to the device
     *
     * @param buf contents
     * @param bufLen number of bytes to write
     * @return true on success, false on failure
     */
    public boolean write(byte[] buf, int bufLen) {

        int ret = 0;
        int fullPackets = 0;
        int written = 0;
        int remainder = 0;
        if (!open) {
            System.err.println("write: not opened");
            return false;
        }
        try {
            if (sPort == true) {
                // Example: bufLen 130 gives two chunks of 63 (126 bytes) and a remainder of 4;
                // bufLen 63 gives one chunk and no remainder.
                fullPackets = (bufLen / 63);
                while (fullPackets > 0) {
                    outputStream.write(buf, written, 63);
                    hardFlush();
                    written += 63;
                    fullPackets--;
                }
                remainder = bufLen - written;
                if (remainder > 0) {
                    outputStream.write(buf, written, remainder);
                    hardFlush();
                }
                ret = 0;
            }
        }
        catch (Exception e) {
            System.err.println("Error writing to USB: " + e.getMessage());
            closeF100(1);
            return false;
        }
        if (ret == 0) {
            return true;
        } else {
            closeF100(1);
            System.err.println("Error writing to USB");
            return false;
        }
    }

    /**
     * Returns 0 before the first open and on any error, so 0 does not prove that the port is
     * healthy.
     */
    public int available() {
        if (inputStream == null) {
            return 0;
        }
        try {
            return inputStream.available();
        } catch (Exception e) {
            return 0;
        }
    }

    public boolean determineSerialPort() {
        //Get a list of all detected serial ports on this computer
        SerialPort[] portList = SerialPort.getCommPorts();
        for (SerialPort port : portList) {
            // The first port whose descriptive name or description equals the literal is taken;
            // later matches are ignored.
            if (port.getDescriptivePortName().equals("F101") || port.getPortDescription().equals("F101")) {
                this.serialPort = port;
                return true;
            }
        }
        // With no match, serialPort keeps its previous value, and the candidate names are printed
        // to help find the device.
        System.out.println("determineSerialPort(): Didn't find a generator connected..");
        for (SerialPort port : portList) {
            System.out.println("  Candidate port "+port.getDescriptivePortName());
        }
        return false;
    }
}
