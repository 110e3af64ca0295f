/*
 * Static helpers that turn a sphere id into image URLs and turn SphereData into a parsed date,
 * display strings and a rating.
 */
package cz.garberix.jakub.sphereshare;

import cz.garberix.jakub.sphereshare.rest.SphereData;

import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class SphereUtils {
    /**
     * The id becomes the file name with ".jpg" appended; the other two URLs differ only in their
     * directory.
     */
    public static String getThumbUrl(String id) {
        return "http://uploads.example/SphereShareServer/www/spheres/thumbs/" + id + ".jpg";
    }

    public static String getLargeThumbUrl(String id) {
        return "http://uploads.example/SphereShareServer/www/spheres/thumbs-large/" + id + ".jpg";
    }

    public static String getOriginalImageUrl(String id) {
        return "http://uploads.example/SphereShareServer/www/spheres/" + id + ".jpg";
    }

    public static Date getDate(SphereData sphere) {
        // The date is read in the sphere's own time zone. An unknown zone id falls back to GMT,
        // and a parse failure returns null.
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        df.setTimeZone(TimeZone.getTimeZone(sphere.datetime.timezone));
        Date date = null;
        try {
            date = df.parse(sphere.datetime.date);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return date;
    }

    public static String getTitle(SphereData sphere) {
        // The literal "undefined" becomes an empty string and any other title is trimmed; a null
        // title throws.
        return sphere.title.equals("undefined") ? "" : sphere.title.trim();
    }

    public static String getSubtitle(SphereData sphere) {
        return sphere.subtitle.equals("undefined") ? "" : sphere.subtitle.trim();
    }

    // server rating is 0-100, returned on a 0-5 scale; -1 when missing or invalid
    public static double getRatingNumber(SphereData sphere){
        double d = -1;
        try {
            // For example, "85" / 20 gives 4.25. A null or non-numeric rating throws here, which
            // leaves -1.
            d = Double.parseDouble(sphere.rating) / 20;
        } catch (Exception e) {
        }
        return d;
    }

    static String getRating(SphereData sphere) {
        String ratingText;
        double d = getRatingNumber(sphere);
        // The -1 sentinel gives null text. Otherwise up to two decimals are shown, so 4.25 becomes
        // "4.25" and 4.0 becomes "4", with the default locale's separator.
        if (d == -1)
            ratingText = null;
        else {
            DecimalFormat twoDForm = new DecimalFormat("#.##");
            ratingText = twoDForm.format(d);
        }
        return ratingText;
    }
}
