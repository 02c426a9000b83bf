package csir.cmore.sync.authenticator;

/**
 * Callback used to pass a chosen server to the activity
 */
public interface OnTagNotificationSelectInteraction {
    /**
     * Sets the server chosen by the user
     * @param server - the index of the chosen server in the server list
     */
    public void setServer(int server);
}
