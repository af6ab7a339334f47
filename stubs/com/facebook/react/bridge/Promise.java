// Stand-in for React Native's Promise: how a native method answers a JS call.
package com.facebook.react.bridge;

public interface Promise {
  void resolve(Object value);

  void reject(String code, String message);

  /**
   * React Native's Promise has several more reject overloads.
   */
  void reject(Throwable throwable);
}
