/*
 * Hosts the React Native component "hackenaiapp" inside a gesture-handler root view and forwards
 * lifecycle and configuration changes. onResume, onPause and onStop each emit an
 * ActivityStateChange event to JavaScript carrying "active", "inactive" or "background". They do
 * this only once a React context exists. A configuration change is rebroadcast as an
 * "onConfigurationChanged" intent with the new Configuration attached.
 */
package com.garmenix.hackenaiapp;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;

import com.facebook.react.ReactActivity;
import com.facebook.react.ReactActivityDelegate;
import com.facebook.react.ReactRootView;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.swmansion.gesturehandler.react.RNGestureHandlerEnabledRootView;

public class MainActivity extends ReactActivity {
  /**
   * Launch props handed to JavaScript through getLaunchOptions; nothing in this class assigns it,
   * so the root component starts with null props.
   */
  private Bundle mInitialProps = null;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
  }

  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
    // Any receiver registered for this action gets the new Configuration under the "newConfig"
    // extra, so that key must match what receivers read.
    Intent intent = new Intent("onConfigurationChanged");
    intent.putExtra("newConfig", newConfig);
    this.sendBroadcast(intent);
  }

  @Override
  protected ReactActivityDelegate createReactActivityDelegate() {
    return new ReactActivityDelegate(this, getMainComponentName()) {
      @Override
      protected ReactRootView createRootView() {
        // Wrapping the root in the gesture-handler view lets touch gestures reach the JavaScript
        // gesture handling.
        return new RNGestureHandlerEnabledRootView(MainActivity.this);
      }

      @Override
      protected Bundle getLaunchOptions() {
        return mInitialProps;
      }
    };
  }

  @Override
  public void onResume() {
    super.onResume();
    ReactContext instance = this.getReactInstanceManager().getCurrentReactContext();
    WritableMap event = Arguments.createMap();
    event.putString("event","active");
    // If the React context has not been created yet, the event is dropped rather than queued, so
    // JavaScript misses this transition.
    if(instance != null) {
      this.getReactInstanceManager().getCurrentReactContext()
      .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
      .emit("ActivityStateChange", event);
    }
  }

  @Override
  public void onPause() {
    super.onPause();
    ReactContext instance = this.getReactInstanceManager().getCurrentReactContext();
    WritableMap event = Arguments.createMap();
    event.putString("event","inactive");
    if(instance != null) {
      this.getReactInstanceManager().getCurrentReactContext()
      .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
      .emit("ActivityStateChange", event);
    }
  }

  @Override
  public void onStop() {
    super.onStop();
    ReactContext instance = this.getReactInstanceManager().getCurrentReactContext();
    WritableMap event = Arguments.createMap();
    // Sent from onStop, which follows onPause, so a screen going to the background emits
    // "inactive" and then "background", in that order.
    event.putString("event","background");
    if(instance != null) {
      this.getReactInstanceManager().getCurrentReactContext()
      .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
      .emit("ActivityStateChange", event);
    }
  }

  /**
   * Returns the name of the main component registered from JavaScript. This is used to schedule
   * rendering of the component.
   */
  @Override
  protected String getMainComponentName() {
    return "hackenaiapp";
  }
}
