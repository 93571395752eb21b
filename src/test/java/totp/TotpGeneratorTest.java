package totp;

import static org.junit.Assert.assertEquals;

import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class TotpGeneratorTest {

    @Test
    public void matchesTheRfc6238Value() {
        // RFC 6238's SHA-1 vector: time 59 is counter 1, passcode 94287082, whose last six digits count
        assertEquals("287082", TotpGenerator.passcode("12345678901234567890".getBytes(StandardCharsets.US_ASCII), 1));
    }
}
