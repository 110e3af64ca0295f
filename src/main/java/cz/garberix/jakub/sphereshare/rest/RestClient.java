/*
 * Declares the server's endpoints as annotated GET methods relative to rootUrl, with Gson as the
 * body converter. RestClient_ implements this interface, and the activity holds one through
 * @RestService. Each method's arguments fill the same-named placeholders in its URL, and the
 * return type picks the class the JSON reply is decoded into.
 */
package cz.garberix.jakub.sphereshare.rest;

import com.googlecode.androidannotations.annotations.rest.Get;
import com.googlecode.androidannotations.annotations.rest.Rest;

import org.springframework.http.converter.json.GsonHttpMessageConverter;
import org.springframework.web.client.RestTemplate;

@Rest(rootUrl = "http://api.example/SphereShareServer/www/api-v2", converters = { GsonHttpMessageConverter.class })
public interface RestClient {

    // Placeholder names differ from query names here: starttime, uid and map are filled from
    // startTime, userId and mapMode.
    @Get("/getspheres?order={order}&offset={offset}&limit={limit}&query={query}&starttime={startTime}&uid={userId}&access_token={access_token}&map={mapMode}&time={time}")
    SphereListResponse getSpheres(String order, int offset, int limit, String query, String startTime, String userId, String access_token, int mapMode, String time);
    
    @Get("/getsphere?sid={sid}")
    SphereResponse getSphere(String sid);

    @Get("/getprofile?pid={pid}")
    UserResponse getProfile(String pid);
    
    @Get("/getmyprofile?access_token={token}")
    UserResponse getMyProfile(String token);
    
    // Deletion, rating and editing all use GET, with the token in the query string.
    @Get("/deletesphere?sid={sid}&access_token={access_token}")
    Response deleteSphere(String sid, String access_token);
    
    @Get("/rate?sid={sid}&access_token={token}&rating={rating}")
    RateResponse rate(String sid, String token, double rating);
    
    @Get("/getmyrating?sid={sid}&access_token={token}")
    RateResponse getMyRating(String sid, String token);
    
    @Get("/touchsphere?sid={sid}")
    Response touchSphere(String sid);
    
    @Get("/login?access_token={token}")
    Response login(String token);

    // isPublic is an int, sent as the public parameter.
    @Get("/editsphere?sid={sid}&access_token={access_token}&title={title}&subtitle={subtitle}&public={isPublic}")
    Response editSphere(String sid, String access_token, String title, String subtitle, int isPublic);
    
    // These accessors let callers inspect or replace the underlying RestTemplate, for example to
    // change its converters.
    RestTemplate getRestTemplate();

    void setRestTemplate(RestTemplate restTemplate);
}
