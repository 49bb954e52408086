package uni.fs.io.bwaudio.cloud;

import android.app.Application;

import com.taobao.weex.WXSDKEngine;
import com.taobao.weex.common.WXException;

import io.dcloud.weex.AppHookProxy;

public class PluginAudio_AppProxy implements AppHookProxy {
    @Override
    public void onCreate(Application application) {
        try {
            // JS code reaches this module by this exact name, so renaming it breaks existing
            // callers.
            WXSDKEngine.registerModule("fusenwang-bwaudio", PluginAudio.class);
        } catch (WXException e) {
            e.printStackTrace();
        }
    }
}
