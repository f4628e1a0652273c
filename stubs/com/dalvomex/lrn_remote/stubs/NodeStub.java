// Stand-in for a LoRa sensor node: its NTAG I2C plus tag (GET_VERSION, PWD_AUTH, READ, FAST_READ,
// FAST_WRITE, SECTOR_SELECT, session registers, SRAM in pass-through mode) and the node firmware
// behind the SRAM, which decrypts each 64-byte block, checks its CRC32 and runs the NfcHandler
// command set on its own state. As an android.nfc.INfcTag it backs a real android.nfc.Tag.
package com.dalvomex.lrn_remote.stubs;

import android.nfc.ErrorCodes;
import android.nfc.INfcTag;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.Tag;
import android.nfc.TransceiveResult;
import android.nfc.tech.NfcA;
import android.nfc.tech.TagTechnology;
import android.os.Bundle;

import com.dalvomex.lrn_remote.reader.NfcHandler;
import com.dalvomex.lrn_remote.util.BytesConverter;
import com.dalvomex.lrn_remote.util.Encryptor;

import java.util.Arrays;

public class NodeStub extends INfcTag.Stub {
    private static final byte[] ACK = {0x0A};
    private static final int PTHRU_ON = 0x40, PTHRU_DIR_RF_TO_I2C = 0x01;
    private static final int RF_FIELD_PRESENT = 0x01, SRAM_RF_READY = 0x08;

    public final String devEui;
    public final String nfcKey;
    private final byte[] key;
    private final byte[] iv = new byte[16];
    private final byte[] password;

    public boolean present = true;
    public boolean plus = true;
    public int protocolVersion = 1;
    public int[] version;
    public int mode = 0;
    /** A node whose flash test fails also stores firmware images wrongly. */
    public boolean flashOk = true;
    /** The last firmware image the node took. */
    public byte[] firmware = null;
    public int reboots = 0;
    /** Settings bytes 1-40 of the GET_SETTINGS / SET_SETTINGS blocks: LoRa flag, App EUI, App Key, report bytes, deviations, captouch. */
    public final byte[] settings = new byte[40];
    /** When 0 or more, the node is taken away after that many firmware blocks. */
    public int removeAfterBlocks = -1;

    private final byte[] memory = new byte[256 * 4];
    private final byte[] sram = new byte[64];
    private int sector = 0;
    private boolean sectorSelectPending = false;
    private boolean responseReady = false;

    private byte[] image = null;
    private int imageCrc16;
    private int blocksReceived;

    public NodeStub(String devEui, String nfcKey, String nfcPassword, String configKey, int... version) {
        this.devEui = devEui;
        this.nfcKey = nfcKey;
        this.key = BytesConverter.hexStringToByteArray(configKey);
        System.arraycopy(BytesConverter.hexStringToByteArray(devEui), 0, iv, 0, 8);
        // The tag holds the password as the app sends it: the server's bytes reversed
        byte[] pwd = BytesConverter.hexStringToByteArray(nfcPassword);
        this.password = new byte[] {pwd[3], pwd[2], pwd[1], pwd[0]};
        this.version = version;

        // LoRa on, App EUI, App Key, measurement 10, send 60, hysteresis 1, alarm 2, ack 5, temps 4, report 30, retries 3
        byte[] initial = {1, 0x70, (byte) 0xB3, (byte) 0xD5, 0x7E, (byte) 0xD0, 0x00, 0x00, 0x01};
        System.arraycopy(initial, 0, settings, 0, initial.length);
        for (int i = 0; i < 16; i++) settings[9 + i] = (byte) (0x10 + i);
        byte[] report = {10, 60, 1, 2, 5, 4, 30, 3};
        System.arraycopy(report, 0, settings, 25, report.length);
        writeNdef();
    }

    /** The Tag that Android hands the app when this node is tapped. */
    public Tag tag() {
        Bundle extras = new Bundle();
        extras.putShort(NfcA.EXTRA_SAK, (short) 0);
        extras.putByteArray(NfcA.EXTRA_ATQA, new byte[] {0x44, 0x00});
        byte[] uid = Arrays.copyOf(BytesConverter.hexStringToByteArray(devEui), 7);
        return new Tag(uid, new int[] {TagTechnology.NFC_A}, new Bundle[] {extras}, 1, 1L, this);
    }

    public String versionString() {
        return version[0] + "." + version[1] + "." + version[2];
    }

    /** The NDEF message: one URI record with the node's DevEUI, firmware version and NFC key. */
    private void writeNdef() {
        byte[] message = new NdefMessage(NdefRecord.createUri("https://app.demo.iot.example/node?eui=" + devEui
                + "&version=" + versionString() + "&key=" + nfcKey)).toByteArray();
        Arrays.fill(memory, 16, memory.length, (byte) 0);
        memory[12] = (byte) 0xE1; memory[13] = 0x10; memory[14] = 0x6D; // capability container
        memory[16] = 0x03;
        memory[17] = (byte) message.length;
        System.arraycopy(message, 0, memory, 18, message.length);
        memory[18 + message.length] = (byte) 0xFE;
    }

