/*
 * Holds a native Codec2 state created from a mode constant at construction; encodeFrame and
 * decodeFrame take that handle, and close frees it through destroyCodec2.
 */
package systems.norvora.textvoice.client;

public class Codec2Wrapper {
    public final long handle;

    public Codec2Wrapper(int modeConstant) {
        this.handle = initCodec2(modeConstant);
    }

    public native long initCodec2(int modeConstant);
    public native void destroyCodec2(long handle);
    public native byte[] encodeFrame(long handle, short[] samples);
    public native short[] decodeFrame(long handle, byte[] frame);

    public void close() {
        destroyCodec2(handle);
    }
}
