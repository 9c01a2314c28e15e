/*
 * Checks JwtUtil's round trip: a token made with a secret validates to its claims under that
 * secret, and bad tokens fail with a RuntimeException whose message is a code.
 */
package com.obvitec.aiem.sdk.mgr;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import io.jsonwebtoken.Claims;
import java.util.Map;
import org.junit.jupiter.api.Test;

class JwtUtilTest {
    private static final String SECRET = "0123456789abcdef0123456789abcdef";

    @Test
    void tokenValidatesToItsClaimsWithTheSameSecret() {
        String token = JwtUtil.generateToken(SECRET, Map.of("appId", "app-jwt"));
        Claims claims = JwtUtil.validateToken(SECRET, token);
        assertEquals("app-jwt", claims.get("appId"));
    }

    @Test
    void badTokensThrowTheirCodes() {
        String token = JwtUtil.generateToken(SECRET, Map.of("appId", "app-jwt"));
        // A token checked under a different 32-character secret must fail with message "1004",
        // while a string that is not a token fails with "1003".
        RuntimeException otherSecret = assertThrows(RuntimeException.class,
                () -> JwtUtil.validateToken("fedcba9876543210fedcba9876543210", token));
        assertEquals("1004", otherSecret.getMessage());
        RuntimeException malformed = assertThrows(RuntimeException.class,
                () -> JwtUtil.validateToken(SECRET, "not.a-token"));
        assertEquals("1003", malformed.getMessage());
    }
}
