package com.evrifen.f100;

public class StatusBlock {

    long totalTime = 0;
    long remainTime = 0; // flashing remain time
    int linePtr = 0;
    /**
     * Defaults stand for an idle state: frequencies "0.0" and duty cycles "50.0", all kept as
     * strings. trDBHits starts null.
     */
    byte status = 1; // f101 status
    short magic = 0; // magic number
    String chanAFreq = "0.0"; // frequency of channel A
    String chanBFreq = "0.0"; // frequency of channel B
    String chanCFreq = "0.0"; // frequency of channel C
    String chanDFreq = "0.0"; // frequency of channel D
    String chanEFreq = "0.0"; // frequency of channel E
    String chanFFreq = "0.0"; // frequency of channel F
    String chanADuty = "50.0"; // duty cycle of channel A
    String chanBDuty = "50.0"; // duty cycle of channel B
    String chanFDuty = "50.0"; // duty cycle of channel F
    String msg = "";
    String largeMsg = "";
    boolean GRSDetect = false;
    String trDBHits;

}
