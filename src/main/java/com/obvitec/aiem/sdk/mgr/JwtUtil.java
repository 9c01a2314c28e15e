/*
 * Signs and checks HS256 JSON Web Tokens using a key built from the caller's secret string.
 * generateToken writes the given claims with an expiry one hour ahead. validateToken verifies the
 * signature and expiry and returns the claims, or turns each parse failure into a RuntimeException
 * whose message is a short code.
 */
package com.obvitec.aiem.sdk.mgr;

import io.jsonwebtoken.Claims;
import io.jsonwebtoken.ExpiredJwtException;
import io.jsonwebtoken.Jwts;
import io.jsonwebtoken.MalformedJwtException;
import io.jsonwebtoken.SignatureAlgorithm;
import io.jsonwebtoken.SignatureException;
import io.jsonwebtoken.UnsupportedJwtException;
import io.jsonwebtoken.security.Keys;

import java.util.Date;
import java.util.Map;

import javax.crypto.SecretKey;

import lombok.extern.slf4j.Slf4j;

/**
 * @desc JWT工具类
 */
@Slf4j
public class JwtUtil {
    // token过期时间（毫秒）
    private static final long EXPIRATION_TIME = 3600 * 1000;

    /**
     * The string is turned into bytes with the platform default charset; jjwt's Keys.hmacShaKeyFor
     * rejects keys shorter than 256 bits.
     */
    private static SecretKey getSecretKey(String appSecret) {
        // 将字符串转换为HMAC SHA密钥
        return Keys.hmacShaKeyFor(appSecret.getBytes());
    }

    /**
     * @param appSecret
     * @param claims
     * @return
     * @desc 生成Token
     */
    public static String generateToken(String appSecret, Map<String, Object> claims) {
        // setExpiration runs after setClaims, so it overrides any "exp" entry in the given map.
        return Jwts.builder()
                .setClaims(claims)
                .setExpiration(new Date(System.currentTimeMillis() + EXPIRATION_TIME))
                .signWith(getSecretKey(appSecret), SignatureAlgorithm.HS256)
                .compact();
    }


    /**
     * @param appSecret
     * @param token
     * @return
     * @desc 验证token
     */
    public static Claims validateToken(String appSecret, String token) {
        Claims claims = null;
        try {
            // parseClaimsJws checks the signature and rejects an expired token before the body is
            // read.
            claims = Jwts.parserBuilder()
                    .setSigningKey(getSecretKey(appSecret))
                    .build()
                    .parseClaimsJws(token)
                    .getBody();
        } catch (ExpiredJwtException e) {
            // Codes: 1001 expired, 1002 unsupported token type, 1003 malformed, 1004 bad
            // signature, 1005 null or empty token string.
            throw new RuntimeException("1001", e);
        } catch (UnsupportedJwtException e) {
            throw new RuntimeException("1002", e);
        } catch (MalformedJwtException e) {
            throw new RuntimeException("1003", e);
        } catch (SignatureException e) {
            throw new RuntimeException("1004", e);
        } catch (IllegalArgumentException e) {
            throw new RuntimeException("1005", e);
        }
        // Every failure throws, so this never returns null.
        return claims;
    }
}
