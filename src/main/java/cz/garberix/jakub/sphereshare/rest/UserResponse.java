/*
 * Profile reply whose data reuses SphereResponse.User, with its name, image and id strings.
 */
package cz.garberix.jakub.sphereshare.rest;

public class UserResponse extends Response {
    public SphereResponse.User data;
}
