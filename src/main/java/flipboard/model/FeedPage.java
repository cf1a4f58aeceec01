package flipboard.model;

import java.util.List;

/** One page of a section feed. */
public class FeedPage {
    /** The section's metadata. */
    public FeedSection section;
    public List<FeedItem> items;
    /** Token of the next page; null when there is no more. */
    public String nextPage;
    /** The services the items name (service icons). */
    public List<ConfigService> services;
}
