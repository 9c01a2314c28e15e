/*
 * Read-only view of an agent's metadata held in a fastjson2 JSONObject built from the one passed
 * in; four named getters read fixed "def." keys and the typed getters read any key.
 */
package com.obvitec.aiem.sdk;

import com.alibaba.fastjson2.JSONObject;

public class AgentMeta {
  private final JSONObject meta;

  public AgentMeta(JSONObject agentMeta) {
    // The map is filled from the argument at construction, so keys the caller adds to its own
    // object afterwards are not seen here.
    this.meta = new JSONObject(agentMeta);
  }

  /**
   * 默认唤醒词
   *
   * @return default wakeup word
   */
  public String getWakeupWord() {
    // "def.wakeupWord" is looked up as one flat key, not as a nested path; a missing key yields
    // null.
    return this.meta.getString("def.wakeupWord");
  }

  /**
   * 城市
   *
   * @return city
   */
  public String getCity() {
    return this.meta.getString("def.city");
  }

  /**
   * 机器人名称
   *
   * @return robot name
   */
  public String getRobotName() {
    return this.meta.getString("def.robotName");
  }

  /**
   * 口头禅
   *
   * @return buzz word
   */
  public String getBuzzWord() {
    return this.meta.getString("def.buzzWord");
  }

  public String getString(String metaName) {
    return this.meta.getString(metaName);
  }

  public Long getLong(String metaName) {
    return this.meta.getLong(metaName);
  }

  public Double getDouble(String metaName) {
    return this.meta.getDouble(metaName);
  }

  public Integer getInteger(String metaName) {
    // fastjson2 converts the stored value to the requested type, so a stored "3" comes back as 3;
    // an absent key gives null.
    return this.meta.getInteger(metaName);
  }

  public Short getShort(String metaName) {
    return this.meta.getShort(metaName);
  }

  public Boolean getBoolean(String metaName) {
    return this.meta.getBoolean(metaName);
  }

  @Override
  public String toString() {
    return this.meta.toString();
  }
}
