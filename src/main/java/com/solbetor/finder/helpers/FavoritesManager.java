/*
 * Keeps the user's favorite stations in a static list mirrored to preferences as a count plus
 * indexed station id and name entries. Every public method first loads that list from preferences
 * once per process, then works on the in-memory copy. Add and remove rewrite all entries through
 * saveFavorites, which posts change events and, for changes from search, starts a server sync. All
 * callers share the list, and there is no locking around it.
 */
package com.solbetor.finder.helpers;

import android.content.Context;

import com.solbetor.finder.Preferences;
import com.solbetor.finder.entities.queries.requests.FavoritesStoreRequest;
import com.solbetor.finder.entities.stations.FavoriteStored;
import com.solbetor.finder.models.MenuItem2;
import com.solbetor.finder.navigation.events.updates.FavoritesChangedEvent;
import com.solbetor.finder.models.map.events.MenuItemList;
import com.solbetor.finder.stores.FavoritesStoreQuery;

import java.util.ArrayList;
import java.util.List;

import de.greenrobot.event.EventBus;

public class FavoritesManager {

    /**
     * Null until the first load. After that, the list is the source of truth, and preferences are
     * only written, never read again.
     */
    private static List<FavoriteStored> favorites;
    /**
     * The last sync query started, kept so that a new sync cancels the one still pending.
     */
    private static FavoritesStoreQuery favoritesTask;

    private static void loadFavorites(Context context){
        if (favorites == null){
            Preferences settings = new Preferences(context);
            int favoriteCount = settings.getFavoriteCount();
            favorites = new ArrayList<>();
            // Entries are read by index from 0 to count-1; for example, a count of 2 reads the
            // station id and name at 0 and 1.
            for (int i=0; i<favoriteCount; i++){
                FavoriteStored fav = new FavoriteStored();
                fav.setStaionId(settings.getFavoriteStationId(i));
                fav.setName(settings.getFavoriteName(i));
                favorites.add(fav);
            }
        }
    }

    public static List<Integer> getFavoriteStationIds(Context context){
        loadFavorites(context);
        if (favorites == null){
            favorites = new ArrayList<>();
        }
        List<Integer> favoriteIds = new ArrayList<>();
        for (FavoriteStored s : favorites){
            favoriteIds.add(s.getStaionId());
        }
        return favoriteIds;
    }

    public static int indexOfStation(int stationId, Context context){
        loadFavorites(context);
        // Linear scan that returns the first matching position, or -1 when the station is absent.
        for (int i=0; i<favorites.size(); i++){
            if (favorites.get(i).getStaionId() == stationId){
                return i;
            }
        }
        return -1;
    }

    public static boolean isFavorite(int stationId, Context context){
        return (indexOfStation(stationId, context) > -1);
    }

    public static void addFavorite(int stationId, boolean isFromSearch, String storeName, Context context){
        loadFavorites(context);
        // Duplicates are ignored: adding a station that is already present changes nothing and
        // neither saves nor posts events.
        if (indexOfStation(stationId, context) < 0){
            FavoriteStored fav = new FavoriteStored();
            fav.setStaionId(stationId);
            fav.setName(storeName);
            favorites.add(fav);
            saveFavorites(isFromSearch, context);
        }
    }

    public static void removeFavorite(int stationId, boolean isFromSearch, Context context){
        loadFavorites(context);
        int favIndex = indexOfStation(stationId, context);
        if (favIndex > -1){
            // Removes by position through the int overload, not by value.
            favorites.remove(favIndex);
            saveFavorites(isFromSearch, context);
        }
    }

    private static void saveFavorites(boolean isFromSearch, Context context){
        Preferences settings = new Preferences(context);
        // Entries beyond the new count stay in preferences but are never read, since loading stops
        // at the count; for example, removing one of 3 leaves a stale entry at index 2.
        settings.setFavoriteCount(favorites.size());
        for (int i=0; i<favorites.size(); i++){
            FavoriteStored fav = favorites.get(i);
            settings.setFavoriteStationId(i, fav.getStaionId());
            settings.setFavoriteName(i, fav.getName());
        }
        // Only changes flagged as coming from search send the full id list to the server.
        if (isFromSearch){
            syncFavorites(context);
        }
        // Every save posts two events: a menu-list refresh for the Favorites item and a
        // FavoritesChangedEvent.
        postFavoritesChanged();
        EventBus.getDefault().post(new FavoritesChangedEvent(context));
    }

    public static void syncFavorites(Context context){
        if (favoritesTask != null){
            // Cancelling the previous query first means that, when changes come quickly, only the
            // newest list is synced.
            favoritesTask.cancel();
        }
        FavoritesStoreRequest request = new FavoritesStoreRequest();
        request.setStationIds(getFavoriteStationIds(context));
        favoritesTask = new FavoritesStoreQuery(context, null, request);
        favoritesTask.start();
    }

    private static void postFavoritesChanged(){
        EventBus.getDefault().post(new MenuItemList(MenuItem2.Kind.Favorites));
    }

}