    // ---- The tag: NTAG I2C plus commands ----

    @Override
    public synchronized TransceiveResult transceive(int handle, byte[] cmd, boolean raw) {
        if (!present) {
            return new TransceiveResult(TransceiveResult.RESULT_TAGLOST, null);
        }
        if (sectorSelectPending) {
            sectorSelectPending = false;
            sector = cmd[0];
            return new TransceiveResult(TransceiveResult.RESULT_FAILURE, null); // passive ACK
        }
        int code = cmd[0] & 0xFF;
        if (code == 0x60) {
            return ok(new byte[] {0x00, 0x04, 0x04, 0x05, 0x02, (byte) (plus ? 0x02 : 0x01), 0x13, 0x03});
        } else if (code == 0x1B) {
            return Arrays.equals(Arrays.copyOfRange(cmd, 1, 5), password) ? ok(new byte[] {0, 0}) : fail();
        } else if (code == 0xC2) {
            sectorSelectPending = true;
            return ok(ACK);
        } else if (code == 0x30) {
            return ok(read(cmd[1] & 0xFF, (cmd[1] & 0xFF) + 3));
        } else if (code == 0x3A) {
            return ok(read(cmd[1] & 0xFF, cmd[2] & 0xFF));
        } else if (code == 0xA6 && sector == 0 && (cmd[1] & 0xFF) == 0xF0 && (cmd[2] & 0xFF) == 0xFF) {
            System.arraycopy(cmd, 3, sram, 0, 64);
            receiveBlock();
            return ok(ACK);
        }
        return fail();
    }

    private byte[] read(int first, int last) {
        byte[] out = new byte[(last - first + 1) * 4];
        for (int page = first; page <= last; page++) {
            int p = page & 0xFF;
            byte[] data;
            if (sector == 3 && p == 0xF8) {
                data = new byte[] {(byte) (PTHRU_ON | (responseReady ? 0 : PTHRU_DIR_RF_TO_I2C)), 0, 0, 0};
            } else if (sector == 3 && p == 0xF9) {
                data = new byte[] {0, 0, (byte) (RF_FIELD_PRESENT | (responseReady ? SRAM_RF_READY : 0)), 0};
            } else if (sector == 0 && p >= 0xF0) {
                data = Arrays.copyOfRange(sram, (p - 0xF0) * 4, (p - 0xF0) * 4 + 4);
                // Reading the last SRAM page hands the SRAM back to the NFC side
                if (p == 0xFF) responseReady = false;
            } else if (sector == 0) {
                data = Arrays.copyOfRange(memory, p * 4, p * 4 + 4);
            } else {
                data = new byte[4];
            }
            System.arraycopy(data, 0, out, (page - first) * 4, 4);
        }
        return out;
    }

    // ---- The node firmware behind the SRAM ----

    private void receiveBlock() {
        byte[] block = Encryptor.decrypt(key, iv, sram);
        if (image != null) {
            receiveFirmwareBlock(block);
            return;
        }
        long crc = BytesConverter.bytesToLong(block, 60, 4);
        if (crc != NfcHandler.generateChecksumCRC32(block, 60)) {
            status(NfcHandler.RESP_ERROR_CRC);
            return;
        }
        switch (block[0]) {
            case NfcHandler.CMD_GET_PROTOCOL_VERSION:
                respond((byte) NfcHandler.CMD_GET_PROTOCOL_VERSION, (byte) protocolVersion);
                break;
            case NfcHandler.CMD_GET_INFO:
                respond(info());
                break;
            case NfcHandler.CMD_GET_SETTINGS:
                byte[] reply = new byte[42];
                reply[0] = NfcHandler.CMD_GET_SETTINGS;
                System.arraycopy(settings, 0, reply, 1, 40);
                reply[41] = (byte) protocolVersion;
                respond(reply);
                break;
            case NfcHandler.CMD_SET_SETTINGS:
                System.arraycopy(block, 1, settings, 0, 40);
                status(NfcHandler.RESP_OK);
                break;
            case NfcHandler.CMD_SET_MODE:
                mode = block[1];
                status(NfcHandler.RESP_OK);
                break;
            case NfcHandler.CMD_EXEC_CALIBRATION:
                status(NfcHandler.RESP_OK);
                break;
            case NfcHandler.CMD_GET_FLASH_TEST_RESULT:
                respond((byte) NfcHandler.CMD_GET_FLASH_TEST_RESULT, (byte) (flashOk ? 1 : 0));
                break;
            case NfcHandler.CMD_REBOOT:
                reboots++;
                break;
            case NfcHandler.CMD_SECTIONWRITE:
                image = new byte[BytesConverter.bytesToInt(block, 1)];
                imageCrc16 = BytesConverter.bytesToInt(block, 5, 2);
                blocksReceived = 0;
                break;
            default:
                status(NfcHandler.RESP_ERROR_INVALID_CMD);
        }
    }

