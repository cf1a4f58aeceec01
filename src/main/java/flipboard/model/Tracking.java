package flipboard.model;

import java.util.List;

/** One VAST Tracking entry: the URLs to call at each playback event. */
public class Tracking {
    public List<String> start, firstQuartile, midpoint, thirdQuartile, complete, pause, fullscreen;
}
