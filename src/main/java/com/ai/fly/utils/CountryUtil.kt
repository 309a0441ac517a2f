package com.ai.fly.utils

import java.util.Locale

object CountryUtil {
    /** The country of the device's locale, upper case, e.g. "IN". */
    @JvmStatic
    fun defaultCountry(): String = Locale.getDefault().country.uppercase(Locale.US)
}
