package com.evrifen.f100;

/**
 * Fields are package-private and use Java's signed types, so byte or short values above their
 * signed range read negative.
 */
public class DeviceInfoBlock { // based on USB response data

    int features;
    int magic;
    int bootSize;
    int date;
    short globalError;
    short bootPg;
    short bootCRC;
    short SBCRC; // stand alone crc
    short seqPagePtr; // free page pointer
    short deviceSerial; // serial number
    short numFiles; // how many files found
    short freePages; // how many free pages
    byte flashErrors;
    byte commErrors;
    byte bootCodeVer;
    byte f100SWVer;

}
