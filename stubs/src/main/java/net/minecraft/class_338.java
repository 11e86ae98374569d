package net.minecraft;

/** Stand-in for the chat HUD (ChatHud): a line added to chat is printed. */
public class class_338 {
    public void method_1812(class_2561 message) {
        System.out.println(message.getString());
    }
}
