package flipboard.model;

/** What a curator set on an item: FeedItem.customizer.customizations. */
public class Customizer {
    public Customizations customizations;
}
