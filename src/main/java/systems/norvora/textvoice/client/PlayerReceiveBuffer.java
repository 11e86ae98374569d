/*
 * Holds one player's received PCM frames in a list, plus a playOnRelease flag.
 */
package systems.norvora.textvoice.client;

import java.util.ArrayList;
import java.util.List;

public class PlayerReceiveBuffer {
    public final List<short[]> buffer = new ArrayList<>();
    public boolean playOnRelease = false;
}
