package systems.norvora.textvoice.client;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

/**
 * Loads the Codec2 JNI library that the mod jar carries, through a temporary file.
 */
public class NativeLoader {
    public static void loadCodec2() throws Exception {
        try (InputStream in = NativeLoader.class.getResourceAsStream("/libtextvoice.so")) {
            if (in == null) throw new FileNotFoundException("libtextvoice.so is not in the mod jar");
            Path library = Files.createTempFile("textvoice", ".so");
            library.toFile().deleteOnExit();
            Files.copy(in, library, StandardCopyOption.REPLACE_EXISTING);
            System.load(library.toString());
        } catch (UnsatisfiedLinkError e) {
            // An Error would pass the caller's catch, which sets nothing up on failure.
            throw new Exception(e);
        }
    }
}
