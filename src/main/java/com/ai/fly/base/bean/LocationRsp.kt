/*
 * Carries the city, country and region names that Gson reads from the city_name, country_name and
 * region_name keys; @Keep protects the class from shrinking.
 */
package com.ai.fly.base.bean

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

@Keep
data class LocationRsp(
    @SerializedName("city_name")
    var cityName: String,
    @SerializedName("country_name")
    var countryName: String,
    @SerializedName("region_name")
    var regionName: String
) {

    /**
     * Two responses are equal only when all three names match.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is LocationRsp) return false

        if (cityName != other.cityName) return false
        if (countryName != other.countryName) return false
        if (regionName != other.regionName) return false

        return true
    }

    override fun hashCode(): Int {
        // Combines the three string hashes as (31*city + country)*31 + region, which covers
        // exactly the fields that equals compares.
        var result = cityName.hashCode()
        result = 31 * result + countryName.hashCode()
        result = 31 * result + regionName.hashCode()
        return result
    }
    override fun toString(): String {
        return "LocationRsp(cityName=$cityName, countryName=$countryName, regionName=$regionName)"
    }

}
