package uni.fs.io.bwaudio.cloud;

import android.Manifest;
import android.content.pm.PackageManager;
import android.support.v4.content.ContextCompat;

import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.taobao.weex.WXSDKEngine;
import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.bridge.JSCallback;

import java.io.IOException;
import java.net.SocketException;

import uni.fs.io.bwaudio.cloud.event.NotifyEventManager;
import uni.fs.io.bwaudio.cloud.util.AudioPersisManager;
import uni.fs.io.bwaudio.cloud.util.AudioUdpSendManager;

public class PluginAudio extends WXSDKEngine.DestroyableModule {

    private MP3Recorder mRecorder = null;
    AudioPersisManager audioPersisManager = null;
    AudioUdpSendManager audioUdpSendManager = null;

    /**
     * If AudioUdpSendManager throws SocketException, audioUdpSendManager stays null and no
     * listener is registered. Start then returns code 0.
     */
    public PluginAudio() {
        try {
            mRecorder = new MP3Recorder();
            audioUdpSendManager = new AudioUdpSendManager();
            NotifyEventManager.getInstance().addEventListener(audioUdpSendManager);
        } catch (SocketException e) {
            e.printStackTrace();
        }
    }

    /**
     * 检查录音权限
     */
    @JSMethod(uiThread = true)
    public void checkAudioReady(JSCallback callback) {
        JSONObject res = new JSONObject();
        // Used only as a holder for the message, set and read on the same thread. It stays null
        // when permission is granted.
        ThreadLocal<String> msg = new ThreadLocal<String>();
        int state = checkPermission(msg) ? 1:0;
        res.put("code", state);
        res.put("msg", msg.get());
        if (callback != null) callback.invoke(res);
    }

    private boolean checkPermission(ThreadLocal<String> msg){
        if ( msg == null) msg = new ThreadLocal<String>();

        boolean permission = ContextCompat.checkSelfPermission(mWXSDKInstance.getContext(), Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED;
        if (!permission) msg.set("未开启录音权限,请在[设置->应用权限管理]中为该应用开启录音权限.");
        return permission;
    }

    @JSMethod(uiThread = true)
    public void Start(JSONObject param, JSCallback callback) {
        JSONObject res = new JSONObject();
        int code = 0;
        ThreadLocal<String> msg = new ThreadLocal<String>();

        if (checkPermission(msg)){
            try {
                if (param.getString("hostInfo") != null && audioUdpSendManager != null){
                    String hostInfo = param.getString("hostInfo");
                    if (hostInfo.contains(":")){
                        audioUdpSendManager.setTargetHost(hostInfo.split(":")[0], Integer.parseInt(hostInfo.split(":")[1]));
                        // The recorder starts only after the target host is set.
                        mRecorder.start();
                        code = 1;
                    }else{
                        msg.set("推流地址错误.");
                    }

                }
            }catch (JSONException e){
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (NumberFormatException | ArrayIndexOutOfBoundsException e) {
                msg.set("推流地址错误.");
            }

        }

        res.put("code", code);
        res.put("msg", msg.get());
        if (callback != null) callback.invoke(res);
    }

    @JSMethod(uiThread = true)
    public void Stop(JSONObject param, JSCallback callback){
        JSONObject res = new JSONObject();
        int state = 0;
        String msg = "";

        try {
            mRecorder.stop();
            if (audioUdpSendManager != null) audioUdpSendManager.closeSocket();
            // Code 1 only when both stop and closeSocket return normally.
            state = 1;
        } catch (JSONException e) {
            e.printStackTrace();
            msg = e.getMessage();
        }

        res.put("code", state);
        res.put("msg", msg);
        if (callback != null) callback.invoke(res);
    }

    @Override
    public void destroy() {
        Stop(null, null);
        NotifyEventManager.getInstance().removeEventListener(audioUdpSendManager);
    }

}
