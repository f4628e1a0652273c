/*
 * Sends commands to a device through the SRAM pass-through of an NFC tag, and reads back its
 * responses. Each request is a 64-byte frame: a command byte, a payload, zero padding and a
 * little-endian CRC32 of bytes 0 to 59 in the last four bytes. The frame is encrypted with the AES
 * key and IV from setEncryptionKeys before it goes to SRAM. A caller sends one request and then
 * calls the matching response reader. That reader polls the session register until the device has
 * put an answer in SRAM, then decrypts it and checks its CRC. Every tag operation retries with
 * reconnect and re-authentication, and the wait loops share one timeout flag and lock.
 */
package com.dalvomex.lrn_remote.reader;

import android.net.Uri;
import android.nfc.NdefMessage;
import android.nfc.Tag;
import android.util.Log;

import com.dalvomex.lrn_remote.exceptions.NotPlusTagException;
import com.dalvomex.lrn_remote.util.BytesConverter;
import com.dalvomex.lrn_remote.util.Encryptor;

import java.io.IOException;
import java.util.Arrays;
import java.util.Timer;
import java.util.TimerTask;
import java.util.zip.CRC32;

public class NfcHandler {
    public static final String TAG = "NfcHandler";

    /**
     * Status codes found in the byte after CMD_RESP_STATUS in a response. Of these, only RESP_OK
     * and RESP_ERROR_INVALID_CMD are checked by name here.
     */
    public static final int RESP_OK = 0;
    public static final int RESP_ERROR_UNKNOWN = 1;
    public static final int RESP_ERROR_CRC = 2;
    public static final int RESP_ERROR_INVALID_CMD = 3;
    public static final int RESP_ERROR_NOT_LOGGED_IN = 4;
    public static final int RESP_ERROR_INVALID_PARAMS = 5;
    public static final int RESP_ERROR_FIRMWARE_UPDATE_SIZE_TOO_LARGE = 6;

    /**
     * Command codes written to byte 0 of a request frame. Responses echo the same code in their
     * byte 0.
     */
    public static final int CMD_SECTIONWRITE = 1;
    public static final int CMD_GET_SETTINGS = 2;
    public static final int CMD_SET_SETTINGS = 3;
    public static final int CMD_REBOOT = 4;
    public static final int CMD_GET_INFO = 5;
    public static final int CMD_SET_DI_SNR = 6;
    public static final int CMD_SET_MODE = 7;
    public static final int CMD_EXEC_CALIBRATION = 8;
    public static final int CMD_GET_FLASH_TEST_RESULT = 9;
    public static final int CMD_GET_PROTOCOL_VERSION = 10;
    public static final int CMD_GET_DEBUG_INFO = 11;
    /**
     * Byte 0 of a status-only reply. The response readers mask byte 0 with 0xFF before comparing,
     * because this value is negative as a signed Java byte.
     */
    public static final int CMD_RESP_STATUS = 0xFF;

    /**
     * Upper bound on attempts per NDEF read, SRAM write or SRAM read. A reconnect follows each
     * failed attempt.
     */
    public static final int TAG_COMMUNICATION_RETRIES = 10;

    /**
     * Both timeouts are milliseconds, because they are passed straight to Timer.schedule as the
     * delay.
     */
    public static final int TIMEOUT_READ_RESPONSE = 10000;
    public static final int TIMEOUT_PT_ENABLED = 1000;

    /**
     * Both sizes are 64, so one request frame fills exactly one SRAM block. The CRC always sits at
     * offsets 60 to 63.
     */
    public static final int SRAM_SIZE = 64;
    public static final int COMMAND_SIZE = 64;

    // NFC tag parameters
    private Ntag_I2C_Commands nfcCard = null;
    /**
     * AES key and IV for Encryptor. While either is null, readResponse returns null and encrypted
     * writeBlock calls return false, so setEncryptionKeys must be called before any command
     * exchange.
     */
    private byte[] aesKey = null;
    private byte[] iv = null;
    /**
     * Set to null when the constructor fails to connect. It is not read anywhere else in this
     * class.
     */
    private Tag tag;
    // NFC defaults password
    byte[] nfcPassword =  new byte[] { 0x0, 0x0, 0x0, 0x0 };

    // Timeout detection
    boolean timeout = false;
    /**
     * Guards the timeout field. The Timer thread sets the flag and the polling loop reads it.
     * waitForPthruEnabled, waitForData and waitForDataRead each reset the same flag, so only one
     * wait may run at a time on a handler.
     */
    Object lock = new Object();

    /**
     * Fields parsed by readNdefInfo from the URI in the tag's first NDEF record.
     */
    public static class NdefInfo {
        public String url;
        public String devEui;
        public String firmwareVersion;
        public String key;
    }

    /**
     * Result of getProtocolVersionResponse. commandExists is false when the device rejected the
     * command as invalid, and protocolVersion is then 1.
     */
    public static class ProtocolVersionResult {
        public boolean commandExists;
        public int protocolVersion;
    }

    public static class FlashTestResult {
        public boolean flashTestOk;
    }

