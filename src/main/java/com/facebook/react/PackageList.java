/*
 * Supplies React Native's package list: each getPackages call returns a new list holding one fresh
 * MainReactPackage.
 */
package com.facebook.react;

import com.facebook.react.shell.MainReactPackage;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * React Native's autolinking generates this class from the app's node_modules. This app links no
 * native package beside the core one, so the list holds MainReactPackage alone.
 */
public class PackageList {
  private final ReactNativeHost reactNativeHost;

  public PackageList(ReactNativeHost reactNativeHost) {
    this.reactNativeHost = reactNativeHost;
  }

  public ArrayList<ReactPackage> getPackages() {
    // Copying out of the fixed-size Arrays.asList result gives a list that callers can append
    // further packages to.
    return new ArrayList<>(Arrays.<ReactPackage>asList(new MainReactPackage()));
  }
}
