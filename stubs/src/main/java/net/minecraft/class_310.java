package net.minecraft;

import com.mojang.authlib.GameProfile;

/** Stand-in for the Minecraft client (MinecraftClient): the singleton, its player, HUD and profile. */
public class class_310 {
    private static class_310 instance;
    public class_746 field_1724;
    public final class_329 field_1705 = new class_329();
    public final class_327 field_1772 = new class_327();
    private final GameProfile profile;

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
}
