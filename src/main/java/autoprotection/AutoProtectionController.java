/*
 * Every change goes through a synchronized method that sets a flag and then calls update. update
 * opens or releases the AudioRecord so that one exists exactly while active and enabled are both
 * set and the front app is not whitelisted. check also reports the outcome through a callback.
 */
package autoprotection;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import com.garbeto.microblocker.service.RunningService;

/**
 * Holds the microphone with an AudioRecord, so other apps can't record, while protection is
 * active (the service runs), enabled (not lifted for an unlock period) and the app in front
 * (the update timer's lastValue) is not whitelisted.
 */
public class AutoProtectionController {
    public final RunningService service;
    public AudioRecord audioRecord;
    public boolean active = true;
    public boolean enabled = true;

    public AutoProtectionController(RunningService service) {
        this.service = service;
    }

    /**
     * Ends a lifted state and reports whether the microphone is now held.
     */
    public void check(Callback callback) {
        boolean held;
        synchronized (this) {
            enabled = true;
            held = update();
        }
        // Called after the synchronized block has been left, so the callback's own work does not
        // run while this monitor is held.
        callback.onResult(held);
    }

    public synchronized void setActive(boolean active) {
        this.active = active;
        update();
    }

    public synchronized void setEnabled(boolean enabled) {
        this.enabled = enabled;
        update();
    }

    private boolean update() {
        boolean hold = active && enabled && !RunningService.isWhitelisted(service, service.updateTimer.lastValue);
        // A recorder is opened only when none is open, so repeated updates in the same state keep
        // a single AudioRecord.
        if (hold && audioRecord == null) {
            // Minimum buffer size for the format that the constructor receives next: 44100 Hz,
            // mono, 16-bit PCM.
            int bufferSize = AudioRecord.getMinBufferSize(44100, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
            audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, 44100, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize);
            audioRecord.startRecording();
        } else if (!hold && audioRecord != null) {
            audioRecord.stop();
            audioRecord.release();
            audioRecord = null;
        }
        return audioRecord != null;
    }

    public interface Callback {
        void onResult(boolean result);
    }
}
