/*
 * Mutable per-player timing and volume fields; volume starts at 100, full level.
 */
package systems.norvora.textvoice.client;

public class PlayerHUDState {
    public long lastFrameTime = 0;
    public long playingTo = 0;
    public int volume = 100;
}
