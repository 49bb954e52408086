/*
 * Tests PluginAudio along the host's path. Before each test it registers the module through the
 * app proxy, builds it by name, opens a loopback UDP socket that stands for the push server, and
 * makes the shadowed microphone emit a 440 Hz sine limited by samplesLeft. record grants the
 * permission, calls Start, waits until every sample has been read, calls Stop and collects
 * datagrams until 500 ms pass with none. The helpers read RTP sequence numbers, join the payloads
 * that follow each 16-byte header, and walk MP3 frame headers. After each test the module is
 * destroyed and the socket closed.
 */
package uni.fs.io.bwaudio.cloud;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;

import com.alibaba.fastjson.JSONObject;
import com.taobao.weex.WXSDKEngine;
import com.taobao.weex.WXSDKInstance;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import uni.fs.io.bwaudio.cloud.event.NotifyEventManager;
import uni.fs.io.bwaudio.cloud.util.AudioPersisManager;

/** The module as the host joins it: registered by onCreate, created by its name, called as page JavaScript would. */
@RunWith(RobolectricTestRunner.class)
public class PluginAudioTest {
    /**
     * The exact msg the module answers with when RECORD_AUDIO is not granted.
     */
    private static final String PERMISSION_MESSAGE = "未开启录音权限,请在[设置->应用权限管理]中为该应用开启录音权限.";

    private final Application application = RuntimeEnvironment.getApplication();
    private final List<Object> answers = new ArrayList<>();
    /**
     * Shared by record on the test thread and the microphone source on the recording thread: the
     * source subtracts what it hands out, and record waits for zero.
     */
    private final AtomicInteger samplesLeft = new AtomicInteger();
    private DatagramSocket server;
    private PluginAudio module;

