/*
 * Runs NfcHandler and Ntag_I2C_Commands under Robolectric against the Tag that a NodeStub backs,
 * so every request is encrypted, written to the node's SRAM and answered by the node's own state.
 * Each test builds its handler through handler(), which hands over the same key, IV and password
 * the node was built with. The node field is fresh for each test, because JUnit makes a new
 * instance per test, so setting plus or protocolVersion cannot leak into other tests.
 */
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
    /**
     * The trailing 1, 2, 3, 0 is the node's firmware version, and its first three parts appear in
     * the NDEF URL.
     */
    private final NodeStub node = new NodeStub(EUI, "NFCKEY01", "A1B2C3D4", CONFIG_KEY, 1, 2, 3, 0);

    /** A handler with the keys MainActivity would hand it for this node. */
    private NfcHandler handler(String configKey) {
        NfcHandler handler = new NfcHandler(node.tag());
        // The IV is the 8-byte DevEUI padded with zeros to 16 bytes, the same IV the node builds
        // for itself.
        handler.setEncryptionKeys(BytesConverter.hexStringToByteArray(configKey), Arrays.copyOf(BytesConverter.hexStringToByteArray(EUI), 16));
        // The server's password A1B2C3D4 in reverse byte order. The node keeps it reversed, so
        // only this order passes PWD_AUTH.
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
        // The node stores this calibration byte as 0xFF, so -1 shows that it is read as a signed
        // byte.
        assertEquals(-1, info.acceleroYAxisCal);
        assertEquals(500, info.captouchCal);
        assertEquals(64, info.pt1000OffsetCal);
        // Taken from the third accelerometer value byte, 64.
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
        // The key differs from CONFIG_KEY only in its first byte, and that is already enough to
        // make the reply unreadable.
        assertNull(wrongKey.getGetInfoResponse());

        NfcHandler handler = handler(CONFIG_KEY);
        assertTrue(handler.requestSetMode(1));
        // The reply to SET_MODE is a status block, not a GET_INFO block, so asking for info yields
        // null.
        assertNull(handler.getGetInfoResponse());
        assertTrue(handler.requestDebugInfo());
        // The node does not know the debug-info command and answers with an invalid-command
        // status, which the test expects to read as -1.
        assertEquals(-1, handler.getStatusResponse());
        assertTrue(handler.requestSetMode(1));
        // A RESP_OK status reads as 0.
        assertEquals(0, handler.getStatusResponse());
    }

    @Test
    public void authenticatePlusChecksTheTagAndThePassword() throws Exception {
        Ntag_I2C_Commands card = new Ntag_I2C_Commands(node.tag());
        card.connect();
        card.authenticatePlus(new byte[] {(byte) 0xD4, (byte) 0xC3, (byte) 0xB2, (byte) 0xA1});
        try {
            // The password in server order is not the order the tag holds, so PWD_AUTH fails and
            // an IOException is expected.
            card.authenticatePlus(new byte[] {(byte) 0xA1, (byte) 0xB2, (byte) 0xC3, (byte) 0xD4});
            fail("wrong password accepted");
        } catch (IOException expected) {
        }
        // The tag now reports 0x01 instead of 0x02 in its GET_VERSION reply.
        node.plus = false;
        try {
            card.authenticatePlus(new byte[] {(byte) 0xD4, (byte) 0xC3, (byte) 0xB2, (byte) 0xA1});
            fail("not a plus accepted");
        } catch (NotPlusTagException expected) {
        }
        // Through the handler the same non-plus tag gives false instead of an exception.
        assertFalse(handler(CONFIG_KEY).authenticate(new byte[] {(byte) 0xD4, (byte) 0xC3, (byte) 0xB2, (byte) 0xA1}));
    }

    @Test
    public void settingsRoundTripAtTheirOffsetsAndProtocolZeroShiftsTheRetries() {
        NfcHandler handler = handler(CONFIG_KEY);
        NfcHandler.Settings settings = new NfcHandler.Settings();
        settings.appEui = BytesConverter.hexStringToByteArray("0102030405060708");
        settings.appKey = BytesConverter.hexStringToByteArray("F0057FCE9261CA90B4DF3E77C3032CB5");
        settings.reportMeasureInterval = 200;
        settings.reportNumberOfRetries = 4;
        settings.acceleroZAxisDeviation = 9;
        settings.captouchAllowedDeviation = 0x01020304;
        assertTrue(handler.requestSetSettings(settings));
        assertEquals(0, handler.getStatusResponse());
        // Node bytes are the block's bytes 1-40
        assertEquals(0, node.settings[0]);
        // Index 8 is the last App EUI byte (block bytes 2-9), and index 9 the first App Key byte.
        assertEquals(0x08, node.settings[8]);
        assertEquals((byte) 0xF0, node.settings[9]);
        assertEquals((byte) 200, node.settings[25]);
        assertEquals(4, node.settings[32]);
        assertEquals(9, node.settings[35]);
        // 0x01020304 is stored little-endian across indexes 36-39: 04 at 36 and 01 at 39.
        assertEquals(4, node.settings[36]);
        assertEquals(1, node.settings[39]);

        assertTrue(handler.requestGetSettings());
        NfcHandler.Settings read = handler.getGetSettingsResponse();
        assertFalse(read.enableLora);
        assertEquals("F0057FCE9261CA90B4DF3E77C3032CB5", BytesConverter.ByteArrayToHexString(read.appKey));
        assertEquals(200, read.reportMeasureInterval);
        assertEquals(4, read.reportNumberOfRetries);
        assertEquals(0x01020304, read.captouchAllowedDeviation);
        // Read from byte 41 of the reply, where the node puts its protocolVersion.
        assertEquals(1, read.protocolVersion);

        node.protocolVersion = 0;
        assertTrue(handler.requestGetSettings());
        // With protocol 0 reported, the same stored bytes must decode to 3 retries rather than the
        // 4 written.
        assertEquals(3, handler.getGetSettingsResponse().reportNumberOfRetries);
    }

    @Test
    public void crc16IsTheAugCcittVariant() {
        // 0xE5CC is the published check value of CRC-16/AUG-CCITT for "123456789".
        assertEquals(0xE5CC, NfcHandler.generateChecksumCRC16("123456789".getBytes(), 9));
    }

    @Test
    public void sectionWriteResponseGivesTheNodesResultOrMinusOne() {
        NfcHandler handler = handler(CONFIG_KEY);
        // The node takes the first four image bytes as its new version, so this image brings
        // 1.3.0.0.
        byte[] image = {1, 3, 0, 0};
        byte[] block = new byte[64];
        // A firmware block is a 2-byte block number, here 0, followed by image bytes from offset
        // 2. One block covers this 4-byte image, since a block holds up to 62.
        System.arraycopy(image, 0, block, 2, 4);
        // The first pass uses the image's true CRC16, so the node answers 0. The second uses a
        // wrong CRC, so it answers 1.
        for (int crc : new int[] {NfcHandler.generateChecksumCRC16(image, 4), 0x1234}) {
            assertTrue(handler.requestSectionWrite(image.length, crc));
            assertTrue(handler.writeBlock(block, true));
            assertEquals(crc == 0x1234 ? 1 : 0, handler.getSectionWriteResponse());
        }
        assertTrue(handler.requestGetInfo());
        // The last reply is now a GET_INFO block, not a section-write result, so -1 is expected.
        assertEquals(-1, handler.getSectionWriteResponse());
    }
}
