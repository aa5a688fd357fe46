/*
 * Keeps favorite videos in one shared map keyed by the id as a decimal string, loaded lazily from
 * and saved to the internal file videos.data. loadVideoData must run before getAll, addVideo or
 * removeVideo, since those use the map without a null check; only isFavorite tolerates an unloaded
 * map, reporting false.
 */
package model;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import util.InternalStorage;

public class VideoManager {

    private static VideoManager mInstance = null;

    private Map<String, EntryVideo> mapVideos;

    public synchronized static VideoManager getInstance() {
        if (mInstance == null) {
            mInstance = new VideoManager();
        }
        return mInstance;
    }
    private VideoManager() {}

    public List<EntryVideo> loadVideoData(Context context) {
        if (mapVideos == null) {
            mapVideos = (Map<String, EntryVideo>) InternalStorage.readObject(context, "videos.data");
        }
        if (mapVideos == null) {
            mapVideos = new HashMap<>();
        }
        return getAll();
    }

    public void saveVideoData(Context context) {
        InternalStorage.writeObject(context, "videos.data", mapVideos);
    }

    public List<EntryVideo> getAll() {
        List<EntryVideo> entrys = new ArrayList<>();
        for (EntryVideo v: mapVideos.values()) {
            entrys.add(v);
        }
        return entrys;
    }

    public void addVideo(EntryVideo v) {
        // Keying on the id string means adding a video whose id is already stored replaces the
        // earlier record.
        mapVideos.put(v.id + "", v);
    }

    public void removeVideo(int idVideo) {
        mapVideos.remove(idVideo + "");
    }

    public boolean isFavorite(int idVideo) {
        return mapVideos != null && mapVideos.get(idVideo + "") != null;
    }

}
