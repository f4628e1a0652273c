package com.dalvomex.lrn_remote.reader;

/**
 * The session registers of an NTAG I2C tag and the flags in them.
 */
public abstract class I2C_Enabled_Commands {

    /**
     * Offsets of the session registers in the block read at their page.
     */
    public enum SR_Offset {
        /**
         * These are byte indexes into the 16 bytes that READ returns for the session register
         * page. NC_REG is the first of those bytes.
         */
        NC_REG(0),
        NS_REG(6);

        private final int value;

        SR_Offset(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    /**
     * Flags of the NS_REG: SRAM_RF_READY is set while the I2C side has data for NFC to read,
     * SRAM_I2C_READY while data written from NFC waits for the I2C side.
     */
    public enum NS_Reg_Func {
        /**
         * These are bit masks to AND with the NS_REG value read through SR_Offset.NS_REG.
         */
        SRAM_RF_READY(0x08),
        SRAM_I2C_READY(0x10);

        private final int value;

        NS_Reg_Func(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }
}
