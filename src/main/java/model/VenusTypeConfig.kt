package model

/** Every Venus model type the app uses: the types the service keeps, checks and preloads. */
object VenusTypeConfig {
    val venusTypes = arrayOf(
        "venus", "venusV2", "segment", "segmentVideo", "clothes", "hair",
        "head", "headV2", "sky", "catDog", "comic", "cartoon"
    )
}
