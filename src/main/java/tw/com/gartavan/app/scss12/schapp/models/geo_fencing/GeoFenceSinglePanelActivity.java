/*
 * Shows a live H.264 video feed from one device and lets the user broadcast microphone audio to
 * it, each over its own WebSocket whose URL is built from the school domain, the school number and
 * an id passed in the launching intent. Binary video messages go through StreamParser, which hands
 * codec configuration to initDecoder and frames to feedDecoder, and decoded output is rendered
 * straight onto the SurfaceView. Messages starting with '{' are read as JSON control messages
 * instead. Audio capture starts only after the audio socket sends SIP_READY, and each recorded
 * chunk goes back over that socket. onResume starts video, onPause tears down both, and
 * decoderLock serialises every access to the decoder across socket and surface callbacks.
 */
package tw.com.gartavan.app.scss12.schapp.models.geo_fencing;

import android.content.pm.PackageManager;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentTransaction;

import base.BaseActivity;

import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import java.io.IOException;
import java.nio.ByteBuffer;

import org.json.JSONException;
import org.json.JSONObject;

import tw.com.ischool.ntpc.R;
import tw.com.gartavan.app.scss12.schapp.pub.NavigationBar;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;

import websocket.ReconnectCallback;
import websocket.WsClient;

import media.AudioRecorder;
import media.StreamParser;

import app.core.AppLog;
import core.AppSession;

import okio.ByteString;

public class GeoFenceSinglePanelActivity extends BaseActivity implements ReconnectCallback {

  /**
   * Each is non-null only while its connection exists, so startVideo and startAudio use them as
   * "already running" guards and return early when set.
   */
  private WsClient videoWs, audioWs;
  private AudioRecorder audioRecorder;
  private MediaCodec videoDecoder;
  /**
   * True only between a successful start in initDecoder and releaseDecoder; feedDecoder drops data
   * while it is false, and initDecoder refuses to rebuild while it is true.
   */
  private boolean decoderReady = false;
  private final Object decoderLock = new Object();
  private final StreamParser streamParser = new StreamParser();

  private AlleTextView txvLocation, txvVideoStatus, txvAudioBroadcastTitle, txvStatus;
  private android.view.View viewVideoBlackOverlay;
  private SurfaceView surfaceViewVideo;
  private ProgressBar prbVideoLoading;
  private Button btnStartVideo, btnStopVideo, btnStartAudio, btnStopAudio;

  private AppSession appSession;

  /**
   * readIntentExtras overwrites these with intent values that may be null, which is why the start
   * paths test for both null and empty.
   */
  private String deviceId = "", deviceName = "", broadcastId = "", schoolNo = "", schoolDomain = "";
  /**
   * Filled in order as domain, school number, then device id for video or broadcast id for audio.
   */
  private final String videoUrlTemplate = "wss://%s/websocket/video/%s/%s";
  private final String audioUrlTemplate = "wss://%s/websocket/audio/%s/%s";

  /**
   * Set by stopLive and cleared by startVideo; while set, a socket failure shows no error and a
   * late codec config cannot restart the decoder.
   */
  private boolean stopped = false;

  private void stopLive() {
    stopped = true;
    // Must come before the close, because sendVideoAction does nothing once videoWs is null.
    sendVideoAction("STOP_LIVE");
    if (videoWs != null) {
      videoWs.close();
      videoWs = null;
    }
    // Released after the socket is closed so no further frames are fed into a codec being torn
    // down.
    releaseDecoder();
    runOnUiThread(this::showVideoStopped);
  }

  private void startAudioWs() {
    if (broadcastId == null || broadcastId.isEmpty()) return;
    String url = String.format(audioUrlTemplate, schoolDomain, schoolNo, broadcastId);
    audioWs = new WsClient();
    audioWs.connect(this, url, appSession.getToken(), new WebSocketListener() {

      @Override
      public void onOpen(WebSocket ws, Response response) {
        AppLog.info(logTag, "audioWs onOpen");
        audioWs.handleOpen(response);
      }

      @Override
      public void onMessage(WebSocket ws, String text) {
        try {
          JSONObject json = new JSONObject(text);
          // Only SIP_READY is acted on; other types are ignored and parse errors are logged and
          // swallowed.
          if ("SIP_READY".equals(json.optString("type"))) {
            startAudioCapture();
          }
        } catch (Exception e) {
          AppLog.exception(logTag, "audioWs control message parse error", e);
        }
      }

      @Override
      public void onFailure(WebSocket ws, Throwable t, Response response) {
        AppLog.error(logTag, "audioWs onFailure: " + t.getMessage());
        runOnUiThread(GeoFenceSinglePanelActivity.this::stopAudio);
      }
    }, 0);
  }

