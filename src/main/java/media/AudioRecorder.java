package media;

import android.annotation.SuppressLint;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import app.core.AppLog;

/**
 * Records the microphone for the geo-fencing panel's live broadcast: 16 kHz mono 16-bit PCM,
 * read on its own thread and handed to the data listener chunk by chunk (one copy per read) until
 * stop. The caller holds the RECORD_AUDIO permission before start.
 */
public class AudioRecorder {

    /** Gets each recorded chunk, on the recording thread. */
    public interface OnDataListener {
        void onData(byte[] chunk);
    }

    private static final String TAG = "AudioRecorder";
    private static final int SAMPLE_RATE = 16000;

    private OnDataListener listener;
    private volatile boolean running;
    private Thread thread;
    private AudioRecord record;

    public void setOnDataListener(OnDataListener listener) {
        this.listener = listener;
    }

    @SuppressLint("MissingPermission")
    public synchronized void start() {
        if (running) return;
        int size = Math.max(AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT), 2048);
        try {
            record = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_16BIT, size);
            record.startRecording();
        } catch (Exception e) {
            AppLog.exception(TAG, "start failed", e);
            return;
        }
        running = true;
        AudioRecord current = record;
        thread = new Thread(() -> {
            byte[] buffer = new byte[size];
            while (running) {
                int read = current.read(buffer, 0, buffer.length);
                if (read > 0 && listener != null) {
                    byte[] chunk = new byte[read];
                    System.arraycopy(buffer, 0, chunk, 0, read);
                    listener.onData(chunk);
                } else if (read <= 0) {
                    try {
                        Thread.sleep(20);
                    } catch (InterruptedException e) {
                        return;
                    }
                }
            }
        }, "AudioRecorder");
        thread.setDaemon(true);
        thread.start();
    }

    public synchronized void stop() {
        running = false;
        if (thread != null) {
            thread.interrupt();
            thread = null;
        }
        if (record != null) {
            try {
                record.stop();
                record.release();
            } catch (Exception e) {
                AppLog.exception(TAG, "stop failed", e);
            }
            record = null;
        }
    }
}