    /**
     * Decoded by getGetSettingsResponse and encoded by requestSetSettings. Offsets: 1 enableLora,
     * 2 to 9 appEui, 10 to 25 appKey, 26 to 33 report bytes, 34 to 36 accelerometer deviations, 37
     * to 40 captouch deviation. protocolVersion, at 41, is only read and never sent.
     */
    public static class Settings {
        public boolean enableLora;
        public byte[] appEui;
        public byte[] appKey;
        public short reportMeasureInterval;
        public short reportSendInterval;
        public short reportHysteresis;
        public short reportAlarmHysteresis;
        public short reportAckInterval;
        public short reportNumberOfTempsInPayload;
        public short reportMeasurementReportInterval;
        public short reportNumberOfRetries;
        public short acceleroXAxisDeviation;
        public short acceleroYAxisDeviation;
        public short acceleroZAxisDeviation;
        public int captouchAllowedDeviation;
        public byte protocolVersion;
    }

    /**
     * Filled by getGetInfoResponse from one decrypted 64-byte frame. The fields end at offset 54,
     * which is before the CRC at 60.
     */
    public static class Info {
        public short fwVersionMajor;
        public short fwVersionMinor;
        public short fwVersionRev;
        public short fwVersionBeta;
        public short fwVersionMajorFake;
        public short fwVersionMinorFake;
        public short fwVersionRevFake;
        public short fwVersionBetaFake;
        public short configVersion;
        public byte[] devEui;
        public int snr;
        public int prodNr;
        public int dualInventiveProdNr;
        public int dualInventiveSnr;
        public short mode;
        public short acceleroXAxisCal;
        public short acceleroYAxisCal;
        public short acceleroZAxisCal;
        public int captouchCal;
        public int pt1000GainCal;
        public short pt1000OffsetCal;
        public short pt1000GainTempCal;

        public short acceleroXVal;
        public short acceleroYVal;
        public short acceleroZVal;
        public int internalTemp;
        public int batteryVoltage;
        public int captouchVal;
        public int pt1000Temp;
    }

    /**
     * Connects at once. On IOException it only logs, so callers should check isConnected before
     * sending commands.
     */
    public NfcHandler(Tag tag) {
        this.tag = tag;

        try {
            nfcCard = new Ntag_I2C_Commands(tag);
            nfcCard.connect();
            Log.i(TAG, "Successfully connected with tag");
        } catch (IOException e) {
            e.printStackTrace();

            // Reset tag
            this.tag = null;

            Log.i(TAG, "Failed to connect with tag, maybe tag isn't available anymore");
        }
    }

