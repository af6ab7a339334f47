// Stand-in for React Native's ReactMethod: marks the methods that JS calls.
package com.facebook.react.bridge;

/**
 * With no runtime retention declared here, reflection cannot see this annotation; React Native's
 * is kept at runtime.
 */
public @interface ReactMethod {
}
