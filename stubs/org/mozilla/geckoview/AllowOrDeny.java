package org.mozilla.geckoview;

/**
 * Stand-in for GeckoView's AllowOrDeny.
 */
public enum AllowOrDeny {
  ALLOW, DENY
}