    /**
     * Authenticates with the given password. Any IOException or NotPlusTagException is logged and
     * turned into false.
     */
    public boolean authenticate(byte [] defaultPassword) {
        try {
            nfcCard.authenticatePlus(defaultPassword);
            return true;
        } catch (IOException e) {
            e.printStackTrace();
        } catch (NotPlusTagException e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * The arrays are stored as given, not copied. Every later encrypt and decrypt uses them.
     */
    public void setEncryptionKeys(byte[] key, byte[] iv) {
        this.aesKey = key;
        this.iv = iv;
    }

    /**
     * False when the Ntag_I2C_Commands object was never created, or when it reports it is not
     * connected.
     */
    public boolean isConnected() {
        return (nfcCard != null) && nfcCard.isConnected();
    }

    /**
     * A failed close is only logged, so the caller cannot tell it apart from a successful close.
     */
    public void close() {
        try {
            nfcCard.close();
        } catch (IOException e) {
            e.printStackTrace();
            Log.i(TAG, "Closing tag failed");
        }
    }

    /**
     * Reads the first NDEF record as an ASCII URI and pulls the eui, version and key query
     * parameters from it. Any exception, including a missing version parameter that makes indexOf
     * throw, counts as one failed attempt: the tag is reconnected and the read is tried again.
     * After TAG_COMMUNICATION_RETRIES failures the result is null.
     */
    public NdefInfo readNdefInfo() {
        NdefInfo ndefInfo = new NdefInfo();

        int retries = TAG_COMMUNICATION_RETRIES;
        while (retries > 0) {
            try {
                // Read NDEF message from the tag
                NdefMessage msg = nfcCard.readNDEF();
                // Only record 0 is used. A message with no records throws here and takes the retry
                // path.
                byte[] payload = msg.getRecords()[0].getPayload();
                String payloadString = new String(payload, "US-ASCII");

                Uri parsed = Uri.parse(payloadString);
                ndefInfo.url = "https://" + payloadString.substring(1).replace("\0", "");
                ndefInfo.devEui = parsed.getQueryParameter("eui");
                ndefInfo.firmwareVersion = parsed.getQueryParameter("version");
                ndefInfo.key = parsed.getQueryParameter("key");

                // Find \0 character
                int zeroCharacterIndex = ndefInfo.firmwareVersion.indexOf(0x0);
                // Cuts the version at its first NUL, so "1.2\0\0" becomes "1.2". The string is
                // unchanged when it holds no NUL.
                if (zeroCharacterIndex >= 0) {
                    ndefInfo.firmwareVersion = ndefInfo.firmwareVersion.substring(0, zeroCharacterIndex);
                }

                return ndefInfo;
            } catch (Exception e) {
                e.printStackTrace();

                retries--;
                // The loop goes on even when reconnect returns false. The next attempt then fails
                // again, until retries reaches zero.
                reconnect();
            }
        }

        return null;
    }

    /**
     * Request only. getGetFlashTestResult must be called afterwards to read the answer.
     */
    public boolean requestGetFlashTestResult() {
        return sendRequest(CMD_GET_FLASH_TEST_RESULT);
    }

    /**
     * Returns null on a read failure, a status reply or an unexpected command byte. Otherwise
     * flashTestOk is true only when byte 1 equals 1.
     */
    public FlashTestResult getGetFlashTestResult () {
        FlashTestResult flashTestResult = new FlashTestResult();

        byte[] buffer = readResponse(TIMEOUT_READ_RESPONSE);
        if (buffer == null) {
            return null;
        }

        // Define index offset
        int idx = 0;
        // Read packet content
        int cmd = buffer[idx++] & 0xFF;

        // Check if status is return
        if (cmd == CMD_RESP_STATUS) {
            // The status code is read but not returned, so a caller cannot tell an error status
            // from a read failure.
            int value = buffer[idx++];
            return null;
        } else if (cmd == CMD_GET_FLASH_TEST_RESULT) {
            flashTestResult.flashTestOk = buffer[idx++] == 1;
        } else {
            Log.i(TAG, "Wrong response command");
            return null;
        }

        return flashTestResult;
    }

    /**
     * Each request* method sends a bare command frame through sendRequest and returns whether the
     * SRAM write worked. The answer must then be read with the matching response method, for
     * example requestGetSettings followed by getGetSettingsResponse.
     */
    public boolean requestGetSettings() {
        return sendRequest(CMD_GET_SETTINGS);
    }

    public boolean requestGetInfo() {
        return sendRequest(CMD_GET_INFO);
    }

    public boolean requestProtocolVersion() {
        return sendRequest(CMD_GET_PROTOCOL_VERSION);
    }

    public boolean requestDebugInfo() {
        return sendRequest(CMD_GET_DEBUG_INFO);
    }

    /**
     * Returns the whole decrypted 64-byte frame, CRC included, when byte 0 equals CMD_GET_INFO.
     * Otherwise it returns null.
     */
    public byte[] responseDebugInfo() {
        byte[] buffer = readResponse(TIMEOUT_READ_RESPONSE);
        if (buffer == null) {
            return null;
        }

        // Define index offset
        int idx = 0;
        // Read packet content
        int cmd = buffer[idx++] & 0xFF;

        // Check if status is return
        if (cmd == CMD_RESP_STATUS) {
            int value = buffer[idx++];
            return null;
        } else if (cmd == CMD_GET_INFO) {
            return buffer;
        }
        else {
            Log.i(TAG, "Wrong response command");
            return null;
        }
    }

    /**
     * Only sends the reboot command. Reading a status with getStatusResponse is left to the
     * caller.
     */
    public boolean rebootDevice() {
        return sendRequest(CMD_REBOOT);
    }

    public boolean requestExecuteCalibration() {
        return sendRequest(CMD_EXEC_CALIBRATION);
    }

    /**
     * Frame layout: byte 0 command, bytes 1 to 4 the sector in little-endian order, bytes 5 and 6
     * the low 16 bits of sectionConfig. For example, sector 0x00010203 is sent as 03 02 01 00.
     * Returns false when pass-through does not become writable within TIMEOUT_PT_ENABLED.
     */
    public boolean requestSectionWrite(int sector, int sectionConfig) {
        byte[] buffer = new byte[COMMAND_SIZE];

        // Guarantee pass through mode is enabled
        if (waitForPthruEnabled(TIMEOUT_PT_ENABLED) == false) {
            return false;
        }

        // Reset buffer
        Arrays.fill(buffer, (byte)0);

        // Define index offset
        int addr = 0;

        // Write command
        buffer[addr++] = CMD_SECTIONWRITE;

        // Write sector and section configuration
        buffer[addr++] = (byte)(sector & 0xFF);
        // The & 0xFF after each shift keeps one byte. Because >> is arithmetic, a negative sector
        // still yields its two's-complement bytes, for example -1 becomes FF FF FF FF.
        buffer[addr++] = (byte)(sector >> 8 & 0xFF);
        buffer[addr++] = (byte)(sector >> 16 & 0xFF);
        buffer[addr++] = (byte)(sector >> 24 & 0xFF);

        buffer[addr++] = (byte)(sectionConfig & 0xFF);
        buffer[addr++] = (byte)(sectionConfig >> 8 & 0xFF);

        // Generate CRC
        long crc = generateChecksumCRC32(buffer, buffer.length - 4);

        // Write CRC to buffer
        buffer[buffer.length - 4] = (byte)(crc & 0xFF);
        // The CRC is computed over bytes 0 to 59, which include the zero padding, and is stored
        // low byte first. A CRC of 0x12345678 is stored as 78 56 34 12 at offsets 60 to 63.
        buffer[buffer.length - 3] = (byte)(crc >> 8 & 0xFF);
        buffer[buffer.length - 2] = (byte)(crc >> 16 & 0xFF);
        buffer[buffer.length - 1] = (byte)(crc >> 24 & 0xFF);

        // Encryption is required, so this returns false if setEncryptionKeys was never called.
        return writeBlock(buffer, true);
    }

    /**
     * Packs the Settings fields into offsets 1 to 40 in the order getGetSettingsResponse reads
     * them. protocolVersion is not written, and offset 41 stays zero.
     */
    public boolean requestSetSettings(Settings settings) {
        byte[] buffer = new byte[COMMAND_SIZE];

        // Guarantee pass through mode is enabled
        if (waitForPthruEnabled(TIMEOUT_PT_ENABLED) == false) {
            return false;
        }

        // Reset buffer
        Arrays.fill(buffer, (byte)0);

        // Define index offset
        int addr = 0;

        // Write command
        buffer[addr++] = CMD_SET_SETTINGS;

        // Write full settings
        buffer[addr++] = (byte)(settings.enableLora ? 1 : 0);

        // appEui must hold at least 8 bytes and appKey at least 16. A shorter array makes
        // System.arraycopy throw.
        System.arraycopy(settings.appEui, 0, buffer, addr, 8);
        addr+=8;

        System.arraycopy(settings.appKey, 0, buffer, addr, 16);
        addr+=16;

        // Each short keeps only its low byte, so a value of 300 is sent as 44 (300 - 256).
        buffer[addr++] = (byte)settings.reportMeasureInterval;
        buffer[addr++] = (byte)settings.reportSendInterval;
        buffer[addr++] = (byte)settings.reportHysteresis;
        buffer[addr++] = (byte)settings.reportAlarmHysteresis;
        buffer[addr++] = (byte)settings.reportAckInterval;
        buffer[addr++] = (byte)settings.reportNumberOfTempsInPayload;
        buffer[addr++] = (byte)settings.reportMeasurementReportInterval;
        buffer[addr++] = (byte)settings.reportNumberOfRetries;

        buffer[addr++] = (byte)settings.acceleroXAxisDeviation;
        buffer[addr++] = (byte)settings.acceleroYAxisDeviation;
        buffer[addr++] = (byte)settings.acceleroZAxisDeviation;

        // The captouch deviation is sent as four little-endian bytes, at offsets 37 to 40.
        buffer[addr++] = (byte)(settings.captouchAllowedDeviation & 0xFF);
        buffer[addr++] = (byte)(settings.captouchAllowedDeviation >> 8 & 0xFF);
        buffer[addr++] = (byte)(settings.captouchAllowedDeviation >> 16 & 0xFF);
        buffer[addr++] = (byte)(settings.captouchAllowedDeviation >> 24 & 0xFF);

        // Generate CRC
        long crc = generateChecksumCRC32(buffer, buffer.length - 4);

        // Write CRC to buffer
        buffer[buffer.length - 4] = (byte)(crc & 0xFF);
        buffer[buffer.length - 3] = (byte)(crc >> 8 & 0xFF);
        buffer[buffer.length - 2] = (byte)(crc >> 16 & 0xFF);
        buffer[buffer.length - 1] = (byte)(crc >> 24 & 0xFF);

        return writeBlock(buffer, true);
    }

    /**
     * Sends two ints, each as four little-endian bytes: prodNr at offsets 1 to 4 and snr at 5 to
     * 8, with command CMD_SET_DI_SNR.
     */
    public boolean requestSetDualInventiveSnr(int prodNr, int snr) {
        byte[] buffer = new byte[COMMAND_SIZE];

        // Guarantee pass through mode is enabled
        if (waitForPthruEnabled(TIMEOUT_PT_ENABLED) == false) {
            return false;
        }

        // Reset buffer
        Arrays.fill(buffer, (byte)0);

        // Define index offset
        int addr = 0;

        // Write command
        buffer[addr++] = CMD_SET_DI_SNR;

        // Write product number and serial number
        buffer[addr++] = (byte)(prodNr & 0xFF);
        buffer[addr++] = (byte)(prodNr >> 8 & 0xFF);
        buffer[addr++] = (byte)(prodNr >> 16 & 0xFF);
        buffer[addr++] = (byte)(prodNr >> 24 & 0xFF);

        buffer[addr++] = (byte)(snr & 0xFF);
        buffer[addr++] = (byte)(snr >> 8 & 0xFF);
        buffer[addr++] = (byte)(snr >> 16 & 0xFF);
        buffer[addr++] = (byte)(snr >> 24 & 0xFF);

        // Generate CRC
        long crc = generateChecksumCRC32(buffer, buffer.length - 4);

        // Write CRC to buffer
        buffer[buffer.length - 4] = (byte)(crc & 0xFF);
        buffer[buffer.length - 3] = (byte)(crc >> 8 & 0xFF);
        buffer[buffer.length - 2] = (byte)(crc >> 16 & 0xFF);
        buffer[buffer.length - 1] = (byte)(crc >> 24 & 0xFF);

        return writeBlock(buffer, true);
    }

    /**
     * Sends only the low byte of mode, at offset 1.
     */
    public boolean requestSetMode(int mode) {
        byte[] buffer = new byte[COMMAND_SIZE];

        // Guarantee pass through mode is enabled
        if (waitForPthruEnabled(TIMEOUT_PT_ENABLED) == false) {
            return false;
        }

        // Reset buffer
        Arrays.fill(buffer, (byte)0);

        // Define index offset
        int addr = 0;

        // Write command
        buffer[addr++] = CMD_SET_MODE;

        // Write new mode
        buffer[addr++] = (byte)mode;

        // Generate CRC
        long crc = generateChecksumCRC32(buffer, buffer.length - 4);

        // Write CRC to buffer
        buffer[buffer.length - 4] = (byte)(crc & 0xFF);
        buffer[buffer.length - 3] = (byte)(crc >> 8 & 0xFF);
        buffer[buffer.length - 2] = (byte)(crc >> 16 & 0xFF);
        buffer[buffer.length - 1] = (byte)(crc >> 24 & 0xFF);

        return writeBlock(buffer, true);
    }

    /**
     * Fields of one byte are sign-extended into shorts, so a raw 0xFF becomes -1, unlike the
     * masked reads in getGetSettingsResponse. Multi-byte fields are decoded by BytesConverter, and
     * the offsets move by the width of each one.
     */
    public Info getGetInfoResponse() {
        Info info = new Info();

        byte[] buffer = readResponse(TIMEOUT_READ_RESPONSE);
        if (buffer == null) {
            return null;
        }

        // Define index offset
        int idx = 0;
        // Read packet content
        int cmd = buffer[idx++] & 0xFF;

        // Check if status is return
        if (cmd == CMD_RESP_STATUS) {
            int value = buffer[idx++];
            return null;
        } else if (cmd == CMD_GET_INFO) {
            // Read info content
            info.fwVersionMajor = buffer[idx++];
            // Offsets 1 to 4 hold the firmware version bytes and 5 to 8 the second set of version
            // bytes.
            info.fwVersionMinor = buffer[idx++];
            info.fwVersionRev = buffer[idx++];
            info.fwVersionBeta = buffer[idx++];

            info.fwVersionMajorFake = buffer[idx++];
            info.fwVersionMinorFake = buffer[idx++];
            info.fwVersionRevFake = buffer[idx++];
            info.fwVersionBetaFake = buffer[idx++];

            info.configVersion = buffer[idx++];

            // devEui is a copy of offsets 10 to 17.
            info.devEui = Arrays.copyOfRange(buffer, idx, idx + 8);
            idx += 8;

            // snr is 4 bytes at offset 18. prodNr is read as 2 bytes at 22, even though the field
            // is an int.
            info.snr = BytesConverter.bytesToInt(buffer, idx);
            idx+=4;

            info.prodNr = BytesConverter.bytesToShort(buffer, idx);
            idx+=2;

            info.dualInventiveProdNr = BytesConverter.bytesToInt(buffer, idx);
            idx+=4;

            info.dualInventiveSnr = BytesConverter.bytesToInt(buffer, idx);
            idx+=4;

            // mode is at offset 32, and the three signed accelerometer calibration bytes are at 33
            // to 35.
            info.mode = buffer[idx++];

            info.acceleroXAxisCal = buffer[idx++];
            info.acceleroYAxisCal = buffer[idx++];
            info.acceleroZAxisCal = buffer[idx++];
            // captouchCal takes 2 bytes at 36. The three pt1000 calibration values then take 2
            // bytes each, at 38, 40 and 42.
            info.captouchCal = BytesConverter.bytesToInt(buffer, idx, 2);
            idx+=2;

            info.pt1000GainCal = BytesConverter.bytesToShort(buffer, idx);
            idx+=2;

            info.pt1000OffsetCal = BytesConverter.bytesToShort(buffer, idx);
            idx+=2;

            info.pt1000GainTempCal = BytesConverter.bytesToShort(buffer, idx);
            idx+=2;

            // Live values: accelerometer bytes at 44 to 46, followed by three 2-byte values at 47,
            // 49 and 51.
            info.acceleroXVal = buffer[idx++];
            info.acceleroYVal = buffer[idx++];
            info.acceleroZVal = buffer[idx++];

            info.internalTemp = BytesConverter.bytesToInt(buffer, idx, 2);
            idx+=2;

            info.batteryVoltage = BytesConverter.bytesToInt(buffer, idx, 2);
            idx+=2;

            info.captouchVal = BytesConverter.bytesToInt(buffer, idx, 2);
            idx+=2;

            // pt1000Temp takes the last 2 bytes, at offsets 53 and 54. idx is not advanced because
            // nothing follows.
            info.pt1000Temp = BytesConverter.bytesToShort(buffer, idx);
        }
        else {
            Log.i(TAG, "Wrong response command");
            return null;
        }

        return info;
    }

    /**
     * Treats an RESP_ERROR_INVALID_CMD status as protocol version 1 with commandExists false. Any
     * other status, or any other command byte, yields null.
     */
    public ProtocolVersionResult getProtocolVersionResponse() {
        ProtocolVersionResult protocolVersionResult = new ProtocolVersionResult();

        byte[] buffer = readResponse(TIMEOUT_READ_RESPONSE);
        if (buffer == null) {
            return null;
        }

        // Define index offset
        int idx = 0;
        // Read packet content
        int cmd = buffer[idx++] & 0xFF;

        // Check if status is return
        if (cmd == CMD_RESP_STATUS) {
            int error = buffer[idx++];

            // Command unknown to the firmware, assume protocol version 1
            if (error == RESP_ERROR_INVALID_CMD) {
                // A device that does not know CMD_GET_PROTOCOL_VERSION answers with this status,
                // so the version is taken to be 1.
                protocolVersionResult.commandExists = false;
                protocolVersionResult.protocolVersion = 1;
            } else {
                return null;
            }
        }
        else if (cmd == CMD_GET_PROTOCOL_VERSION) {
            protocolVersionResult.commandExists = true;
            protocolVersionResult.protocolVersion = buffer[idx++];
        } else {
            return null;
        }

        return protocolVersionResult;
    }

    /**
     * Each single-byte setting is masked with 0xFF, so a raw 0xC8 reads as 200 rather than -56.
     */
    public Settings getGetSettingsResponse() {
        Settings settings = new Settings();

        byte[] buffer = readResponse(TIMEOUT_READ_RESPONSE);
        if (buffer == null) {
            return null;
        }

        // Define index offset
        int idx = 0;
        // Read packet content
        int cmd = buffer[idx++] & 0xFF;

        // Check if status is return
        if (cmd == CMD_RESP_STATUS) {
            int value = buffer[idx++];
            return null;
        } else if (cmd == CMD_GET_SETTINGS) {
            // Read settings content
            settings.enableLora = buffer[idx++] != 0;

            // appEui and appKey are fresh copies of offsets 2 to 9 and 10 to 25.
            settings.appEui = Arrays.copyOfRange(buffer, idx, idx + 8);
            idx += 8;

            settings.appKey = Arrays.copyOfRange(buffer, idx, idx + 16);
            idx += 16;

            settings.reportMeasureInterval = (short)(buffer[idx++] & 0xFF);
            settings.reportSendInterval = (short)(buffer[idx++] & 0xFF);
            settings.reportHysteresis = (short)(buffer[idx++] & 0xFF);
            settings.reportAlarmHysteresis = (short)(buffer[idx++] & 0xFF);
            settings.reportAckInterval = (short)(buffer[idx++] & 0xFF);
            settings.reportNumberOfTempsInPayload = (short)(buffer[idx++] & 0xFF);
            settings.reportMeasurementReportInterval = (short)(buffer[idx++] & 0xFF);
            settings.reportNumberOfRetries = (short)(buffer[idx++] & 0xFF);

            settings.acceleroXAxisDeviation = (short)(buffer[idx++] & 0xFF);
            settings.acceleroYAxisDeviation = (short)(buffer[idx++] & 0xFF);
            settings.acceleroZAxisDeviation = (short)(buffer[idx++] & 0xFF);

            // captouchAllowedDeviation comes from 4 bytes at offset 37, matching what
            // requestSetSettings writes there.
            settings.captouchAllowedDeviation = BytesConverter.bytesToInt(buffer, idx);
            idx += 4;

            // protocolVersion is offset 41 and is kept as a signed byte.
            settings.protocolVersion = buffer[idx++];

            // For protocol version 0, the retry count is lowered by one, so a raw 4 becomes 3.
            // requestSetSettings sends reportNumberOfRetries without any matching change.
            if (settings.protocolVersion == 0) {
                settings.reportNumberOfRetries--;
            }
        }
        else {
            Log.i(TAG, "Wrong response command");
            return null;
        }

        return settings;
    }

    /**
     * Returns 0 only for a status reply carrying RESP_OK. Every failure and every non-status reply
     * gives -1.
     */
    public int getStatusResponse() {
        byte[] buffer = readResponse(TIMEOUT_READ_RESPONSE);
        if (buffer == null) {
            return -1;
        }
        int idx = 0;
        // Read packet content
        int cmd = buffer[idx++] & 0xFF;

        // Check if status is return
        if (cmd == CMD_RESP_STATUS) {
            int value = buffer[idx++];

            if (value == RESP_OK) {
                return 0;
            }
            else {
                return -1;
            }
        }
        else {
            Log.i(TAG, "Wrong response command");
            return -1;
        }
    }

    /**
     * Returns the signed result byte from offset 1 when byte 0 equals CMD_SECTIONWRITE, and -1
     * otherwise. A result byte of 0xFF therefore also reads as -1.
     */
    public int getSectionWriteResponse() {
        byte[] buffer = readResponse(TIMEOUT_READ_RESPONSE);
        if (buffer == null) {
            return -1;
        }

        // Define index offset
        int idx = 0;

        // Read packet content
        byte cmd = buffer[idx++];
        // Offset 1 is read before the command is checked, and is only used when the command
        // matches.
        byte result = buffer[idx++];

        // byte 0 is not masked here. The comparison still works because CMD_SECTIONWRITE is 1,
        // which is within signed byte range.
        if (cmd == CMD_SECTIONWRITE) {
            return result;
        }
        else {
            Log.i(TAG, "Wrong response command");
            return -1;
        }
    }

    /**
     * Builds the frame that carries no payload: only byte 0 holds the command, bytes 1 to 59 are
     * zero, and the CRC goes at 60 to 63.
     */
    private boolean sendRequest(int command) {
        byte[] buffer = new byte[COMMAND_SIZE];

        // Guarantee pass through mode is enabled
        if (waitForPthruEnabled(TIMEOUT_PT_ENABLED) == false) {
            return false;
        }

        // Reset buffer
        Arrays.fill(buffer, (byte)0);

        // Write command
        buffer[0] = (byte)command;

        // Generate CRC
        long crc = generateChecksumCRC32(buffer, buffer.length - 4);

        // Write CRC to buffer
        buffer[buffer.length - 4] = (byte)(crc & 0xFF);
        buffer[buffer.length - 3] = (byte)(crc >> 8 & 0xFF);
        buffer[buffer.length - 2] = (byte)(crc >> 16 & 0xFF);
        buffer[buffer.length - 1] = (byte)(crc >> 24 & 0xFF);

        return writeBlock(buffer, true);
    }

    /**
     * Encrypts once before the loop, so every retry writes the same bytes. The first attempt
     * writes at once. Each later attempt follows a reconnect and first authenticates with
     * getPassword(). Returns true on the first successful SRAM write, and false once
     * TAG_COMMUNICATION_RETRIES attempts have failed.
     */
    public boolean writeBlock(byte [] block, boolean doEncrypt) {
        // Encryption keys are required when encrypting
        if (doEncrypt && ((aesKey == null) || (iv == null))) {
            return false;
        }

        // Encryption
        byte[] encryptedBlock = Encryptor.encrypt(aesKey, iv, block);

        // Try X times to write data to the device over NFC
        int retries = TAG_COMMUNICATION_RETRIES;
        // With 10 retries, there are at most 10 write attempts, and a failed attempt is followed
        // by a reconnect.
        while (retries > 0) {
            try {
                // Authenticate tag
                if (retries < TAG_COMMUNICATION_RETRIES) {
                    // A reconnect drops the earlier authentication, so it is redone on every retry
                    // but not on the first try.
                    nfcCard.authenticatePlus(getPassword());
                }

                // Write encrypted data to SRAM block
                if (doEncrypt) {
                    // Encryption failed
                    if (encryptedBlock == null) {
                        return false;
                    }

                    // When encryption fails, this returns false at once without retrying, because
                    // encrypting again would give the same result.
                    nfcCard.writeSRAMBlock(encryptedBlock, null);
                }
                else {
                    nfcCard.writeSRAMBlock(block, null);
                }

                Log.i(TAG, "Data written to SRAM");

                // SRAM write succeeded, return true
                return true;
            }
            catch (Exception e) {
                e.printStackTrace();
                retries--;
                reconnect();
            }
        }

        return false;
    }

    /**
     * Polls checkPTwritePossible until it is true or the timer sets the flag after timeoutMs.
     * Exceptions lead to a reconnect and the polling goes on, so only the timer ends a run of
     * failures. Each call starts a new Timer thread, which is cancelled when the loop ends by
     * timeout or success.
     */
    public boolean waitForPthruEnabled(int timeoutMs) {
        // Reset timeout flag
        timeout = false;

        // Create timer for detecting reaching timeout value
        Timer timer = new Timer();
        // Runs once on the Timer thread after timeoutMs. It touches only the shared flag, under
        // the lock.
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                // Set timeout flag
                synchronized (lock) {
                    timeout = true;
                }

            }
        }, timeoutMs);

