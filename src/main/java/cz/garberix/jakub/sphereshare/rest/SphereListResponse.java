/*
 * Reply to the sphere listing call, whose data holds a list of SphereData along with a size and a
 * startTime string.
 */
package cz.garberix.jakub.sphereshare.rest;

import java.util.ArrayList;

public class SphereListResponse extends Response {
    public class SphereListData {
        public int size;
        public String startTime;
        public ArrayList<SphereData> spheres;
    }

    public SphereListData data;
}
