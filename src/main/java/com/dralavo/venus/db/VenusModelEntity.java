package com.dralavo.venus.db;

import androidx.annotation.NonNull;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

/** The model in use for one type; filesStr is the json array of its file names. */
@Entity(tableName = "venus_model")
public class VenusModelEntity {
    @PrimaryKey
    @NonNull
    public String venusType;
    public String venusName;
    public String zipFileName;
    public String venusVersion;
    public String filesStr;

    public VenusModelEntity(@NonNull String venusType, String venusName, String zipFileName, String venusVersion, String filesStr) {
        this.venusType = venusType;
        this.venusName = venusName;
        this.zipFileName = zipFileName;
        this.venusVersion = venusVersion;
        this.filesStr = filesStr;
    }
}
