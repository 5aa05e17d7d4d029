/*
 * Stand-in for the native audio engine (a renderer and a sound device), which no registry serves.
 * It plays no sound: it keeps each lehra's file and beats, counts beats at the set tempo while
 * playing, and reports a missing lehra file through its error flag.
 */
package au.com.evrevio.audioengine.audioenginewrapper;

import android.os.SystemClock;

import java.io.File;
import java.util.HashMap;

public class LehraAudioEngineWrapper {
    static class Lehra {
        String path;
        int beats;
    }

    final HashMap<String, Lehra> lehras = new HashMap<>();

    boolean playing;
    int instrument, taal, raag, bpm;
    float lehraVolume;
    /** Beats played since play began, and when it was last brought up to date. */
    double beatPosition;
    long lastTime;

    private Lehra lehra(int instrument, int taal, int raag, boolean create) {
        String key = instrument + "/" + taal + "/" + raag;
        return create ? lehras.computeIfAbsent(key, k -> new Lehra()) : lehras.get(key);
    }

    /** There is no device to open. */
    public void Initialize() {
    }

    /** There is no device to start: beats are counted from the clock. */
    public void Start() {
    }

    /** There is no tanpura to play. */
    public void AddTanpuraFile(String path) {
    }

    /** Keeps the file; SetLehraParams, which the loader calls next, keeps the beats. */
    public synchronized void AddLehraFile(String path, int instrument, int taal, int raag, int[] tempos, int tempoCount, int beats, int cycles) {
        lehra(instrument, taal, raag, true).path = path;
    }

    public synchronized void SetLehraParams(int instrument, int taal, int raag, float coeff, int cycles, int beats, int tempoCount, int[] tempos) {
        lehra(instrument, taal, raag, true).beats = beats;
    }

    public synchronized void SetParameters(boolean playing, int instrument, int taal, int raag, int bpm, float pitchCoeff, float lehraVolume, float tanpuraVolume) {
        advance();
        if (playing && !this.playing) {
            beatPosition = 0;
        }
        this.playing = playing;
        this.instrument = instrument;
        this.taal = taal;
        this.raag = raag;
        this.bpm = bpm;
        this.lehraVolume = lehraVolume;
    }

    /** Adds the beats played at the current tempo since the last call. */
    private void advance() {
        long now = SystemClock.elapsedRealtime();
        if (playing) {
            beatPosition += (now - lastTime) * bpm / 60000.0;
        }
        lastTime = now;
    }

    /** The beat position from 0, wrapping at the selected lehra's beats; 0 while stopped. */
    public synchronized float GetBeatCounter() {
        Lehra lehra = lehra(instrument, taal, raag, false);
        if (!playing || lehra == null) {
            return 0;
        }
        advance();
        return (float) (beatPosition % lehra.beats);
    }

    /** It mixes no samples: the level is the lehra volume while playing. */
    public synchronized float GetAudioLevel() {
        return playing ? lehraVolume : 0;
    }

    /** 1 while playing a lehra whose file was never added or is gone, else 0. */
    public synchronized int GetErrorFlag() {
        Lehra lehra = lehra(instrument, taal, raag, false);
        return playing && (lehra == null || lehra.path == null || !new File(lehra.path).exists()) ? 1 : 0;
    }
}
