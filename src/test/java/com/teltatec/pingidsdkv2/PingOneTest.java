package com.teltatec.pingidsdkv2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.teltatec.pingidsdkv2.types.EnumAuthenticatorResponse;
import com.teltatec.pingidsdkv2.types.PairingInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * One test a job, through PingOne as an app calls it.
 */
@RunWith(RobolectricTestRunner.class)
public class PingOneTest extends SdkTestBase {

    @Test
    public void pairsWithAPairingKey() throws Exception {
        Reply<PairingInfo> reply = startPairing(server.issuePairingKey());

        assertNull(reply.error);
        assertEquals(EnumAuthenticatorResponse.AuthenticatorStatus.completed,
                reply.value.getAuthenticators().get(0).getStatus());
        assertTrue(SecurePreferences.getInstance().isPaired(context));
        assertTrue(SecurePreferences.getInstance().getTotpState(context));
    }
}