  private void startVideoWs() {
    if (deviceId == null || deviceId.isEmpty()) {
      return;
    }
    String url = String.format(videoUrlTemplate, schoolDomain, schoolNo, deviceId);
    videoWs = new WsClient();
    videoWs.connect(this, url, appSession.getToken(), new WebSocketListener() {
      @Override
      public void onOpen(WebSocket ws, Response response) {
        AppLog.info(logTag, "videoWs onOpen");
        videoWs.handleOpen(response);
      }

      @Override
      public void onMessage(WebSocket ws, ByteString message) {
        handleVideoData(message.toByteArray());
      }

      @Override
      public void onFailure(WebSocket ws, Throwable t, Response response) {
        AppLog.error(logTag, "videoWs onFailure: " + t.getMessage());
        // The client is told of the failure even after a deliberate stop; only the on-screen error
        // is suppressed by stopped.
        if (videoWs != null) videoWs.handleFailure(t);
        if (stopped) return;
        runOnUiThread(this::showVideoFailed);
      }

      private void showVideoFailed() {
        prbVideoLoading.setVisibility(View.GONE);
        txvVideoStatus.setText(R.string.geo_fence_video_failed);
        txvVideoStatus.setTextColor(0xFFFF0000);
      }
    }, 0);
  }

  private void feedDecoder(byte[] data) {
    synchronized (decoderLock) {
      // Frames arriving before the first codec config, or after a release, are silently dropped.
      if (videoDecoder == null || !decoderReady) return;
      try {
        // Waits up to 10000 µs (10 ms) for an input slot; if none frees up the frame is lost, but
        // ready output is still drained below.
        int inIndex = videoDecoder.dequeueInputBuffer(10000);
        if (inIndex >= 0) {
          ByteBuffer buf = videoDecoder.getInputBuffer(inIndex);
          if (buf != null) {
            buf.clear();
            buf.put(data);
            // Wall-clock milliseconds times 1000 give the microsecond presentation time the codec
            // expects.
            videoDecoder.queueInputBuffer(inIndex, 0, data.length, System.currentTimeMillis() * 1000, 0);
          }
        }
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        // The first wait is 10 ms, then a zero timeout drains whatever else is ready; passing true
        // renders each buffer onto the surface set in initDecoder.
        int outIndex = videoDecoder.dequeueOutputBuffer(info, 10000);
        while (outIndex >= 0) {
          videoDecoder.releaseOutputBuffer(outIndex, true);
          outIndex = videoDecoder.dequeueOutputBuffer(info, 0);
        }
      } catch (Exception e) {
        AppLog.exception(logTag, "Feed Decoder Error", e);
      }
    }
  }

  private void readIntentExtras() {
    // Extras are read only when a bundle exists; any missing key leaves that field null.
    if (getIntent().getExtras() != null) {
      schoolNo = getIntent().getStringExtra("schno");
      schoolDomain = getIntent().getStringExtra("school_domain");
      deviceId = getIntent().getStringExtra("deviceid");
      deviceName = getIntent().getStringExtra("device_name");
      broadcastId = getIntent().getStringExtra("broadcastid");
    }
  }

  private void handleVideoData(byte[] data) {
    // Frames starting with '{' are JSON control messages; everything else is stream data.
    if (data.length > 0 && data[0] == '{') {
      try {
        JSONObject json = new JSONObject(new String(data, "UTF-8"));
        // Only START_VIDEO changes anything, switching the panel from connecting to streaming.
        if ("START_VIDEO".equals(json.optString("type"))) {
          runOnUiThread(this::showVideoStreaming);
        }
      } catch (Exception e) {
        AppLog.exception(logTag, "handleVideoData control message parse error", e);
      }
    } else {
      // Every other message is stream data; a fresh callback is built for each message.
      streamParser.parse(data, new StreamParser.StreamCallback() {
        @Override
        public void onFrame(byte[] data, int offset) {
          feedDecoder(data);
        }

        @Override
        public void onCodecConfig(byte[] sps, byte[] pps) {
          // Once the decoder is ready, repeated codec config is ignored, so only the first SPS/PPS
          // after each release takes effect.
          initDecoder(sps, pps);
        }
      });
    }
  }

