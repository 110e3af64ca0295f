/*
 * Implements RestClient on top of a Spring RestTemplate. Each method follows the same path: it
 * puts every argument into a map under its URL placeholder name, wraps empty headers in an
 * HttpEntity, sends a GET to rootUrl plus the endpoint template, and returns the Gson-decoded
 * body. RestTemplate expands and encodes the placeholders. Failures surface as Spring's runtime
 * exceptions, which no method here catches.
 */
package cz.garberix.jakub.sphereshare.rest;

import java.util.HashMap;
import java.util.Map;

import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.converter.json.GsonHttpMessageConverter;
import org.springframework.web.client.RestTemplate;

public class RestClient_ implements RestClient {
    /**
     * Used by every call, and replaceable through setRestTemplate.
     */
    private RestTemplate restTemplate;
    private String rootUrl;

    public RestClient_() {
        restTemplate = new RestTemplate();
        // Appends a Gson converter after the template's default converters so that JSON bodies
        // decode into the response classes.
        restTemplate.getMessageConverters().add(new GsonHttpMessageConverter());
        // Each endpoint template is appended directly to this base, so every path starts with a
        // slash.
        rootUrl = "http://api.example/SphereShareServer/www/api-v2";
    }

    @Override
    public RestTemplate getRestTemplate() {
        return restTemplate;
    }

    @Override
    public void setRestTemplate(RestTemplate restTemplate) {
        // A replacement template is used as given; the Gson converter added in the constructor is
        // not carried over to it.
        this.restTemplate = restTemplate;
    }

    @Override
    public SphereListResponse getSpheres(String order, int offset, int limit, String query, String startTime,
            String userId, String access_token, int mapMode, String time) {
        // Keys must match the placeholders in the URL below exactly, because map-based expansion
        // throws IllegalArgumentException for a placeholder with no entry. The query names differ
        // here: startTime fills starttime, userId fills uid and mapMode fills map.
        Map<String, Object> urlVariables = new HashMap<String, Object>();
        urlVariables.put("order", order);
        // Ints expand through their string form, so offset 20 and limit 10 give
        // offset=20&limit=10.
        urlVariables.put("offset", offset);
        urlVariables.put("limit", limit);
        urlVariables.put("query", query);
        urlVariables.put("startTime", startTime);
        urlVariables.put("userId", userId);
        urlVariables.put("access_token", access_token);
        urlVariables.put("mapMode", mapMode);
        urlVariables.put("time", time);
        HttpHeaders httpHeaders = new HttpHeaders();
        // The request has no body and no custom headers; the entity is built only because exchange
        // takes one.
        HttpEntity<Object> requestEntity = new HttpEntity<Object>(httpHeaders);
        // exchange returns a ResponseEntity, and only the decoded body is kept, so the status and
        // headers are dropped. With the default error handler, a 4xx or 5xx status throws instead
        // of returning, and the body is null when the server sends none.
        return restTemplate.exchange(
                rootUrl.concat("/getspheres?order={order}&offset={offset}&limit={limit}&query={query}&starttime={startTime}&uid={userId}&access_token={access_token}&map={mapMode}&time={time}"),
                HttpMethod.GET, requestEntity, SphereListResponse.class, urlVariables).getBody();
    }

    @Override
    public RateResponse rate(String sid, String token, double rating) {
        Map<String, Object> urlVariables = new HashMap<String, Object>();
        urlVariables.put("sid", sid);
        // Stored under "token" because the template names the placeholder {token}, even though the
        // query parameter is access_token.
        urlVariables.put("token", token);
        // The double expands through Double.toString, so 4 becomes rating=4.0 and 3.5 becomes
        // rating=3.5.
        urlVariables.put("rating", rating);
        HttpHeaders httpHeaders = new HttpHeaders();
        HttpEntity<Object> requestEntity = new HttpEntity<Object>(httpHeaders);
        return restTemplate.exchange(rootUrl.concat("/rate?sid={sid}&access_token={token}&rating={rating}"),
                HttpMethod.GET, requestEntity, RateResponse.class, urlVariables).getBody();
    }

    @Override
    public RateResponse getMyRating(String sid, String token) {
        Map<String, Object> urlVariables = new HashMap<String, Object>();
        urlVariables.put("sid", sid);
        urlVariables.put("token", token);
        HttpHeaders httpHeaders = new HttpHeaders();
        HttpEntity<Object> requestEntity = new HttpEntity<Object>(httpHeaders);
        return restTemplate.exchange(rootUrl.concat("/getmyrating?sid={sid}&access_token={token}"), HttpMethod.GET,
                requestEntity, RateResponse.class, urlVariables).getBody();
    }

