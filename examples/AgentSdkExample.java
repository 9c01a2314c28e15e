import com.obvitec.aiem.sdk.AgentMeta;
import com.obvitec.aiem.sdk.AgentParam;
import com.obvitec.aiem.sdk.AgentSdk;
import com.obvitec.aiem.sdk.passive.Asr2LlmCallback;
import com.obvitec.aiem.sdk.passive.Asr2LlmResponse;

/**
 * The library's example: connects to the gateway, prints each auth state and robots going online
 * and offline, and answers each recognized text with an LLM reply made from that text.
 * Arguments: gateway URL, appId, appKey, appSecret.
 */
public class AgentSdkExample {
    public static void main(String[] args) throws InterruptedException {
        AgentSdk sdk = AgentSdk.create(args[0], args[1], args[2], args[3]);
        sdk.registerAuth((appId, code, message) -> System.out.println("auth state " + appId + ": " + code + " " + message));
        sdk.registerAsr2Llm(new Asr2LlmCallback(sdk) {
            @Override
            public void onRobotOnline(String agentId, AgentMeta agentMeta) {
                System.out.println("robot online " + agentId + " " + agentMeta);
            }

            @Override
            public void onRobotOffline(String agentId) {
                System.out.println("robot offline " + agentId);
            }

            @Override
            public void onRequest(String agentId, String eventId, String text, AgentParam param, Asr2LlmResponse response) {
                System.out.println("asr text from " + agentId + ": " + text);
                response.onLlmItemDelta(eventId, "item_1", "You said: " + text);
                response.onLlmItemDone(eventId, "item_1");
                response.onLlmDone(eventId);
            }
        });
        sdk.initialize();
        Thread.currentThread().join();
    }
}
