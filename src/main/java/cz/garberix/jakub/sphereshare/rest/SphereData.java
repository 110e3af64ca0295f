/*
 * A single sphere as decoded from JSON, shared by single-sphere and list replies. Its user and
 * datetime fields use SphereResponse's inner classes.
 */
package cz.garberix.jakub.sphereshare.rest;

import java.io.Serializable;

public class SphereData implements Serializable {
    public String id;
    public String lat;
    public String lon;
    public String title;
    public String subtitle;
    public String location;
    public SphereResponse.User user;
    public String camera;
    public String rating;
    public int votes;
    public SphereResponse.DateTime datetime;
    public int isPublic;
    public double bayes;
}
