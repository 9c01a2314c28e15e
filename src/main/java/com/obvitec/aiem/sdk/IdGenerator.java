/*
 * Builds random identifiers, each a fixed prefix followed by 21 characters drawn from 62 letters
 * and digits by a shared SecureRandom.
 */
package com.obvitec.aiem.sdk;

import java.security.SecureRandom;

public class IdGenerator {
  private static final String CHAR_POOL = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
  private static final SecureRandom RANDOM = new SecureRandom();
  private static final int RANDOM_LENGTH = 21;

  private static String generate(String prefix) {
    // For prefix "flow_" the id is 5 + 21 = 26 characters long, so the capacity fits exactly.
    StringBuilder sb = new StringBuilder(prefix.length() + RANDOM_LENGTH);
    sb.append(prefix);
    for (int i = 0; i < RANDOM_LENGTH; i++) {
      // nextInt(62) picks an index 0..61 uniformly, so each position has 62 choices and the random
      // part has 62^21 possible values.
      sb.append(CHAR_POOL.charAt(RANDOM.nextInt(CHAR_POOL.length())));
    }
    return sb.toString();
  }

  public static String generateFlowId() {
    return generate("flow_");
  }

  public static String generateEventId() {
    return generate("event_");
  }

  public static String generateItemId() {
    return generate("item_");
  }

  public static String generatePullId() {
    return generate("pull_");
  }

  public static String generateSignalId() {
    return generate("signal_");
  }

  public static String generateTeleopId() {
    return generate("teleop_");
  }

  public static String generateExtSkillRequestId() {
    return generate("extskill_");
  }
}
