/*
 * Runs the plug-in end to end under Robolectric as its host would, with the shadowed microphone
 * fed from a raw PCM file. It registers the module through the app proxy, builds it by its
 * registered name, then calls checkAudioReady, Start and Stop in that order and prints each
 * answer. Between Start and Stop it waits until the file is used up. Optional system properties
 * withhold the record permission or save the streamed MP3 through an AudioPersisManager.
 */
package uni.fs.io.bwaudio.cloud;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;

import com.alibaba.fastjson.JSONObject;
import com.taobao.weex.WXSDKEngine;
import com.taobao.weex.WXSDKInstance;
import com.taobao.weex.bridge.JSCallback;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.concurrent.CountDownLatch;

import uni.fs.io.bwaudio.cloud.event.NotifyEventManager;
import uni.fs.io.bwaudio.cloud.util.AudioPersisManager;

/**
 * The uni-app host's part, under Robolectric, outside the default test run (see README):
 * mvn -q test -Dtest=PluginAudioExample -Dpcm=FILE -DhostInfo=HOST:PORT [-Dsave=FILE] [-Ddenied=true]
 */
@RunWith(RobolectricTestRunner.class)
public class PluginAudioExample {

    @Test
    public void run() throws Exception {
        Application application = RuntimeEnvironment.getApplication();
        // Boolean.getBoolean reads a system property, so -Ddenied=true leaves RECORD_AUDIO
        // ungranted and the module's permission answers can be seen.
        if (!Boolean.getBoolean("denied")) {
            shadowOf(application).grantPermissions(Manifest.permission.RECORD_AUDIO);
        }
        // The microphone: 44100 Hz mono 16-bit little-endian PCM from the file.
        InputStream pcm = new BufferedInputStream(new FileInputStream(System.getProperty("pcm")));
        // Counted down once the source returns fewer samples than asked for, meaning the file has
        // run out; run waits on it before calling Stop.
        CountDownLatch fileRead = new CountDownLatch(1);
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] audioData, int offsetInShorts, int sizeInShorts, boolean isBlocking) {
                try {
                    // readNBytes returns fewer bytes only at the end of the file. For example, a
                    // request for 1764 samples reads up to 3528 bytes, and an odd trailing byte is
                    // dropped by the division by two.
                    byte[] bytes = pcm.readNBytes(2 * sizeInShorts);
                    ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(audioData, offsetInShorts, bytes.length / 2);
                    // At the end of the stream this may be called on every later read; once the
                    // count is zero, further calls change nothing.
                    if (bytes.length < 2 * sizeInShorts) fileRead.countDown();
                    return bytes.length / 2;
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
            }
        });
        // Registered before Start, so the saver is listening from the first packet onward.
        if (System.getProperty("save") != null) {
            NotifyEventManager.getInstance().addEventListener(new AudioPersisManager(new File(System.getProperty("save"))));
        }

        // onCreate puts the module class into WXSDKEngine.modules under its name. The instance is
        // then built reflectively and given a WXSDKInstance, from which it can get a context.
        new PluginAudio_AppProxy().onCreate(application);
        PluginAudio module = (PluginAudio) WXSDKEngine.modules.get("fusenwang-bwaudio").getDeclaredConstructor().newInstance();
        module.mWXSDKInstance = new WXSDKInstance(application);

        module.checkAudioReady(print("checkAudioReady"));
        // A one-element array, so the lambda can hand Start's answer out.
        JSONObject[] started = new JSONObject[1];
        module.Start(JSONObject.parseObject("{\"hostInfo\":\"" + System.getProperty("hostInfo") + "\"}"), res -> {
            started[0] = (JSONObject) res;
            print("Start").invoke(res);
        });
        // This relies on Start calling back before it returns. Only a code 1 answer waits for the
        // whole file to be read; any other answer goes straight to Stop.
        if (started[0].getIntValue("code") == 1) fileRead.await();
        module.Stop(new JSONObject(), print("Stop"));
    }

    /**
     * Returns a callback that prints the method name followed by the answer.
     */
    private static JSCallback print(String method) {
        return res -> System.out.println(method + ": " + res);
    }
}
