/*
 * Resolves role strings to AgentRole constants through a map built once from every constant's role
 * string. A string that matches no role yields ILLEGAL rather than null.
 */
package com.obvitec.aiem.sdk.enums;

import java.util.Arrays;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import lombok.Getter;

@Getter
public enum AgentRole {
    AGENTSDK("agentsdk"),
    BAIDU("baidu"),
    ILLEGAL("illegal");

    private final String role;

    AgentRole(String role) {
        this.role = role;
    }

    /**
     * Role strings must stay distinct, since toMap throws on a duplicate key and class
     * initialization would fail.
     */
    private static final Map<String, AgentRole> INDEXER = Arrays.stream(AgentRole.values()).collect(Collectors.toMap(AgentRole::getRole, c -> c));

    public static AgentRole of(String role) {
        AgentRole agentRole = INDEXER.get(role);
        return Optional.ofNullable(agentRole).orElse(ILLEGAL);
    }
}
