package cern.cmw.rda3.client.service;

/**
 * Stand-in for the RDA3 client service, which is outside code: only the member that this library calls. The
 * library's caller hands its own client to LoginServiceBuilder.build(ClientService).
 */
public interface ClientService {

    /**
     * @param token the encoded RBAC token that the client sends with its requests
     */
    void setAuthenticationToken(byte[] token);
}
