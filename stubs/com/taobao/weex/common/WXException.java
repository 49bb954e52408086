// Stand-in for the uni-app/Weex host's WXException.
package com.taobao.weex.common;

public class WXException extends Exception {
}
