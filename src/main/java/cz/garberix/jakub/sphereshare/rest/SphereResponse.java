/*
 * Reply to getSphere, whose data is one SphereData. It also defines the User and DateTime shapes
 * that SphereData and UserResponse reuse.
 */
package cz.garberix.jakub.sphereshare.rest;

import java.io.Serializable;

public class SphereResponse extends Response{

    public class User implements Serializable {
        public String name;
        public String image;
        public String id;
    }
    
    public class DateTime implements Serializable {
        public String date;
        public String timezone;
    }
    
    public SphereData data;
}