  private void initDecoder(byte[] csd0, byte[] csd1) {
    synchronized (decoderLock) {
      // The stopped check keeps a config message that arrives after stopLive from reopening the
      // decoder.
      if (decoderReady || stopped) return;
      try {
        videoDecoder = MediaCodec.createDecoderByType("video/avc");
        MediaFormat format = MediaFormat.createVideoFormat("video/avc", 1280, 720);
        // For AVC, MediaCodec takes the SPS as csd-0 and the PPS as csd-1.
        format.setByteBuffer("csd-0", ByteBuffer.wrap(csd0));
        format.setByteBuffer("csd-1", ByteBuffer.wrap(csd1));
        videoDecoder.configure(format, surfaceViewVideo.getHolder().getSurface(), null, 0);
        videoDecoder.start();
        decoderReady = true;
        AppLog.info(logTag, "Video Decoder Initialized");
      } catch (Exception e) {
        AppLog.exception(logTag, "Video Decoder Init Failed", e);
        if (videoDecoder != null) {
          videoDecoder.release();
          videoDecoder = null;
        }
      }
    }
  }

  private void initAll() {
    // Extras must be read and views bound before showInfo, and views before setListeners.
    readIntentExtras();
    bindViews();
    setListeners();
    setupNavigationBar();
    showInfo();
  }

  private void showVideoStreaming() {
    viewVideoBlackOverlay.setVisibility(View.GONE);
    prbVideoLoading.setVisibility(View.GONE);
    txvVideoStatus.setText(R.string.geo_fence_video_streaming);
    txvVideoStatus.setTextColor(0xFF00FF00);
  }

  private void onStartVideoClick(View v) {
    startVideo();
  }

  private void onStopVideoClick(View v) {
    stopLive();
  }

  private void onStartAudioClick(View v) {
    startAudio();
  }

  private void onStopAudioClick(View v) {
    stopAudio();
  }

  private void onBackClick(View v) {
    finish();
  }

  private void sendAudioChunk(byte[] chunk) {
    if (audioWs != null) {
      // Chunks arriving after stopAudio has cleared the socket are dropped.
      audioWs.sendBytes(ByteString.of(chunk));
    }
  }

  private void showBroadcasting() {
    txvStatus.setText(R.string.geo_fence_status_broadcasting);
    txvStatus.setTextColor(0xFFFF0000);
  }

  private void showVideoConnecting() {
    prbVideoLoading.setVisibility(View.VISIBLE);
    txvVideoStatus.setText(R.string.geo_fence_video_connecting);
    txvVideoStatus.setTextColor(0xFFFFFF00);
  }

  private void showIdle() {
    txvStatus.setText(R.string.geo_fence_status_idle);
    txvStatus.setTextColor(0xFF444444);
  }

  private void showVideoStopped() {
    viewVideoBlackOverlay.setVisibility(View.VISIBLE);
    prbVideoLoading.setVisibility(View.GONE);
    txvVideoStatus.setText(R.string.geo_fence_video_stopped);
    txvVideoStatus.setTextColor(0xFFCCCCCC);
  }

  private void releaseDecoder() {
    // Safe to call repeatedly: it is a no-op once videoDecoder is null. Errors from stop or
    // release are logged and the fields are still cleared.
    synchronized (decoderLock) {
      if (videoDecoder != null) {
        try {
          videoDecoder.stop();
          videoDecoder.release();
        } catch (Exception e) {
          AppLog.exception(logTag, "Release Decoder Error", e);
        }
        videoDecoder = null;
        decoderReady = false;
      }
    }
  }

  /**
   * Sends a JSON text message of the form {"action": action}, and only while the video socket
   * exists.
   */
  private void sendVideoAction(String action) {
    if (videoWs != null) {
      try {
        JSONObject cmd = new JSONObject();
        cmd.put("action", action);
        videoWs.sendText(cmd.toString());
      } catch (JSONException e) {
        AppLog.exception(logTag, "sendVideoAction Error", e);
      }
    }
  }

  private void bindViews() {
    txvLocation = findViewById(R.id.location);
    surfaceViewVideo = findViewById(R.id.videoSurfaceView);
    viewVideoBlackOverlay = findViewById(R.id.videoBlackOverlay);
    prbVideoLoading = findViewById(R.id.videoLoadingIndicator);
    txvVideoStatus = findViewById(R.id.videoStatusLabel);
    txvAudioBroadcastTitle = findViewById(R.id.audioBroadcastTitle);
    txvStatus = findViewById(R.id.statusLabel);
    btnStartVideo = findViewById(R.id.startVideoButton);
    btnStopVideo = findViewById(R.id.stopVideoButton);
    btnStartAudio = findViewById(R.id.startAudioButton);
    btnStopAudio = findViewById(R.id.stopAudioButton);
  }

