// Stand-in for the uni-app/Weex host's JSCallback: hands a module's answer back to page JavaScript.
package com.taobao.weex.bridge;

public interface JSCallback {
    void invoke(Object data);
}