    @Override
    public Response touchSphere(String sid) {
        Map<String, Object> urlVariables = new HashMap<String, Object>();
        // No token is sent; the sphere id is the only variable.
        urlVariables.put("sid", sid);
        HttpHeaders httpHeaders = new HttpHeaders();
        HttpEntity<Object> requestEntity = new HttpEntity<Object>(httpHeaders);
        return restTemplate.exchange(rootUrl.concat("/touchsphere?sid={sid}"), HttpMethod.GET, requestEntity,
                Response.class, urlVariables).getBody();
    }

    @Override
    public UserResponse getMyProfile(String token) {
        Map<String, Object> urlVariables = new HashMap<String, Object>();
        urlVariables.put("token", token);
        HttpHeaders httpHeaders = new HttpHeaders();
        HttpEntity<Object> requestEntity = new HttpEntity<Object>(httpHeaders);
        return restTemplate.exchange(rootUrl.concat("/getmyprofile?access_token={token}"), HttpMethod.GET,
                requestEntity, UserResponse.class, urlVariables).getBody();
    }

    @Override
    public Response login(String token) {
        Map<String, Object> urlVariables = new HashMap<String, Object>();
        // The token travels as a query parameter, so it is part of the request URL.
        urlVariables.put("token", token);
        HttpHeaders httpHeaders = new HttpHeaders();
        HttpEntity<Object> requestEntity = new HttpEntity<Object>(httpHeaders);
        return restTemplate.exchange(rootUrl.concat("/login?access_token={token}"), HttpMethod.GET, requestEntity,
                Response.class, urlVariables).getBody();
    }

    @Override
    public SphereResponse getSphere(String sid) {
        Map<String, Object> urlVariables = new HashMap<String, Object>();
        urlVariables.put("sid", sid);
        HttpHeaders httpHeaders = new HttpHeaders();
        HttpEntity<Object> requestEntity = new HttpEntity<Object>(httpHeaders);
        return restTemplate.exchange(rootUrl.concat("/getsphere?sid={sid}"), HttpMethod.GET, requestEntity,
                SphereResponse.class, urlVariables).getBody();
    }

    @Override
    public Response deleteSphere(String sid, String access_token) {
        Map<String, Object> urlVariables = new HashMap<String, Object>();
        urlVariables.put("sid", sid);
        // Deletion is sent as a GET, like every other call in this class.
        urlVariables.put("access_token", access_token);
        HttpHeaders httpHeaders = new HttpHeaders();
        HttpEntity<Object> requestEntity = new HttpEntity<Object>(httpHeaders);
        return restTemplate.exchange(rootUrl.concat("/deletesphere?sid={sid}&access_token={access_token}"), HttpMethod.GET,
                requestEntity, Response.class, urlVariables).getBody();
    }

    @Override
    public UserResponse getProfile(String pid) {
        Map<String, Object> urlVariables = new HashMap<String, Object>();
        urlVariables.put("pid", pid);
        HttpHeaders httpHeaders = new HttpHeaders();
        HttpEntity<Object> requestEntity = new HttpEntity<Object>(httpHeaders);
        return restTemplate.exchange(rootUrl.concat("/getprofile?pid={pid}"), HttpMethod.GET, requestEntity,
                UserResponse.class, urlVariables).getBody();
    }

    @Override
    public Response editSphere(String sid, String access_token, String title, String subtitle, int isPublic) {
        Map<String, Object> urlVariables = new HashMap<String, Object>();
        urlVariables.put("sid", sid);
        urlVariables.put("access_token", access_token);
        urlVariables.put("title", title);
        urlVariables.put("subtitle", subtitle);
        // The int is sent as its number, so 1 gives public=1.
        urlVariables.put("isPublic", isPublic);
        HttpHeaders httpHeaders = new HttpHeaders();
        HttpEntity<Object> requestEntity = new HttpEntity<Object>(httpHeaders);
        return restTemplate.exchange(
                rootUrl.concat("/editsphere?sid={sid}&access_token={access_token}&title={title}&subtitle={subtitle}&public={isPublic}"),
                HttpMethod.GET, requestEntity, Response.class, urlVariables).getBody();
    }

}
