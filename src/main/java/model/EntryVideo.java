/*
 * Holds one video's metadata and tags as a serializable record whose identity is the integer id
 * alone: equals and hashCode use only id, so two records that differ in title or tags but share an
 * id count as the same video.
 */
package model;

import java.io.Serializable;
import java.sql.Date;
import java.util.ArrayList;
import java.util.List;

public class EntryVideo implements Serializable {

    public String title;
    public String channel;
    public int id;
    public String thumbnail_url, video_alias, full_image_url;
    public List<Tag> tags = new ArrayList<>();
    public String description, embed_url, iframe;
    public Date time;

    @Override
    public String toString() {
        String s = "";
        // Every tag gets a trailing comma, and an empty tag list gives an empty string.
        for (Tag t: tags) {
            s += t.toString() + ",";
        }
        return "title " + title + " chanel " + channel + " video_alias " + video_alias + " thumbnail " + thumbnail_url + " full_image " + full_image_url
            + " description " +description + " tags " + s;
    }

    /**
     * Videos are the same video when their ids are.
     */
    @Override
    public boolean equals(Object o) {
        return o instanceof EntryVideo && ((EntryVideo) o).id == id;
    }

    @Override
    public int hashCode() {
        return id;
    }

    public class Tag implements Serializable{
        public int id;
        public String name;

        @Override
        public String toString() {
            return "id " + id + " name " + name;
        }

    }

}
