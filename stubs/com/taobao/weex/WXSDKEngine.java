// Stand-in for the uni-app/Weex host's WXSDKEngine: only the members this plug-in uses.
package com.taobao.weex;

import com.taobao.weex.common.WXException;

import java.util.HashMap;
import java.util.Map;

public class WXSDKEngine {

    /** What registerModule got, so that the host can create a module by its name. */
    public static final Map<String, Class<? extends DestroyableModule>> modules = new HashMap<>();

    public static void registerModule(String moduleName, Class<? extends DestroyableModule> moduleClass) throws WXException {
        modules.put(moduleName, moduleClass);
    }

    public abstract static class DestroyableModule {
        public WXSDKInstance mWXSDKInstance;

        public abstract void destroy();
    }
}
