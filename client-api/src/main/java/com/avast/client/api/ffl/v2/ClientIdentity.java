/*
 * Immutable value pairing a client id with the token it was generated from; both are required
 * non-null. Equality and hashing use both fields, so two identities match only when the ids and
 * the token bytes are equal. This makes instances usable as hash keys.
 */
package com.avast.client.api.ffl.v2;

import com.google.protobuf.ByteString;

public final class ClientIdentity {

    private final ByteString clientIdGenerationToken;
    private final String clientId;


    public ClientIdentity(ByteString clientIdGenerationToken, String clientId) {
        if (clientIdGenerationToken == null) {
            throw new NullPointerException("clientIdGenerationToken");
        }
        if (clientId == null) {
            throw new NullPointerException("clientId");
        }

        this.clientIdGenerationToken = clientIdGenerationToken;
        this.clientId = clientId;
    }


    public ByteString getClientIdGenerationToken() {
        return clientIdGenerationToken;
    }


    public String getClientId() {
        return clientId;
    }


    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Uses an exact class comparison rather than instanceof; since the class is final, no
        // subclass can make equality asymmetric.
        if (o == null || getClass() != o.getClass()) return false;

        ClientIdentity that = (ClientIdentity) o;

        return clientId.equals(that.clientId) && clientIdGenerationToken.equals(that.clientIdGenerationToken);
    }


    @Override
    public int hashCode() {
        int result = clientIdGenerationToken.hashCode();
        result = 31 * result + clientId.hashCode();
        return result;
    }


}
