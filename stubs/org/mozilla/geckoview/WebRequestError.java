/*
 * The error has a code but no category field, which GeckoView's error carries alongside its code.
 */
package org.mozilla.geckoview;

/**
 * Stand-in for GeckoView's WebRequestError: an error code, one constant each.
 */
public class WebRequestError extends Exception {
  public static final int ERROR_UNKNOWN = 1;
  public static final int ERROR_SECURITY_SSL = 2;
  public static final int ERROR_SECURITY_BAD_CERT = 3;
  public static final int ERROR_CONNECTION_REFUSED = 4;
  public static final int ERROR_UNKNOWN_HOST = 5;
  public static final int ERROR_MALFORMED_URI = 6;
  public static final int ERROR_PORT_BLOCKED = 7;
  public static final int ERROR_NET_INTERRUPT = 8;
  public static final int ERROR_NET_RESET = 9;
  public static final int ERROR_NET_TIMEOUT = 10;
  public static final int ERROR_OFFLINE = 11;
  public static final int ERROR_CORRUPTED_CONTENT = 12;
  public static final int ERROR_CONTENT_CRASHED = 13;
  public static final int ERROR_INVALID_CONTENT_ENCODING = 14;
  public static final int ERROR_UNSAFE_CONTENT_TYPE = 15;
  public static final int ERROR_PROXY_CONNECTION_REFUSED = 16;
  public static final int ERROR_FILE_NOT_FOUND = 17;
  public static final int ERROR_FILE_ACCESS_DENIED = 18;
  public static final int ERROR_UNKNOWN_PROTOCOL = 19;
  public static final int ERROR_UNKNOWN_PROXY_HOST = 20;
  public static final int ERROR_SAFEBROWSING_PHISHING_URI = 21;
  public static final int ERROR_SAFEBROWSING_MALWARE_URI = 22;
  public static final int ERROR_SAFEBROWSING_UNWANTED_URI = 23;
  public static final int ERROR_SAFEBROWSING_HARMFUL_URI = 24;
  public static final int ERROR_HTTPS_ONLY = 25;
  public static final int ERROR_UNKNOWN_SOCKET_TYPE = 26;
  public static final int ERROR_REDIRECT_LOOP = 27;
  public static final int ERROR_DATA_URI_TOO_LONG = 28;

  public final int code;

  public WebRequestError(int code) {
    super("WebRequestError " + code);
    this.code = code;
  }
}
