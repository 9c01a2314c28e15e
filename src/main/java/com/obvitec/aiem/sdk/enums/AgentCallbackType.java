/*
 * Maps callback-type strings to constants: of() looks a string up in a map built once from every
 * constant and returns ILLEGAL when nothing matches.
 */
package com.obvitec.aiem.sdk.enums;

import java.util.Arrays;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import lombok.Getter;

@Getter
public enum AgentCallbackType {

    AUDIO_2_LLM("audio2llm"),
    AUDIO_2_TTS("audio2tts"),
    ASR_2_LLM("asr2llm"),
    ASR_2_TTS("asr2tts"),
    ASR_VIDEO_2_TTS("asrVideo2tts"),
    ASR_VIDEO_2_VLM("asrVideo2vlm"),
    AUDIO_VIDEO_2_TTS("audioVideo2tts"),
    AUDIO_VIDEO_2_VLM("audioVideo2vlm"),
    PUSH_LISTEN("pushListen"),
    ILLEGAL("illegal");

    private final String callbackType;
    private static final Map<String, AgentCallbackType> INDEXER;
    static {
        INDEXER = Arrays.stream(AgentCallbackType.values()).collect(Collectors.toMap(AgentCallbackType::getCallbackType, e -> e));
    }

    AgentCallbackType(String callbackType) {
        this.callbackType = callbackType;
    }

    /**
     * The lookup is exact and case-sensitive; e.g. "asr2llm" gives ASR_2_LLM, while "ASR2LLM"
     * gives ILLEGAL.
     */
    public static AgentCallbackType of(String callbackType) {
        AgentCallbackType agentCallbackType = INDEXER.get(callbackType);
        return Optional.ofNullable(agentCallbackType).orElse(ILLEGAL);
    }
}
