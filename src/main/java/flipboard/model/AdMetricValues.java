package flipboard.model;

/** Metric URLs of a video ad, fired as it plays. */
public class AdMetricValues {
    public String impression;
    public String first_quartile;
    public String midpoint;
    public String third_quartile;
    public String completion;
    public String pause;
    public String tap_to_expand;
    public String rewind;

    /** The metric of quartile i: 0 start, 1..3 the quartiles, 4 completion; null otherwise. */
    public String getImpressionForPosition(int i) {
        switch (i) {
            case 0: return impression;
            case 1: return first_quartile;
            case 2: return midpoint;
            case 3: return third_quartile;
            case 4: return completion;
            default: return null;
        }
    }
}
