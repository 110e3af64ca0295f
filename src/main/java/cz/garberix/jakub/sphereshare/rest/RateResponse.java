/*
 * Reply whose data carries a single rating string, returned by the rate and getMyRating calls.
 */
package cz.garberix.jakub.sphereshare.rest;

public class RateResponse extends Response {
    public class RatingData {
        public String rating;
    }

    public RatingData data;
}
