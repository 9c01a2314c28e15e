package com.obvitec.aiem.sdk;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * The function call that agentGw exposes; fastjson2 fills it from the message's functionCall
 * object, and an object in arguments arrives as its JSON text.
 */
@Getter
@Setter
@ToString
public class FunctionCallInfo {
  private String name;
  private String arguments;
}
