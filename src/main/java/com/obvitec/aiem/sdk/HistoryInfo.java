package com.obvitec.aiem.sdk;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * One entry of the chat histories that agentGw exposes; fastjson2 fills it from the message.
 */
@Getter
@Setter
@ToString
public class HistoryInfo {
  private String role;
  private String content;
}
