package net.fabricmc.fabric.api.client.rendering.v1.hud;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.class_2960;

/** Stand-in for Fabric API's HUD element registry; the console client draws no vanilla elements. */
public class HudElementRegistry {
    public static final Map<class_2960, HudElement> ELEMENTS = new LinkedHashMap<>();

    public static void attachElementBefore(class_2960 before, class_2960 id, HudElement element) {
        ELEMENTS.put(id, element);
    }

    public static void removeElement(class_2960 id) {
        ELEMENTS.remove(id);
    }
}
