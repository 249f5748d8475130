package net.bridario.core.v2.chat;

/**
 * Librería Chat Core v2. Configuración de parámetros del Chat
 *
 */
public class ChatConfigs {
    // Booleano que define si se activan las notificaciones push o no para el chat
    public static boolean enablePushChatMessages = true;
}
