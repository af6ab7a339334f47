// Stand-in for React Native's ReactInstanceManager: makes the React context with the packages' modules
// when the first root view starts, and tells it the resumed activity and the activity results.
package com.facebook.react;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;

import java.util.List;

public class ReactInstanceManager {
  private final Context mApplicationContext;
  private final List<ReactPackage> mPackages;
  private ReactApplicationContext mCurrentReactContext;

  ReactInstanceManager(Context applicationContext, List<ReactPackage> packages) {
    mApplicationContext = applicationContext;
    mPackages = packages;
  }

  public ReactContext getCurrentReactContext() {
    return mCurrentReactContext;
  }

  /**
   * The context is built here synchronously, with no JS bundle loaded, whereas React Native builds
   * it on a background thread.
   */
  void attachRootView(ReactRootView rootView) {
    if (mCurrentReactContext == null) {
      ReactApplicationContext reactContext = new ReactApplicationContext(mApplicationContext);
      for (ReactPackage reactPackage : mPackages) {
        reactContext.addNativeModules(reactPackage.createNativeModules(reactContext));
      }
      mCurrentReactContext = reactContext;
    }
  }

  void onHostResume(Activity activity) {
    mCurrentReactContext.setCurrentActivity(activity);
  }

  void onHostDestroy(Activity activity) {
    if (mCurrentReactContext.getCurrentActivity() == activity) {
      mCurrentReactContext.setCurrentActivity(null);
    }
  }

  void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
    mCurrentReactContext.onActivityResult(activity, requestCode, resultCode, data);
  }
}
