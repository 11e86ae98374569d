package net.minecraft;

import com.mojang.authlib.GameProfile;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stand-in for the Minecraft client (MinecraftClient): the singleton, its player, HUD and profile,
 * and its own thread, which runs the tasks handed to it in order.
 */
public class class_310 {
    private static class_310 instance;
    public class_746 field_1724;
    public final class_329 field_1705 = new class_329();
    public final class_327 field_1772 = new class_327();
    private final GameProfile profile;
    private final ExecutorService thread = Executors.newSingleThreadExecutor(task -> {
        Thread thread = new Thread(task, "Render thread");
        thread.setDaemon(true);
        return thread;
    });

    public class_310(GameProfile profile) {
        this.profile = profile;
        instance = this;
    }

    public static class_310 method_1551() {
        return instance;
    }

    public GameProfile method_53462() {
        return profile;
    }

    public void execute(Runnable task) {
        thread.execute(task);
    }
}
