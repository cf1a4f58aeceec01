package flipboard.model;

/** The content server's answer to an action. */
public class FlapResult {
    public boolean success;
}
