package com.dralavo.venus.db;

import androidx.room.Database;
import androidx.room.RoomDatabase;

/** Room database "venus_model": the model in use for each Venus type. */
@Database(entities = {VenusModelEntity.class}, version = 1, exportSchema = false)
public abstract class VenusModelDatabase extends RoomDatabase {
    public abstract VenusModelDao venusModelDao();
}