    /** Firmware blocks: 2-byte block number, then 62 bytes of the image. */
    private void receiveFirmwareBlock(byte[] block) {
        int offset = BytesConverter.bytesToInt(block, 0, 2) * 62;
        System.arraycopy(block, 2, image, offset, Math.min(62, image.length - offset));
        if (!flashOk) {
            image[offset] ^= 0x01;
        }
        blocksReceived++;
        if (blocksReceived == removeAfterBlocks) {
            present = false;
        }
        if (blocksReceived * 62 >= image.length) {
            boolean valid = NfcHandler.generateChecksumCRC16(image, image.length) == imageCrc16;
            if (valid) {
                // The image starts with the version it brings
                firmware = image;
                version = new int[] {image[0], image[1], image[2], image[3]};
                writeNdef();
            }
            image = null;
            respond((byte) NfcHandler.CMD_SECTIONWRITE, (byte) (valid ? 0 : 1));
        }
    }

    /** GET_INFO reply, offsets as NfcHandler.getGetInfoResponse reads them. */
    private byte[] info() {
        byte[] b = new byte[55];
        b[0] = NfcHandler.CMD_GET_INFO;
        for (int i = 0; i < 4; i++) {
            b[1 + i] = (byte) version[i];
            b[5 + i] = (byte) version[i];
        }
        b[9] = 1; // config version
        System.arraycopy(BytesConverter.hexStringToByteArray(devEui), 0, b, 10, 8);
        putLe(b, 18, 4, 4711);     // snr
        putLe(b, 22, 2, 12);       // product number
        putLe(b, 24, 4, 3001);     // second product number
        putLe(b, 28, 4, 815);      // second serial number
        b[32] = (byte) mode;
        b[33] = 2; b[34] = -1; b[35] = 3;   // accelerometer calibration
        putLe(b, 36, 2, 500);      // captouch calibration
        putLe(b, 38, 2, 0);        // pt1000 gain
        putLe(b, 40, 2, 64);       // pt1000 offset
        putLe(b, 42, 2, 0);        // pt1000 gain-temp
        b[44] = 0; b[45] = 1; b[46] = 64;   // accelerometer values
        putLe(b, 47, 2, 215);      // internal temperature, tenths
        putLe(b, 49, 2, 3600);     // battery, millivolts
        putLe(b, 51, 2, 480);      // captouch
        putLe(b, 53, 2, 2150);     // pt1000 temperature, hundredths
        return b;
    }

    private static void putLe(byte[] b, int idx, int length, int value) {
        for (int i = 0; i < length; i++) b[idx + i] = (byte) (value >> (8 * i));
    }

    private void status(int code) {
        respond((byte) NfcHandler.CMD_RESP_STATUS, (byte) code);
    }

    /** Puts an encrypted reply with its CRC32 in the SRAM for the NFC side to read. */
    private void respond(byte... content) {
        byte[] block = new byte[64];
        System.arraycopy(content, 0, block, 0, content.length);
        putLe(block, 60, 4, (int) NfcHandler.generateChecksumCRC32(block, 60));
        System.arraycopy(Encryptor.encrypt(key, iv, block), 0, sram, 0, 64);
        responseReady = true;
    }

    private static TransceiveResult ok(byte[] data) {
        return new TransceiveResult(TransceiveResult.RESULT_SUCCESS, data);
    }

    private static TransceiveResult fail() {
        return new TransceiveResult(TransceiveResult.RESULT_FAILURE, null);
    }

    // ---- The rest of INfcTag ----

    @Override public int connect(int handle, int tech) { return present ? ErrorCodes.SUCCESS : ErrorCodes.ERROR_CONNECT; }
    @Override public int reconnect(int handle) { sector = 0; return connect(handle, 0); }
    @Override public int[] getTechList(int handle) { return new int[] {TagTechnology.NFC_A}; }
    @Override public boolean isNdef(int handle) { return false; }
    @Override public boolean isPresent(int handle) { return present; }
    @Override public NdefMessage ndefRead(int handle) { return null; }
    @Override public int ndefWrite(int handle, NdefMessage msg) { return ErrorCodes.ERROR_IO; }
    @Override public int ndefMakeReadOnly(int handle) { return ErrorCodes.ERROR_IO; }
    @Override public boolean ndefIsWritable(int handle) { return false; }
    @Override public int formatNdef(int handle, byte[] key) { return ErrorCodes.ERROR_IO; }
    @Override public Tag rediscover(int handle) { return null; }
    /**
     * The timeout is ignored and getTimeout gives 0, while Android's NFC service keeps the timeout
     * set for each technology.
     */
    @Override public int setTimeout(int technology, int timeout) { return ErrorCodes.SUCCESS; }
    @Override public int getTimeout(int technology) { return 0; }
    @Override public void resetTimeouts() { }
    @Override public boolean canMakeReadOnly(int ndefType) { return false; }
    /**
     * This is fixed at 253 for every technology, while Android's NFC service reports the
     * controller's limit.
     */
    @Override public int getMaxTransceiveLength(int technology) { return 253; }
    @Override public boolean getExtendedLengthApdusSupported() { return false; }
    @Override public boolean isTagUpToDate(long cookie) { return true; }
}
