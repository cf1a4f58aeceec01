package flipboard.model;

/** A magazine of the user, to flip items into. */
public class Magazine {
    public String remoteid;
    public String title;
}
