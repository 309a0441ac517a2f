/*
 * Room DAO for the venus_model table: insert and insertAll replace any row with the same venusType
 * key, getAllRecord reads every row, and delete removes one row by its key.
 */
package com.dralavo.venus.db;

import androidx.room.Dao;
import androidx.room.Delete;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import java.util.List;

@Dao
public interface VenusModelDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insert(VenusModelEntity record);

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insertAll(VenusModelEntity... records);

    @Query("SELECT * FROM venus_model")
    List<VenusModelEntity> getAllRecord();

    @Delete
    void delete(VenusModelEntity record);
}
