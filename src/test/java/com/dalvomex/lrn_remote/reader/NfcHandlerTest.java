package com.dalvomex.lrn_remote.reader;

import com.dalvomex.lrn_remote.exceptions.NotPlusTagException;
import com.dalvomex.lrn_remote.stubs.NodeStub;
import com.dalvomex.lrn_remote.util.BytesConverter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

@RunWith(RobolectricTestRunner.class)
public class NfcHandlerTest {
    static final String EUI = "70B3D57ED0001A2B";
    static final String CONFIG_KEY = "000102030405060708090A0B0C0D0E0F";
    private final NodeStub node = new NodeStub(EUI, "NFCKEY01", "A1B2C3D4", CONFIG_KEY, 1, 2, 3, 0);

    /** A handler with the keys MainActivity would hand it for this node. */
    private NfcHandler handler(String configKey) {
        NfcHandler handler = new NfcHandler(node.tag());
        handler.setEncryptionKeys(BytesConverter.hexStringToByteArray(configKey), Arrays.copyOf(BytesConverter.hexStringToByteArray(EUI), 16));
        handler.setPassword(new byte[] {(byte) 0xD4, (byte) 0xC3, (byte) 0xB2, (byte) 0xA1});
        return handler;
    }

    @Test
    public void readNdefInfoParsesTheNodesUriRecord() {
        NfcHandler.NdefInfo info = handler(CONFIG_KEY).readNdefInfo();
        assertEquals("https://app.demo.iot.example/node?eui=" + EUI + "&version=1.2.3&key=NFCKEY01", info.url);
        assertEquals(EUI, info.devEui);
        assertEquals("1.2.3", info.firmwareVersion);
        assertEquals("NFCKEY01", info.key);
    }

    @Test
    public void getInfoReadsEachFieldAtItsOffset() {
        NfcHandler handler = handler(CONFIG_KEY);
        assertTrue(handler.requestGetInfo());
        NfcHandler.Info info = handler.getGetInfoResponse();
        assertEquals(EUI, BytesConverter.ByteArrayToHexString(info.devEui));
        assertEquals(4711, info.snr);
        assertEquals(12, info.prodNr);
        assertEquals(3001, info.dualInventiveProdNr);
        assertEquals(815, info.dualInventiveSnr);
        assertEquals(-1, info.acceleroYAxisCal);
        assertEquals(500, info.captouchCal);
        assertEquals(64, info.pt1000OffsetCal);
        assertEquals(64, info.acceleroZVal);
        assertEquals(215, info.internalTemp);
        assertEquals(3600, info.batteryVoltage);
        assertEquals(480, info.captouchVal);
        assertEquals(2150, info.pt1000Temp);
    }

    @Test
    public void repliesWithAWrongCrcOrAStatusGiveNull() {
        // The node answers a block it cannot verify with a status; read with the wrong key its CRC fails
        NfcHandler wrongKey = handler("FF0102030405060708090A0B0C0D0E0F");
        assertTrue(wrongKey.requestGetInfo());
        assertNull(wrongKey.getGetInfoResponse());

        NfcHandler handler = handler(CONFIG_KEY);
        assertTrue(handler.requestSetMode(1));
        assertNull(handler.getGetInfoResponse());
        assertTrue(handler.requestDebugInfo());
        assertEquals(-1, handler.getStatusResponse());
        assertTrue(handler.requestSetMode(1));
        assertEquals(0, handler.getStatusResponse());
    }

    @Test
    public void authenticatePlusChecksTheTagAndThePassword() throws Exception {
        Ntag_I2C_Commands card = new Ntag_I2C_Commands(node.tag());
        card.connect();
        card.authenticatePlus(new byte[] {(byte) 0xD4, (byte) 0xC3, (byte) 0xB2, (byte) 0xA1});
        try {
            card.authenticatePlus(new byte[] {(byte) 0xA1, (byte) 0xB2, (byte) 0xC3, (byte) 0xD4});
            fail("wrong password accepted");
        } catch (IOException expected) {
        }
        node.plus = false;
        try {
            card.authenticatePlus(new byte[] {(byte) 0xD4, (byte) 0xC3, (byte) 0xB2, (byte) 0xA1});
            fail("not a plus accepted");
        } catch (NotPlusTagException expected) {
        }
        assertFalse(handler(CONFIG_KEY).authenticate(new byte[] {(byte) 0xD4, (byte) 0xC3, (byte) 0xB2, (byte) 0xA1}));
    }
}
