/* Stand-in for Amazon's in-app purchasing SDK (not served usable here): only the members the app calls. */
package com.amazon.device.iap.model;

public enum FulfillmentResult { FULFILLED, UNAVAILABLE }
