/*
 * Resolves state strings to RobotState constants through a map built once from every constant's
 * state string. Any unmatched string yields ILLEGAL instead of null.
 */
package com.obvitec.aiem.sdk.enums;

import java.util.Arrays;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import lombok.Getter;

@Getter
public enum RobotState {
    ONLINE("online"),
    OFFLINE("offline"),
    ILLEGAL("illegal");

    private final String state;

    RobotState(String state) {
        this.state = state;
    }

    private static final Map<String, RobotState> INDEXER = Arrays.stream(RobotState.values()).collect(Collectors.toMap(RobotState::getState, c -> c));

    /**
     * The match is exact and case-sensitive: "Online" resolves to ILLEGAL, while "online" resolves
     * to ONLINE.
     */
    public static RobotState of(String state) {
        RobotState robotState = INDEXER.get(state);
        return Optional.ofNullable(robotState).orElse(ILLEGAL);
    }
}
