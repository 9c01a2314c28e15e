/*
 * Pairs each flow mode with its string form and offers no reverse lookup.
 */
package com.obvitec.aiem.sdk.enums;

import lombok.Getter;

@Getter
public enum FlowMode {
    SIMPLE("simple"),
    COMPLEX("complex");

    private final String mode;

    FlowMode(String mode) {
        this.mode = mode;
    }
}
