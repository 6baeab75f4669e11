/*
 * Stand-in for TensorFlow Lite Task Audio's AudioClassifier, which is not served and whose native
 * part runs only on Android. No model is loaded: each window of YAMNet's input format (15600 mono
 * float samples at 16 kHz) is scored from its RMS level on a decibel scale, -60 dBFS -> 0 and
 * 0 dBFS -> 1, as "Noise", and one minus that as "Silence".
 */
package org.tensorflow.lite.task.audio.classifier;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import org.tensorflow.lite.support.audio.TensorAudio;
import org.tensorflow.lite.support.audio.TensorAudio.TensorAudioFormat;
import org.tensorflow.lite.support.label.Category;
import org.tensorflow.lite.task.core.BaseOptions;

public final class AudioClassifier {
  private static final int SAMPLE_RATE = 16000;
  private static final int INPUT_SIZE = 15600;
  private static final float FLOOR_DB = -60f;

  private final AudioClassifierOptions options;

  private AudioClassifier(AudioClassifierOptions options) {
    this.options = options;
  }

  /**
   * The model path is ignored, so a missing file does not fail here as in the library.
   */
  public static AudioClassifier createFromFileAndOptions(
      Context context, String modelPath, AudioClassifierOptions options) {
    return new AudioClassifier(options);
  }

  public int getRequiredInputBufferSize() {
    return INPUT_SIZE;
  }

  public TensorAudioFormat getRequiredTensorAudioFormat() {
    return TensorAudioFormat.builder().setChannels(1).setSampleRate(SAMPLE_RATE).build();
  }

  public TensorAudio createInputTensorAudio() {
    return TensorAudio.create(getRequiredTensorAudioFormat(), INPUT_SIZE);
  }

  /** A recorder in the input format; it reports the frames it was built with, one window. */
  public AudioRecord createAudioRecord() {
    return new AudioRecord(MediaRecorder.AudioSource.VOICE_RECOGNITION, SAMPLE_RATE,
        AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_FLOAT, INPUT_SIZE * 4) {
      @Override
      public int getBufferSizeInFrames() {
        return INPUT_SIZE;
      }
    };
  }

  public List<Classifications> classify(TensorAudio tensor) {
    float[] samples = tensor.getTensorBuffer().getFloatArray();
    double sum = 0;
    for (float s : samples) {
      sum += s * s;
    }
    double rms = Math.sqrt(sum / Math.max(1, samples.length));
    double db = rms > 0 ? 20 * Math.log10(rms) : FLOOR_DB;
    // An RMS of 0.1 is -20 dB and scores 40/60, about 0.67, as Noise.
    float noise = (float) Math.min(1, Math.max(0, (db - FLOOR_DB) / -FLOOR_DB));

    List<Category> categories = new ArrayList<>();
    for (Category c : new Category[] {new Category("Noise", noise), new Category("Silence", 1 - noise)}) {
      if (c.getScore() >= options.scoreThreshold) {
        categories.add(c);
      }
    }
    categories.sort((a, b) -> Float.compare(b.getScore(), a.getScore()));
    if (options.maxResults >= 0 && categories.size() > options.maxResults) {
      categories = categories.subList(0, options.maxResults);
    }
    return Collections.singletonList(new Classifications(categories));
  }

  /** Nothing native is held without a model. */
  public void close() {}

  public static final class AudioClassifierOptions {
    final float scoreThreshold;
    final int maxResults;

    private AudioClassifierOptions(Builder builder) {
      scoreThreshold = builder.scoreThreshold;
      maxResults = builder.maxResults;
    }

    public static Builder builder() {
      return new Builder();
    }

    public static final class Builder {
      private float scoreThreshold;
      private int maxResults = -1;

      public Builder setScoreThreshold(float scoreThreshold) {
        this.scoreThreshold = scoreThreshold;
        return this;
      }

      public Builder setMaxResults(int maxResults) {
        this.maxResults = maxResults;
        return this;
      }

      /** Threads and delegates have no meaning without a model. */
      public Builder setBaseOptions(BaseOptions baseOptions) {
        return this;
      }

      public AudioClassifierOptions build() {
        return new AudioClassifierOptions(this);
      }
    }
  }
}
