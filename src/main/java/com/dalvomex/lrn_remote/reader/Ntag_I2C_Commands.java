package com.dalvomex.lrn_remote.reader;

import android.nfc.FormatException;
import android.nfc.NdefMessage;
import android.nfc.Tag;
import android.nfc.tech.NfcA;

import com.dalvomex.lrn_remote.exceptions.NotPlusTagException;
import com.dalvomex.lrn_remote.listeners.WriteSRAMListener;

import java.io.IOException;
import java.util.Arrays;

/**
 * The NTAG I2C plus commands over NfcA, as the chip's datasheet gives them: the NDEF message in
 * the user memory of sector 0, the session registers at page 0xF8 of sector 3, and the SRAM at
 * pages 0xF0-0xFF of sector 0 in pass-through mode.
 */
public class Ntag_I2C_Commands extends I2C_Enabled_Commands {
    private static final byte CMD_GET_VERSION = (byte) 0x60;
    private static final byte CMD_READ = (byte) 0x30;
    private static final byte CMD_FAST_READ = (byte) 0x3A;
    private static final byte CMD_FAST_WRITE = (byte) 0xA6;
    private static final byte CMD_SECTOR_SELECT = (byte) 0xC2;
    private static final byte CMD_PWD_AUTH = (byte) 0x1B;

    private static final int USER_MEMORY_PAGE = 0x04;
    private static final int SESSION_REGISTER_PAGE = 0xF8;
    private static final int SESSION_REGISTER_SECTOR = 3;
    private static final byte SRAM_BEGIN = (byte) 0xF0;
    private static final byte SRAM_END = (byte) 0xFF;
    private static final int SRAM_SIZE = 64;
    /** NC_REG flags: pass-through on, and its direction from NFC to I2C. */
    private static final int PTHRU_ON_OFF = 0x40;
    private static final int PTHRU_DIR = 0x01;

    /** Byte 5 of the GET_VERSION answer, the major product version: 2 for a plus. */
    private static final int VERSION_PLUS = 0x02;

    private static final int TLV_NULL = 0x00;
    private static final int TLV_NDEF = 0x03;
    private static final int TLV_TERMINATOR = 0xFE;

    private final NfcA nfca;
    /**
     * This tracks the tag's selected sector so that SECTOR_SELECT is sent only when the sector
     * changes.
     */
    private int currentSector = 0;

    public Ntag_I2C_Commands(Tag tag) {
        nfca = NfcA.get(tag);
    }

    public void connect() throws IOException {
        nfca.connect();
        // A new activation starts in sector 0
        currentSector = 0;
    }

    public void close() throws IOException {
        nfca.close();
    }

    public boolean isConnected() {
        return nfca.isConnected();
    }

    /**
     * Sends the password with PWD_AUTH; the tag answers with its 2-byte PACK, or not at all for a
     * wrong password.
     */
    public void authenticatePlus(byte[] password) throws IOException, NotPlusTagException {
        byte[] version = nfca.transceive(new byte[] {CMD_GET_VERSION});
        // A GET_VERSION answer has 8 bytes, and byte 5 tells the plus apart from other chips.
        if (version.length < 8 || version[5] != VERSION_PLUS) {
            throw new NotPlusTagException("Tag is not an NTAG I2C plus");
        }

        byte[] command = new byte[5];
        command[0] = CMD_PWD_AUTH;
        // Only the first 4 bytes of the password are sent, so it must hold at least 4.
        System.arraycopy(password, 0, command, 1, 4);
        byte[] pack = nfca.transceive(command);
        // Any answer other than a 2-byte PACK counts as a failed login.
        if (pack.length != 2) {
            throw new IOException("Authentication failed");
        }
    }