        // Wait until pass through write is possible
        while (true) {

            try {
                // Check if operation has timed-out
                synchronized (lock) {
                    if (timeout) {
                        Log.i(TAG, "Timeout on check pass through enabled");
                        timer.cancel();
                        return false;
                    }
                }

                // A null nfcCard ends the wait at once with false instead of polling until the
                // timeout.
                if (nfcCard == null) {
                    return false;
                }
                else if (nfcCard.checkPTwritePossible()) {
                    // Stop timer
                    timer.cancel();

                    // Set timeout flag
                    synchronized (lock) {
                        // Setting the flag after success keeps a timer task that has already
                        // started from changing the result. The next wait resets the flag anyway.
                        timeout = true;
                    }

                    Log.i(TAG, "Pass through is enabled");
                    return true;
                }

                Log.i(TAG, "Pass through not enabled");
            } catch (Exception e) {
                e.printStackTrace();
                // The loop keeps going after a reconnect whatever reconnect returns. Only the
                // timeout check ends it.
                reconnect();
            }


        }
    }

    /**
     * Waits for waitForData, then reads one SRAM block, decrypts the first 64 bytes and compares
     * the stored CRC with CRC32 over bytes 0 to 59. Read exceptions use up retries, while a CRC
     * mismatch returns null at once without a retry. The returned array is the decrypted frame, so
     * byte 0 is the response command.
     */
    public byte[] readResponse(int timeoutMs) {
        byte[] longBlock = new byte[SRAM_SIZE];

        // Encryption keys are required
        if ((aesKey == null) || (iv == null)) {
            return null;
        }

        // Wait until data is ready to read from device
        if (waitForData(timeoutMs) == false) {
            return null;
        }

        // Try X times to read data from the device
        int retries = TAG_COMMUNICATION_RETRIES;
        // Uses the same retry pattern as writeBlock: re-authentication only after a failed attempt
        // and its reconnect.
        while (retries > 0) {
            try {
                // Authenticate tag
                if (retries < TAG_COMMUNICATION_RETRIES) {
                    nfcCard.authenticatePlus(getPassword());
                }

                // Read data from SRAM
                byte[] tmp = nfcCard.readSRAMBlock();

                Log.i(TAG, "Data read from SRAM with success");

                // Copy received data to the output buffer
                System.arraycopy(tmp, 0, longBlock, 0, SRAM_SIZE);

                // Decryption
                byte[] decrypted = Encryptor.decrypt(aesKey, iv, longBlock);

                // Create local values
                long crcReceived = BytesConverter.bytesToLong(decrypted, decrypted.length - 4, 4);

                // Generate CRC with 4 bytes less, crc of crc doesn't works
                long crcGen = generateChecksumCRC32(decrypted, decrypted.length - 4);

                // CRC of response is wrong
                if (crcReceived != crcGen) {
                    // A mismatch usually means the frame was corrupted or decrypted with the wrong
                    // key or IV. It is reported only as null.
                    Log.i(TAG, "CRC error, crcReceived = " + crcReceived + " crc gen = " + crcGen);
                    return null;
                }
                else {
                    Log.i(TAG, "CRC success, crcReceived = " + crcReceived + " crc gen = " + crcGen);
                    return decrypted;
                }
            } catch (Exception e) {
                e.printStackTrace();
                retries--;
                reconnect();
            }

        }

        // Failed to read data from NFC tag
        return null;
    }

    /**
     * Polls the NS session register until the SRAM_RF_READY bit is set, which readResponse takes
     * to mean a response is waiting in SRAM. It returns false once timeoutMs has passed.
     */
    public boolean waitForData(int timeoutMs) {
        // Reset timeout flag
        timeout = false;

        // Create timer for detecting reaching timeout value
        Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                // Set timeout flag
                synchronized (lock) {
                    timeout = true;
                }

            }
        }, timeoutMs);

        // Wait until response is ready
        while (true) {
            try {
                // Check if read operation has timed-out
                synchronized (lock) {
                    // This check comes before the register read, so a wait that has timed out
                    // returns even when every read is throwing.
                    if (timeout) {
                        Log.i(TAG, "Timeout on wait for data");
                        timer.cancel();
                        return false;
                    }
                }

                // Read NS registry
                int registryStatus = nfcCard.getSessionRegister(I2C_Enabled_Commands.SR_Offset.NS_REG);

                // Check if response is ready to read
                if ((registryStatus & I2C_Enabled_Commands.NS_Reg_Func.SRAM_RF_READY.getValue()) != 0x00) {
                    // Stop timer
                    timer.cancel();

                    // Set timeout flag
                    synchronized (lock) {
                        // Sets the flag on success so that a timer task that has already started
                        // has no effect. Any timer not yet run is cancelled just above.
                        timeout = true;
                    }

                    Log.i(TAG, "Data ready to be read");

                    return true;
                }

            } catch (Exception e) {
                e.printStackTrace();
                reconnect();
            }

        }
    }

    /**
     * The reverse check of waitForData: it succeeds once the SRAM_I2C_READY bit in the NS register
     * is clear. That means the data written to SRAM has been taken by the I2C side.
     */
    public boolean waitForDataRead(int timeoutMs) {
        // Reset timeout flag
        timeout = false;

        // Create timer for detecting reaching timeout value
        Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                // Set timeout flag
                synchronized (lock) {
                    timeout = true;
                }

            }
        }, timeoutMs);

        // Wait until data has been read by the I2C interface
        while (true) {
            try {
                // Check if read operation has timed-out
                synchronized (lock) {
                    if (timeout) {
                        Log.i(TAG, "Timeout on wait for data read");
                        timer.cancel();
                        return false;
                    }
                }

                // Read NS registry
                int registryStatus = nfcCard.getSessionRegister(I2C_Enabled_Commands.SR_Offset.NS_REG);

                // Check if data has been read by I2C
                if ((registryStatus & I2C_Enabled_Commands.NS_Reg_Func.SRAM_I2C_READY.getValue()) == 0x0) {
                    // Stop timer
                    timer.cancel();

                    // Set timeout flag
                    synchronized (lock) {
                        // As in the other waits, the flag is set after success under the lock, and
                        // the timer is already cancelled.
                        timeout = true;
                    }

                    // A register read that throws leads to a reconnect and the next poll. It does
                    // not end the wait.
                    Log.i(TAG, "Data is read by I2C interface");

                    return true;
                }

            } catch (Exception e) {
                e.printStackTrace();
                reconnect();
            }

        }
    }

    /**
     * Closes and reopens the same Ntag_I2C_Commands object. Returns false when there is no card
     * object or when close or connect throws. The retry loops ignore the result.
     */
    private boolean reconnect() {
        try {
            // Close and open tag again
            if (nfcCard != null) {
                nfcCard.close();
                nfcCard.connect();

                Log.i(TAG, "Tag reconnected after failure");
                return true;
            }

            return false;
        }
        catch (IOException ieo) {
            ieo.printStackTrace();
            return false;
        }
    }

    /**
     * Stores the array reference as given. writeBlock and readResponse use it on every retry
     * through getPassword.
     */
    public void setPassword(byte[] password) {
        nfcPassword = password;
    }

    /**
     * Returns the stored password array itself, not a copy.
     */
    public byte[] getPassword() {
        return nfcPassword;
    }

    /**
     * Generates CRC16 (polynomial 0x1021, initial value 0x1D0F) over the first length bytes of data.
     */
    public static int generateChecksumCRC16(byte[] data, int length){
        // Bitwise, MSB-first CRC. With length 0 the loops do not run, and the result is the
        // initial value 0x1D0F.
        int crc = 0x1D0F;
        int polynomial = 0x1021;
        boolean c15, bit;

        for (int i = 0; i < length; i++) {
            for (int j = 0; j < 8; j++) {
                // bit is input bit j counted from the most significant. When it differs from the
                // old bit 15 of crc, the polynomial is XORed into the shifted value.
                bit = ((data[i]   >> (7-j) & 1) == 1);
                c15 = ((crc >> 15    & 1) == 1);
                crc <<= 1;
                if (c15 ^ bit) crc ^= polynomial;
            }
        }

        // The shifts push bits past 16. The test on bit 15 ignores them, and this mask drops them,
        // giving a result from 0 to 0xFFFF.
        crc &= 0xffff;

        return crc;
    }

    /**
     * Standard CRC32 from java.util.zip over data[0] to data[length - 1]. Callers pass length 60
     * for a 64-byte frame so that the CRC field itself is left out.
     */
    public static long generateChecksumCRC32(byte[] data, int length) {
        CRC32 crc32 = new CRC32();
        crc32.update(data, 0, length);

        // getValue gives the unsigned 32-bit CRC in a long, from 0 to 0xFFFFFFFF. That is why
        // callers split it into four bytes with shifts and masks.
        return crc32.getValue();
    }
}
