/*
 * Resolves decision strings to ArbiterDecision constants through a map built once from each
 * constant's decision string. An unknown string yields ILLEGAL, so of() never returns null.
 */
package com.obvitec.aiem.sdk.enums;

import java.util.Arrays;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import lombok.Getter;

@Getter
public enum ArbiterDecision {
    DELEGATE("delegate"),
    OVERRIDE("override"),
    ILLEGAL("illegal");

    private final String decision;

    ArbiterDecision(String decision) {
        this.decision = decision;
    }

    /**
     * Built after the constants exist. Two constants sharing a decision string would make toMap
     * throw and break class initialization.
     */
    private static final Map<String, ArbiterDecision> INDEXER = Arrays.stream(ArbiterDecision.values()).collect(Collectors.toMap(ArbiterDecision::getDecision, c -> c));

    public static ArbiterDecision of(String decision) {
        ArbiterDecision arbiterDecision = INDEXER.get(decision);
        return Optional.ofNullable(arbiterDecision).orElse(ILLEGAL);
    }
}