    public NdefMessage readNDEF() throws IOException, FormatException {
        sectorSelect(0);

        // Find the NDEF message TLV at the start of the user memory
        byte[] head = nfca.transceive(new byte[] {CMD_READ, (byte) USER_MEMORY_PAGE});
        int idx = 0;
        // The loop steps over NULL TLVs (1 byte) and other TLVs (type, one-byte length, value). It
        // stops 4 bytes before the end so a 3-byte length form still fits in the block.
        while (idx < head.length - 4 && (head[idx] & 0xFF) != TLV_NDEF) {
            int type = head[idx] & 0xFF;
            if (type == TLV_TERMINATOR) {
                throw new FormatException("No NDEF message on the tag");
            }
            idx += (type == TLV_NULL) ? 1 : 2 + (head[idx + 1] & 0xFF);
        }
        // The loop can also stop because it ran out of bytes, so the type is checked again here.
        if ((head[idx] & 0xFF) != TLV_NDEF) {
            throw new FormatException("No NDEF message on the tag");
        }

        int length = head[idx + 1] & 0xFF;
        int start = idx + 2;
        // A length byte of 0xFF means a 2-byte big-endian length follows. For example, 03 FF 01 20
        // gives length 288 with the data starting at idx + 4.
        if (length == 0xFF) {
            length = ((head[idx + 2] & 0xFF) << 8) | (head[idx + 3] & 0xFF);
            start = idx + 4;
        }

        // For example, an NDEF TLV at idx 0 with length 20 has start 2. The last page is 4 + 21 /
        // 4 = 9, so FAST_READ returns pages 4 to 9 (24 bytes) and bytes 2 to 21 are copied.
        int lastPage = USER_MEMORY_PAGE + (start + length - 1) / 4;
        byte[] data = nfca.transceive(new byte[] {CMD_FAST_READ, (byte) USER_MEMORY_PAGE, (byte) lastPage});
        return new NdefMessage(Arrays.copyOfRange(data, start, start + length));
    }

    public void writeSRAMBlock(byte[] data, WriteSRAMListener listener) throws IOException {
        sectorSelect(0);

        // FAST_WRITE takes the command, the start page, the end page and 64 bytes. Only the first
        // 64 bytes of data are sent, so data must hold at least 64.
        byte[] command = new byte[3 + SRAM_SIZE];
        command[0] = CMD_FAST_WRITE;
        command[1] = SRAM_BEGIN;
        command[2] = SRAM_END;
        System.arraycopy(data, 0, command, 3, SRAM_SIZE);
        nfca.transceive(command);

        if (listener != null) {
            // The listener runs only after the tag has taken the block.
            listener.onWriteSRAM();
        }
    }

    public byte[] readSRAMBlock() throws IOException {
        sectorSelect(0);
        // This returns the 64 bytes of pages 0xF0 to 0xFF.
        return nfca.transceive(new byte[] {CMD_FAST_READ, SRAM_BEGIN, SRAM_END});
    }

    /**
     * Pass-through writes from NFC are possible while pass-through is on and points from NFC to
     * I2C.
     */
    public boolean checkPTwritePossible() throws IOException {
        byte[] registers = readSessionRegisters();
        // Sign extension of the byte does not touch bits 0x40 and 0x01.
        int nc = registers[SR_Offset.NC_REG.getValue()];
        return (nc & PTHRU_ON_OFF) != 0 && (nc & PTHRU_DIR) != 0;
    }

    public int getSessionRegister(SR_Offset offset) throws IOException {
        // Masking with 0xFF gives the register as 0 to 255.
        return readSessionRegisters()[offset.getValue()] & 0xFF;
    }

    private byte[] readSessionRegisters() throws IOException {
        sectorSelect(SESSION_REGISTER_SECTOR);
        // READ at 0xF8 returns pages 0xF8 to 0xFB, and SR_Offset indexes into those 16 bytes.
        return nfca.transceive(new byte[] {CMD_READ, (byte) SESSION_REGISTER_PAGE});
    }

    /**
     * SECTOR_SELECT takes two packets; the tag answers the second one with silence (a passive
     * ACK), which NfcA reports as a failed transceive.
     */
    private void sectorSelect(int sector) throws IOException {
        // This relies on currentSector matching the tag, which connect() and this method keep up.
        if (currentSector == sector) {
            return;
        }
        nfca.transceive(new byte[] {CMD_SECTOR_SELECT, (byte) 0xFF});
        try {
            nfca.transceive(new byte[] {(byte) sector, 0x00, 0x00, 0x00});
        } catch (IOException passiveAck) {
            // No answer means the sector is selected
        }
        // If the first packet throws, the exception is passed on and the old sector stays
        // recorded.
        currentSector = sector;
    }
}
