package flipboard.model;

import java.util.List;

/** An ad of the app's own ad server, carried by an ad item (FeedItem.flintAd). */
public class Ad {
    public String ad_id;
    public String ad_type;
    public String impressionValue;
    public List<String> impression_tracking_urls;
    public AdMetricValues metricValues;
    public List<Tracking> videoTracking;
}
