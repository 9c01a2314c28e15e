/*
 * Maps policy strings to constants through a map built from every constant and returns ILLEGAL for
 * an unknown string.
 */
package com.obvitec.aiem.sdk.enums;

import java.util.Arrays;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import lombok.Getter;

@Getter
public enum AgentPolicy {
    PASSIVE("passive"),
    ACTIVE("active"),
    TELEOP("teleop"),
    /**
     * The string is "extskill" with no underscore, so "ext_skill" resolves to ILLEGAL.
     */
    EXT_SKILL("extskill"),
    BAIDU("baidu"),
    SIGNAL("signal"),

    ILLEGAL("illegal");

    private final String policy;
    private static final Map<String, AgentPolicy> INDEXER;
    static {
        INDEXER = Arrays.stream(AgentPolicy.values()).collect(Collectors.toMap(AgentPolicy::getPolicy, e -> e));
    }

    AgentPolicy(String policy) {
        this.policy = policy;
    }

    public static AgentPolicy of(String policy) {
        AgentPolicy agentPolicy = INDEXER.get(policy);
        return Optional.ofNullable(agentPolicy).orElse(ILLEGAL);
    }
}
