/*
 * Checks the SDK's life cycle: one instance per appId until release, the signed handshake and the
 * auth state it reports, and reconnecting when the gateway comes back.
 */
package com.obvitec.aiem.sdk;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson2.JSONArray;
import com.obvitec.aiem.sdk.enums.AgentCallbackType;
import gateway.GatewayStub;
import java.util.List;
import org.junit.jupiter.api.Test;

/** Instances per appId, the signed handshake and its auth state, reconnecting. */
class AgentSdkTest extends GatewayTestBase {

    /**
     * create with a live appId returns that instance and ignores the other key and secret; after
     * release the appId is unregistered, its robot callbacks are gone and create builds a new
     * instance. fresh is released here because the teardown releases only sdk.
     */
    @Test
    void sameAppIdGivesTheSameInstanceUntilRelease() throws Exception {
        connect("app-instances", s -> { });
        String url = sdk.getUrl();
        assertSame(sdk, AgentSdk.create(url, "app-instances", "other-key", "other-secret"));
        assertSame(sdk, AgentSdk.get("app-instances"));
        assertTrue(AgentSdk.listAppIds().contains("app-instances"));
        assertEquals("java", AgentSdk.getSdkLanguage());

        sdk.release();
        await(() -> sdk.getLinkskyClient().isClosed());
        assertTrue(sdk.getLinkskyClient().isClosed());
        assertNull(AgentSdk.get("app-instances"));
        assertNull(sdk.getRobotCallback(AgentCallbackType.ASR_2_LLM));
        AgentSdk fresh = AgentSdk.create(url, "app-instances", "key-app-instances", "secret-app-instances");
        assertNotSame(sdk, fresh);
        fresh.release();
    }

    @Test
    void signedHandshakeReportsAuthAndMetaWithTheCallbackTypes() throws Exception {
        connect("app-connect", s -> { });
        // callbackTypes gives the types the handshake carried as JSON array text; asr2llm,
        // audio2tts and audioVideo2vlm are among those connect registers.
        List<String> types = JSONArray.parseArray(gateway.callbackTypes(), String.class);
        assertTrue(types.containsAll(List.of("asr2llm", "audio2tts", "audioVideo2vlm")), types.toString());
    }

    @Test
    void refusedHandshakeHandsTheGatewayCodeToTheAuthCallback() throws Exception {
        // The gateway is started directly rather than through connect, so the SDK can be created
        // with a secret that does not match.
        startGateway("app-bad-secret", 0);
        sdk = AgentSdk.create("ws://127.0.0.1:" + port + GatewayStub.PATH, "app-bad-secret", "key-app-bad-secret", "wrong");
        // The refusal also fails the handshake, so sends waiting on it give up.
        sdk.registerAuth((id, code, message) -> record("auth", id, code, message,
                sdk.getLinkskyClient().getHandler().handshakeFuture().isDone()));
        sdk.initialize();
        assertEquals(List.of("auth", "app-bad-secret", 401, "X-Signature does not match", true), call("auth"));
    }

    @Test
    void reconnectsAfterTheGatewayComesBack() throws Exception {
        connect("app-reconnect", s -> { });
        // The new gateway is bound to the old port so the SDK's URL reaches it; after reconnecting
        // the SDK reports auth success again and sends a fresh meta report.
        gateway.stop();
        startGateway("app-reconnect", port);
        assertEquals(List.of("auth", "app-reconnect", 0, "jwt auth success"), call("auth"));
        frame("agentsdk.sdk_meta.report");
    }
}
