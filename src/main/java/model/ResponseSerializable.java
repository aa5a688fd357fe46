package model;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * A video server reply, parsed by Gson from the JSON that each endpoint answers.
 */
public class ResponseSerializable implements Serializable {

    public int result;
    public int id_app;
    public int id_category;
    public ArrayList<EntryVideo> videos = new ArrayList<>();
    public ArrayList<Category> categories;

    public static class Category implements Serializable {
        public int id;
        public String name;
    }

    public interface Listener {
        void onResponse(ResponseSerializable rs, ResultResponse result);
    }

    public enum ResultResponse {
        Success, Error, NoConnectionError, NoAddressError, JsonParseError
    }
}
