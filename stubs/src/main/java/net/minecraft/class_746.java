package net.minecraft;

/** Stand-in for the local player (ClientPlayerEntity): what is shown to the player is printed. */
public class class_746 {
    public final class_634 field_3944;

    public class_746(class_634 networkHandler) {
        this.field_3944 = networkHandler;
    }

    public void method_7353(class_2561 message, boolean overlay) {
        System.out.println((overlay ? "[action bar] " : "") + message.getString());
    }
}
