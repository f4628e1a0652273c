/*
 * Tests check how `DeviceCommunicationInfo`, a singleton reset by reflection before each use,
 * takes NFC keys from a server answer. Code "0" stores the EUI, password and config key, and
 * allows communication. Code "2" marks NFC as disabled, and code "1" marks the device as unknown.
 * Both of those clear the keys, and only one of the two flags is set after each answer. The second
 * test sends real lookups by NFC key and by QR-code key to a local stub server, and finally to an
 * address with no server. It checks that every failure leaves the keys cleared.
 */
package com.dalvomex.lrn_remote.models;

import com.dalvomex.lrn_remote.communication.RetrofitClient;
import com.dalvomex.lrn_remote.models.communication.ApiGetCodeModel;
import com.dalvomex.lrn_remote.stubs.WebServerStub;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class DeviceCommunicationInfoTest {
    static final String EUI = "70B3D57ED0001A2B";

    private static DeviceCommunicationInfo fresh() throws Exception {
        // The cached instance is dropped, so `getInstance` builds one with no keys.
        Field instance = DeviceCommunicationInfo.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        return DeviceCommunicationInfo.getInstance();
    }

    /**
     * Only the code varies between answers. The password and config key are fixed, so a result can
     * be told apart by the fields that get cleared.
     */
    private static ApiGetCodeModel answer(String code) {
        ApiGetCodeModel model = new ApiGetCodeModel();
        model.setCode(code);
        model.setNfcPassword("A1B2C3D4");
        model.setConfigKey("000102030405060708090A0B0C0D0E0F");
        return model;
    }

    @Test
    public void setNfcCommunicationKeysFollowsTheServersCode() throws Exception {
        DeviceCommunicationInfo info = fresh();
        assertFalse(info.canCommunicate());

        assertTrue(info.setNfcCommunicationKeys(EUI, answer("0"), DeviceCommunicationInfo.RETRIEVED_BY_NFC_KEY));
        assertTrue(info.canCommunicate());
        assertEquals(EUI, info.getDevEUI());
        assertEquals("A1B2C3D4", info.getNfcPassword());
        assertEquals("000102030405060708090A0B0C0D0E0F", info.getConfigKey());
        assertEquals(DeviceCommunicationInfo.RETRIEVED_BY_NFC_KEY, info.getRetrievedBy());

        // A refused answer returns false and leaves nothing to communicate with.
        assertFalse(info.setNfcCommunicationKeys(EUI, answer("2"), DeviceCommunicationInfo.RETRIEVED_BY_NFC_KEY));
        assertTrue(info.getServerNfcDisabled());
        assertFalse(info.getServerUnknownDevice());
        assertEquals("", info.getConfigKey());
        assertFalse(info.canCommunicate());

        // The unknown-device answer clears the NFC-disabled flag set just before, and resets the
        // EUI and the retrieval source.
        assertFalse(info.setNfcCommunicationKeys(EUI, answer("1"), DeviceCommunicationInfo.RETRIEVED_BY_NFC_KEY));
        assertFalse(info.getServerNfcDisabled());
        assertTrue(info.getServerUnknownDevice());
        assertEquals("", info.getDevEUI());
        assertEquals(DeviceCommunicationInfo.RETRIEVED_BY_NONE, info.getRetrievedBy());
    }

    @Test
    public void keysComeFromTheServerOrAreLeftCleared() throws Exception {
        WebServerStub server = new WebServerStub();
        // Two nodes are registered, and NFC is disabled for the second one.
        server.addNode(EUI, "NFCKEY01", "A1B2C3D4", "000102030405060708090A0B0C0D0E0F");
        server.addNode("70B3D57ED0009999", "NFCKEY02", "A1B2C3D4", "000102030405060708090A0B0C0D0E0F");
        server.setNfcEnabled("70B3D57ED0009999", false);
        server.start();
        try {
            DeviceCommunicationInfo info = fresh();
            assertTrue(info.getKeyFromServerByNFCKey(EUI, "NFCKEY01"));
            assertTrue(info.canCommunicate());
            assertEquals("A1B2C3D4", info.getNfcPassword());
            assertEquals("000102030405060708090A0B0C0D0E0F", info.getConfigKey());

            // An EUI with an extra digit is unknown to the server, which clears the keys obtained
            // just before.
            assertFalse(info.getKeyFromServerByNFCKey(EUI + "0", "NFCKEY01"));
            assertTrue(info.getServerUnknownDevice());
            assertFalse(info.canCommunicate());
            assertEquals("", info.getConfigKey());

            assertTrue(info.getKeyFromServerByQRCodeKey(EUI, "NFCKEY01"));
            assertEquals(DeviceCommunicationInfo.RETRIEVED_BY_QR_CODE_KEY, info.getRetrievedBy());
            assertEquals("A1B2C3D4", info.getNfcPassword());
            // A wrong key fails the QR-code lookup and clears the password obtained by the
            // previous call.
            assertFalse(info.getKeyFromServerByQRCodeKey(EUI, "WRONGKEY"));
            assertFalse(info.canCommunicate());
            assertEquals("", info.getNfcPassword());

            // Both lookup paths report a node with NFC disabled in the same way.
            for (boolean byQrCode : new boolean[] {false, true}) {
                assertFalse(byQrCode ? info.getKeyFromServerByQRCodeKey("70B3D57ED0009999", "NFCKEY02")
                        : info.getKeyFromServerByNFCKey("70B3D57ED0009999", "NFCKEY02"));
                assertTrue(info.getServerNfcDisabled());
                assertFalse(info.canCommunicate());
                assertEquals("", info.getConfigKey());
            }
        } finally {
            // The server is stopped even when an assertion above fails.
            server.stop();
        }

        // No server at that address
        System.setProperty(RetrofitClient.SERVER_PROPERTY, "http://127.0.0.1:1");
        // With nothing listening, both lookups return false instead of throwing, and the state
        // stays empty.
        try {
            DeviceCommunicationInfo info = fresh();
            assertFalse(info.getKeyFromServerByNFCKey(EUI, "NFCKEY01"));
            assertFalse(info.getKeyFromServerByQRCodeKey(EUI, "NFCKEY01"));
            assertFalse(info.canCommunicate());
            assertEquals("", info.getDevEUI());
        } finally {
            // The property is cleared so later tests don't inherit the address.
            System.clearProperty(RetrofitClient.SERVER_PROPERTY);
        }
    }
}
