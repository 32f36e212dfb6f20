package app.callflow.state;

/** Tracks voice activity over chunks of 16-bit little-endian PCM. */
public final class LoudnessGate {
  private static final int SILENCE_LIMIT = 128000;
  private static final int BURST_IGNORE = 3840;
  private static final int BURST_PROCESS = 48000;
  private static final int LOUD_SQUARED = 450 * 450;
  public int quietSamples;
  public int burstBudget;

  public int pendingSamples;

  /**
   * Classifies a chunk: 3 once the silence limit is reached, 2 when speech has ended, otherwise 1.
   */
  public final int classifyChunk(byte[] pcm) {
    // A trailing odd byte is ignored.
    int n = pcm.length / 2;
    if (n == 0) {
      return 1;
    }

    long peakSq = 0;
    for (int i = 0; i < n * 2; i += 2) {
      // The low byte is masked to unsigned and the high byte keeps its sign, giving a signed
      // 16-bit value: 0xFF, 0x7F gives 32767.
      int sample = (pcm[i] & 0xff) | (pcm[i + 1] << 8);
      peakSq += (long) sample * sample;
    }

    int prevQuiet = quietSamples;
    // A chunk below the loud mean square counts as quiet; a loud chunk resets the count.
    quietSamples =
        peakSq < (long) n * LOUD_SQUARED
            ? Math.min(SILENCE_LIMIT, quietSamples + n)
            : 0;
    // Returns 3 once, on the chunk that reaches the limit.
    if (prevQuiet < SILENCE_LIMIT && quietSamples == SILENCE_LIMIT) {
      return 3;
    }

    // Loud when the mean square reaches 450 squared: 160 samples need a sum of at least
    // 32,400,000.
    if (peakSq >= (long) n * LOUD_SQUARED) {
      burstBudget = Math.min(BURST_IGNORE, burstBudget + n);
      pendingSamples = 0;
      return 1; // loud chunk counts as voice
    }

    if (burstBudget == 0) {
      return 1;
    }

    pendingSamples += n;
    boolean process = burstBudget >= BURST_IGNORE && pendingSamples >= BURST_PROCESS;
    // A short burst followed by a little quiet is dropped as noise.
    if (process
        || burstBudget < BURST_IGNORE
        && pendingSamples >= BURST_IGNORE / 2) {
      quietSamples = 0;
      burstBudget = 0;
      pendingSamples = 0;
    }
    return process ? 2 : 1;
  }
}
