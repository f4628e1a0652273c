package com.dalvomex.lrn_remote.models;

import com.dalvomex.lrn_remote.models.communication.ApiGetCodeModel;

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
        Field instance = DeviceCommunicationInfo.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        return DeviceCommunicationInfo.getInstance();
    }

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

        assertFalse(info.setNfcCommunicationKeys(EUI, answer("2"), DeviceCommunicationInfo.RETRIEVED_BY_NFC_KEY));
        assertTrue(info.getServerNfcDisabled());
        assertFalse(info.getServerUknownDevice());
        assertEquals("", info.getConfigKey());
        assertFalse(info.canCommunicate());

        assertFalse(info.setNfcCommunicationKeys(EUI, answer("1"), DeviceCommunicationInfo.RETRIEVED_BY_NFC_KEY));
        assertFalse(info.getServerNfcDisabled());
        assertTrue(info.getServerUknownDevice());
        assertEquals("", info.getDevEUI());
        assertEquals(DeviceCommunicationInfo.RETRIEVED_BY_NONE, info.getRetrievedBy());
    }
}
