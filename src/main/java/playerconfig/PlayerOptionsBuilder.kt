package playerconfig

import com.yy.transvod.player.PlayerOptions

/** The app's player options: hardware decoding, looping the video. */
class PlayerOptionsBuilder {
    fun build(): PlayerOptions = PlayerOptions().apply {
        hardwareDecode = true
        loop = true
    }
}
