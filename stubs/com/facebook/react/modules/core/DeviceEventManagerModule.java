// Stand-in for React Native's DeviceEventManagerModule: its JS module that takes device events.
package com.facebook.react.modules.core;

/**
 * A plain holder class here; in React Native it is itself a native module.
 */
public class DeviceEventManagerModule {
  public interface RCTDeviceEventEmitter {
    void emit(String eventName, Object data);
  }
}
