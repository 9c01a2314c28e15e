/*
 * Mutable holder of an agent's extension parameters backed by one fastjson2 JSONObject. Typed
 * setters put values and return this for chaining, and typed getters read them back with
 * fastjson2's conversions. The whole map can be handed out directly or serialized to JSON text.
 */
package com.obvitec.aiem.sdk;

import com.alibaba.fastjson2.JSONObject;

import java.util.List;
import java.util.Map;

public final class AgentParam {
  private final JSONObject extParam;

  public AgentParam(JSONObject agentExtParam) {
    // Fills a new map from the given object, so later puts here do not add keys to the caller's
    // object.
    this.extParam = new JSONObject(agentExtParam);
  }

  public AgentParam() {
    this.extParam = new JSONObject();
  }

  /**
   * Same as the no-argument constructor but reads well in a chain, e.g.
   * AgentParam.create().setString("k", "v").setInteger("n", 1).
   */
  public static AgentParam create() {
    return new AgentParam();
  }

  public String getString(String paramName) {
    return this.extParam.getString(paramName);
  }

  public AgentParam setString(String paramName, String paramValue) {
    // A later set with the same name replaces the earlier value, whatever its type.
    this.extParam.put(paramName, paramValue);
    return this;
  }

  public Long getLong(String paramName) {
    return this.extParam.getLong(paramName);
  }

  public AgentParam setLong(String paramName, Long paramValue) {
    this.extParam.put(paramName, paramValue);
    return this;
  }

  public Double getDouble(String paramName) {
    return this.extParam.getDouble(paramName);
  }

  public AgentParam setDouble(String paramName, Double paramValue) {
    this.extParam.put(paramName, paramValue);
    return this;
  }

  public Integer getInteger(String paramName) {
    return this.extParam.getInteger(paramName);
  }

  public AgentParam setInteger(String paramName, Integer paramValue) {
    this.extParam.put(paramName, paramValue);
    return this;
  }

  public Short getShort(String paramName) {
    return this.extParam.getShort(paramName);
  }

  public AgentParam setShort(String paramName, Short paramValue) {
    this.extParam.put(paramName, paramValue);
    return this;
  }

  public Boolean getBoolean(String paramName) {
    return this.extParam.getBoolean(paramName);
  }

  public AgentParam setBoolean(String paramName, Boolean paramValue) {
    this.extParam.put(paramName, paramValue);
    return this;
  }

  public Object getObject(String paramName) {
    // Returns the stored value as it is, with no type conversion; null when absent.
    return this.extParam.get(paramName);
  }

  public AgentParam setObject(String paramName, Object paramValue) {
    this.extParam.put(paramName, paramValue);
    return this;
  }

  public List<?> getList(String paramName) {
    // Returns the stored list as a JSONArray, its elements unconverted. Returns null when the key
    // is absent.
    return this.extParam.getJSONArray(paramName);
  }

  public AgentParam setList(String paramName, List<?> paramValue) {
    this.extParam.put(paramName, paramValue);
    return this;
  }

  /**
   * Returns the backing map itself, not a copy, so changes made through it change this object and
   * what toString() emits.
   */
  public Map getExtParam() {
    return this.extParam;
  }

  @Override
  public String toString() {
    // Emits compact JSON in insertion order, e.g. {"k":"v","n":1} for the chaining example above.
    return this.extParam.toJSONString();
  }
}
