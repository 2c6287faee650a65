/*
 * Signals a failed encryption or decryption step. The Type records which direction failed, so
 * callers can branch on getType() instead of parsing the message.
 */
package com.avast.client.api.exceptions;

public class ClientEncryptionException extends ClientException {

    private final Type type;

    public enum Type {
        ENCRYPT,
        DECRYPT
    }


    public ClientEncryptionException(Type type) {
        // With only a type, the message is built from it: ENCRYPT gives "Error while encrypting
        // content", and any other value, including null, gives the decrypting wording.
        super("Error while " + (type == Type.ENCRYPT ? "encrypting" : "decrypting") + " content");

        this.type = type;
    }


    public ClientEncryptionException(String message, Type type) {
        super(message);

        this.type = type;
    }


    public ClientEncryptionException(String message, Throwable cause, Type type) {
        super(message, cause);

        this.type = type;
    }


    public ClientEncryptionException(Throwable cause, Type type) {
        super(cause);

        this.type = type;
    }


    public Type getType() {
        return type;
    }

}