  private void setListeners() {
    btnStartVideo.setOnClickListener(this::onStartVideoClick);
    btnStopVideo.setOnClickListener(this::onStopVideoClick);
    btnStartAudio.setOnClickListener(this::onStartAudioClick);
    btnStopAudio.setOnClickListener(this::onStopAudioClick);

    surfaceViewVideo.getHolder().addCallback(new SurfaceHolder.Callback() {
      @Override
      public void surfaceCreated(SurfaceHolder holder) {
      }

      @Override
      public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
      }

      // The decoder's output surface is going away, so it is released; decoderReady becoming false
      // lets the next codec config build a new one.
      @Override
      public void surfaceDestroyed(SurfaceHolder holder) {
        releaseDecoder();
      }
    });
  }

  private void setupNavigationBar() {
    NavigationBar navigationBar = NavigationBar.newInstance();
    navigationBar.setActivity(this);

    // Finishing the activity runs onPause, which ends the live video and the broadcast.
    navigationBar.setLeftButton(NavigationBar.createButton(this, R.drawable.icon_chevron_left, null, null, -1, this::onBackClick));

    navigationBar.setTitle(getString(R.string.geo_fence_title));

    FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
    if (getSupportFragmentManager().findFragmentById(R.id.modeltopLayout) == null) {
      ft.add(R.id.modeltopLayout, navigationBar);
    } else {
      ft.replace(R.id.modeltopLayout, navigationBar);
    }
    ft.commit();
  }

  private void showInfo() {
    txvLocation.setText(deviceName);
    // With broadcast id 12 the title reads the broadcast label followed by "(12)".
    txvAudioBroadcastTitle.setText(String.format("%s(%s)", getString(R.string.geo_fence_audio_broadcast), broadcastId));
    txvVideoStatus.setText(R.string.geo_fence_video_stopped);
    txvVideoStatus.setTextColor(0xFFCCCCCC);
  }

  private void startAudio() {
    // Repeated taps do nothing while a socket already exists, and nothing happens without a
    // broadcast id.
    if (audioWs != null) return;
    if (broadcastId == null || broadcastId.isEmpty()) return;
    if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.RECORD_AUDIO)
        != PackageManager.PERMISSION_GRANTED) {
      // Request code 100 is matched in onRequestPermissionsResult, which calls startAudio again on
      // a grant.
      ActivityCompat.requestPermissions(this,
          new String[]{android.Manifest.permission.RECORD_AUDIO}, 100);
    } else {
      startAudioWs();
    }
  }

  private void startAudioCapture() {
    // A repeated SIP_READY replaces the recorder rather than leaving two of them sending chunks.
    if (audioRecorder != null) audioRecorder.stop();
    audioRecorder = new AudioRecorder();
    audioRecorder.setOnDataListener(this::sendAudioChunk);
    audioRecorder.start();
    // Posted because this runs from a socket callback, not the UI thread.
    runOnUiThread(this::showBroadcasting);
  }

  private void startVideo() {
    if (videoWs != null) return;
    // Clearing stopped lets failures show again and lets the decoder be initialised.
    stopped = false;
    runOnUiThread(this::showVideoConnecting);
    startVideoWs();
  }

  private void stopAudio() {
    // The recorder stops first so no chunks are sent to a socket that is closing.
    if (audioRecorder != null) {
      audioRecorder.stop();
      audioRecorder = null;
    }
    if (audioWs != null) {
      audioWs.close();
      audioWs = null;
    }
    runOnUiThread(this::showIdle);
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    appSession = AppSession.getInstance();
    appSession.init(this);
    setContentView(R.layout.activity_geo_fence_single_panel);
    initAll();
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    // Usually a no-op, since onPause has already released the decoder through stopLive.
    releaseDecoder();
  }

  @Override
  protected void onPause() {
    super.onPause();
    // Leaving the screen ends both streams; onResume restarts only video, and audio needs the
    // button again.
    stopLive();
    stopAudio();
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    // A denial, or an empty result array, leaves audio off with no message.
    if (requestCode == 100 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
      startAudio();
    }
  }

  @Override
  protected void onResume() {
    super.onResume();
    startVideo();
  }

  @Override
  public void onReconnectFailed() {
    // Only logs: the status labels keep whatever state they last showed.
    AppLog.error(logTag, "WebSocket Reconnect Failed");
  }
}