    @Before
    public void createModuleAsTheHostDoes() throws Exception {
        new PluginAudio_AppProxy().onCreate(application);
        module = (PluginAudio) WXSDKEngine.modules.get("fusenwang-bwaudio").getDeclaredConstructor().newInstance();
        module.mWXSDKInstance = new WXSDKInstance(application);
        // Port 0 takes any free port; record puts the chosen port into hostInfo.
        server = new DatagramSocket(0, InetAddress.getLoopbackAddress());
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            // The sample index keeps counting across reads and across records in one test, so the
            // sine has no jumps.
            private int t;

            @Override
            public int readInShortArray(short[] audioData, int offsetInShorts, int sizeInShorts, boolean isBlocking) {
                // Once the budget is spent, reads return 0 and no more audio arrives.
                int n = Math.min(sizeInShorts, samplesLeft.get());
                for (int i = 0; i < n; i++, t++) {
                    // Amplitude 8000 out of 32767. For example, t = 25 gives sin(2π·440·25/44100)
                    // = sin(1.567) ≈ 1, so about 8000.
                    audioData[offsetInShorts + i] = (short) (8000 * Math.sin(2 * Math.PI * 440 * t / 44100));
                }
                // Subtracted only after the samples are written, so record never sees zero before
                // the last chunk has been delivered.
                samplesLeft.addAndGet(-n);
                return n;
            }
        });
    }

    @After
    public void destroyModuleAsTheHostDoes() {
        module.destroy();
        server.close();
    }

    @Test
    public void onCreateRegistersTheModuleByItsName() {
        assertEquals(PluginAudio.class, WXSDKEngine.modules.get("fusenwang-bwaudio"));
    }

    @Test
    public void checkAudioReadyAnswersCodeOneWithPermission() {
        shadowOf(application).grantPermissions(Manifest.permission.RECORD_AUDIO);
        module.checkAudioReady(answers::add);
        assertEquals("{\"code\":1}", ((JSONObject) answers.get(0)).toJSONString());
    }

    @Test
    public void startStreamsTheMicrophoneAsRtpOverUdp() throws Exception {
        // 44100 samples are one second of audio.
        List<byte[]> packets = record(44100);
        assertEquals(1, ((JSONObject) answers.get(0)).getIntValue("code"));
        assertTrue(packets.size() > 10);
        for (int i = 0; i < packets.size() - 1; i++) {
            // Every packet but the last is a 16-byte header plus a 104-byte payload; the last
            // holds the flushed tail, so its size may differ.
            assertEquals(120, packets.get(i).length);
            // Sequence numbers step by one modulo 65536.
            assertEquals((sequence(packets.get(i)) + 1) & 0xffff, sequence(packets.get(i + 1)));
        }
        // One MP3 stream: each frame right after the last, from the first byte to the end of the flushed tail.
        byte[] mp3 = payloads(packets);
        // The frame walk must land exactly on the last byte, so the payloads form one unbroken
        // chain of frames.
        assertEquals(mp3.length, frameChainEnd(mp3));
    }

    @Test
    public void stopSendsTheFlushedTailLastAndALaterStartStreamsAgain() throws Exception {
        List<byte[]> packets = record(22050);
        // answers[0] is Start's answer and answers[1] is Stop's.
        assertEquals(JSONObject.parseObject("{\"code\":1,\"msg\":\"\"}"), answers.get(1));
        byte[] tail = packets.get(packets.size() - 1);
        // LAME's flushed frames, longer than a 104-byte chunk.
        assertTrue(tail.length > 120 && frameStart(tail, 16) < tail.length - 16);
        // The new stream starts with a frame of its own, not with bytes left from the last one.
        byte[] again = payloads(record(22050));
        // frameStart of 0 means the payload opens with a frame header.
        assertTrue(again.length > 500 && frameStart(again, 0) == 0);
    }

    @Test
    public void anAudioPersisManagerSavesTheStreamedMp3() throws Exception {
        File file = File.createTempFile("bwaudio", ".mp3");
        file.deleteOnExit();
        AudioPersisManager saver = new AudioPersisManager(file);
        // NotifyEventManager is reached through getInstance, so the saver is removed after one
        // record to keep it out of other tests.
        NotifyEventManager.getInstance().addEventListener(saver);
        byte[] sent = payloads(record(22050));
        NotifyEventManager.getInstance().removeEventListener(saver);
        assertArrayEquals(sent, Files.readAllBytes(file.toPath()));
    }

    @Test
    public void withoutPermissionCheckAndStartAnswerCodeZero() {
        // RECORD_AUDIO is not granted in this test.
        module.checkAudioReady(answers::add);
        module.Start(JSONObject.parseObject("{\"hostInfo\":\"127.0.0.1:9\"}"), answers::add);
        // Each call answers exactly once.
        assertEquals(2, answers.size());
        for (Object answer : answers) {
            assertEquals(0, ((JSONObject) answer).getIntValue("code"));
            assertEquals(PERMISSION_MESSAGE, ((JSONObject) answer).getString("msg"));
        }
    }

    @Test
    public void startRejectsAHostInfoWithoutColonOrNone() {
        shadowOf(application).grantPermissions(Manifest.permission.RECORD_AUDIO);
        module.Start(JSONObject.parseObject("{\"hostInfo\":\"127.0.0.1\"}"), answers::add);
        // With no hostInfo at all, the answer is code 0 with no msg key, unlike a hostInfo that
        // has no colon.
        module.Start(new JSONObject(), answers::add);
        assertEquals(JSONObject.parseObject("{\"code\":0,\"msg\":\"推流地址错误.\"}"), answers.get(0));
        assertEquals("{\"code\":0}", ((JSONObject) answers.get(1)).toJSONString());
    }

    /** Start, the microphone gives this many samples of a 440 Hz sine, Stop: the datagrams that came. */
    private List<byte[]> record(int samples) throws Exception {
        shadowOf(application).grantPermissions(Manifest.permission.RECORD_AUDIO);
        samplesLeft.set(samples);
        module.Start(JSONObject.parseObject("{\"hostInfo\":\"127.0.0.1:" + server.getLocalPort() + "\"}"), answers::add);
        // Polls until the source has handed out every sample, so Stop comes after all audio has
        // been read.
        while (samplesLeft.get() > 0) {
            Thread.sleep(10);
        }
        module.Stop(new JSONObject(), answers::add);
        List<byte[]> packets = new ArrayList<>();
        // A 500 ms gap with no datagram ends the collection; the timeout is the normal way out.
        server.setSoTimeout(500);
        try {
            while (true) {
                DatagramPacket packet = new DatagramPacket(new byte[4096], 4096);
                server.receive(packet);
                // The buffer is 4096 bytes, so it is trimmed to the length actually received.
                packets.add(Arrays.copyOf(packet.getData(), packet.getLength()));
            }
        } catch (SocketTimeoutException e) {
            return packets;
        }
    }

    private static int sequence(byte[] packet) {
        // Bytes 2 and 3 hold the sequence number, big-endian; for example 0x01 0x02 gives 258.
        return (packet[2] & 0xff) << 8 | packet[3] & 0xff;
    }

    private static byte[] payloads(List<byte[]> packets) throws IOException {
        ByteArrayOutputStream joined = new ByteArrayOutputStream();
        for (byte[] packet : packets) {
            // Skips the 16-byte RTP header of each packet.
            joined.write(packet, 16, packet.length - 16);
        }
        return joined.toByteArray();
    }

    /** Where the first MPEG-1 Layer III frame header (0xFF 0xFB) lies from offset on, less offset. */
    private static int frameStart(byte[] data, int offset) {
        // A header must exist from offset onward, or the scan runs past the array.
        int i = offset;
        while (!(data[i] == (byte) 0xFF && data[i + 1] == (byte) 0xFB)) {
            i++;
        }
        return i - offset;
    }

    /** Where the run of back-to-back frames from offset 0 ends; a 32 kbit/s 44100 Hz frame is 104 bytes, plus its padding bit. */
    private static int frameChainEnd(byte[] data) {
        int i = 0;
        while (i + 2 < data.length && data[i] == (byte) 0xFF && data[i + 1] == (byte) 0xFB) {
            // The padding bit is bit 1 of the third header byte. For example, 0x92 gives (0x92 >>
            // 1) & 1 = 1, so the frame is 105 bytes, while 0x90 gives 104. The check i + 2 <
            // length stops the walk before a header cut off at the end.
            i += 104 + (data[i + 2] >> 1 & 1);
        }
        return i;
    }
}
