/*
 * Stand-in for the Salesforce Mobile SDK's UserAccount (com.salesforce.androidsdk.accounts), which
 * cannot be had here. Only the members the app and the other stand-ins call.
 */
package com.salesforce.androidsdk.accounts;

/**
 * A signed-in Salesforce user: who they are, in which org, and their session.
 */
public class UserAccount {

    private final String authToken;
    private final String instanceServer;
    private final String orgId;
    private final String userId;
    private final String username;

    public UserAccount(String authToken, String instanceServer, String orgId, String userId,
                       String username) {
        this.authToken = authToken;
        this.instanceServer = instanceServer;
        this.orgId = orgId;
        this.userId = userId;
        this.username = username;
    }

    /**
     * @return the session id.
     */
    public String getAuthToken() {
        return authToken;
    }

    /**
     * @return the instance URL, without a trailing slash.
     */
    public String getInstanceServer() {
        return instanceServer;
    }

    public String getOrgId() {
        return orgId;
    }

    public String getUserId() {
        return userId;
    }

    public String getUsername() {
        return username;
    }

    /**
     * Two accounts are the same user when org and user id match.
     */
    @Override
    public boolean equals(Object object) {
        if (!(object instanceof UserAccount)) {
            return false;
        }
        UserAccount other = (UserAccount) object;
        return orgId.equals(other.orgId) && userId.equals(other.userId);
    }

    @Override
    public int hashCode() {
        return (orgId + userId).hashCode();
    }
}
